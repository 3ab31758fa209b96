/*
 * Undoable path edit at pointIndex, calling the path's tryAddCurve on apply and commitAddCurve on
 * undo, each with this command as the callback target. The path calls back applyChange or
 * revertChange, which move edge state, point data and one single-point snapshot between the
 * command and the LinePath. Unlike the sibling commands, the constructor runs no checks, so a null
 * or non-path target is caught only when apply or undo runs.
 */
package com.pelretix.vectordraw.command;

import static com.pelretix.vectordraw.App.check;
import static com.pelretix.vectordraw.App.log;

import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.menu.DrawModePath;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;
import com.pelretix.vectordraw.pathsnapshot.EdgeSnapshot;
import com.pelretix.vectordraw.pathsnapshot.PointDataSnapshot;
import com.pelretix.vectordraw.pathsnapshot.SinglePointSnapshot;

public class DeletePointCommand extends DocumentCommand {

	private final EdgeSnapshot segmentModifier = new EdgeSnapshot();
	private final PointDataSnapshot pointModifier = new PointDataSnapshot();
	private final SinglePointSnapshot joinModifier = new SinglePointSnapshot();
	private final ItemSingle target;
	private final int pointIndex;
	/**
	 * Edge type passed unchanged to both tryAddCurve and commitAddCurve.
	 */
	private final LinePath.EdgeType point;

	public DeletePointCommand(DrawModePath document, ItemSingle target, int pointIndex, LinePath.EdgeType point) {
		super(document);
		this.target = target;
		this.pointIndex = pointIndex;
		this.point = point;
	}

	@Override public void apply() {
		check(target != null);
		check(target.getPaintable() instanceof PaintablePath);
		if(!((PaintablePath) target.getPaintable()).tryAddCurve(target, this.pointIndex, this.point, this)) {
			log("Command History", "Execute Failed: CommandPathDeletePoint");
		}
		commitChanges();
	}

	@Override
	public void redo() {
		apply();
	}

	@Override
	public void undo() {
		check(target != null);
		check(target.getPaintable() instanceof PaintablePath);
		if(!((PaintablePath) target.getPaintable()).commitAddCurve(target, this.pointIndex, this.point, this)) {
			log("Command History", "Execute Failed: CommandPathDeletePoint");
		}
		commitChanges();
	}


	public void applyChange(ItemSingle item, Bounds clone, LinePath linePath) {
		segmentModifier.save(item, clone, linePath);
		// Point data is written back after the current edges are saved, followed by the
		// single-point snapshot.
		pointModifier.restore(item, linePath);
		this.joinModifier.restore(linePath);
	}

	public void revertChange(ItemSingle item, Bounds clone, LinePath linePath) {
		// Captures the point at pointIndex before the edges are restored, so it reflects the path
		// as it stood when revertChange was entered.
		this.joinModifier.capture(linePath, this.pointIndex);
		segmentModifier.restore(item, clone, linePath);
		pointModifier.capture(item, linePath);
	}
}
