/*
 * Undoable command that changes the type of one edge of a path item, handing the geometry work to
 * the item's PaintablePath. apply calls tryHitSegment and undo calls tryInsertPoint, each passing
 * this command so the path can call back applyChange or revertChange. Those callbacks move saved
 * state between the LinePath and the two snapshot fields. Both directions end with commitChanges,
 * and redo simply repeats apply.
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
import com.pelretix.vectordraw.pathsnapshot.PointSnapshot;

public class ChangeEdgeTypeCommand extends DocumentCommand {

	/**
	 * Takes the edge state in applyChange and writes it back to the path in revertChange.
	 */
	final EdgeSnapshot segmentModifier = new EdgeSnapshot();
	/**
	 * Captured at edgeIndex in revertChange and written back to the path in applyChange.
	 */
	final PointSnapshot joinModifier = new PointSnapshot();
	private final ItemSingle target;
	private final int edgeIndex;
	private final LinePath.EdgeType edgeType;

	public ChangeEdgeTypeCommand(DrawModePath document, ItemSingle target, int edgeIndex, LinePath.EdgeType edgeType) {
		super(document);

		check(target != null);
		check(target.getPaintable() instanceof PaintablePath);

		this.target = target;
		this.edgeIndex = edgeIndex;
		this.edgeType = edgeType;
	}

	@Override
	public void apply() {
		check(target != null);
		check(target.getPaintable() instanceof PaintablePath);
		// A failed change is only logged, and commitChanges still runs so the panel shows the path
		// as it now stands.
		if(!((PaintablePath) target.getPaintable()).tryHitSegment(target, this.edgeIndex, this.edgeType, this)) {
			log("Command History", "Execute Failed: CommandChangedEdgeType");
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
		if(!((PaintablePath) target.getPaintable()).tryInsertPoint(target, this.edgeIndex, this)) {
			log("Command History", "Undo Failed: CommandChangedEdgeType");
		}
		commitChanges();
	}

	public void applyChange(ItemSingle item, Bounds clone, LinePath linePath) {
		this.segmentModifier.save(item, clone, linePath);
		this.joinModifier.restore(linePath);
	}

	public void revertChange(ItemSingle item, Bounds clone, LinePath linePath) {
		this.segmentModifier.restore(item, clone, linePath);

		// Runs after segmentModifier.restore, so the point captured at edgeIndex reflects the
		// restored edges.
		this.joinModifier.capture(linePath, this.edgeIndex);
	}

}
