/*
 * Undoable path command whose apply calls the path's tryApplyHandle and whose undo calls
 * tryCloseCurve, each with this command as the callback target. The path then calls applyChange or
 * revertChange. These move edge state, single-node snapshots for the first and last node, and join
 * snapshots for both ends between the command and the LinePath. apply requires a selectable item
 * and undo a filled one. Failures are only logged, and commitChanges runs regardless.
 */
package com.pelretix.vectordraw.command;

import static com.pelretix.vectordraw.App.check;
import static com.pelretix.vectordraw.App.log;

import com.pelretix.vectordraw.arrowhead.ArrowTypes.ArrowStyle;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.menu.DrawModePath;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;
import com.pelretix.vectordraw.pathsnapshot.EdgeSnapshot;
import com.pelretix.vectordraw.pathsnapshot.PointSnapshot;
import com.pelretix.vectordraw.pathsnapshot.SinglePointSnapshot;

public class ClosePathMergeCommand extends DocumentCommand {

	private final EdgeSnapshot segmentModifier = new EdgeSnapshot();
	/**
	 * Node state captured at index 0 in revertChange.
	 */
	final SinglePointSnapshot startModifier = new SinglePointSnapshot();
	/**
	 * Node state captured at getLastNodeIndex() in revertChange.
	 */
	final SinglePointSnapshot endModifier = new SinglePointSnapshot();
	/**
	 * Join state captured at lastIndex() in revertChange.
	 */
	final PointSnapshot startJoin = new PointSnapshot();
	/**
	 * Join state captured at index 0 in revertChange.
	 */
	final PointSnapshot endJoin = new PointSnapshot();
	public final ArrowStyle path;
	private final ItemSingle target;

	public ClosePathMergeCommand(DrawModePath document, ItemSingle target, ArrowStyle path) {
		super(document);
		check(target != null);

		check(target.getPaintable() instanceof PaintablePath);
		this.target = target;
		this.path = path;
	}

	@Override
	public void apply() {
		check(target != null);
		check(target.getPaintable() instanceof PaintablePath);
		PaintablePath paintable = (PaintablePath) target.getPaintable();
		check(paintable.isSelectable(target));
		if(!paintable.tryApplyHandle(target, this)) {
			log("Command History", "Execute Failed: CommandPathCloseMerge");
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
		PaintablePath paintable = (PaintablePath) target.getPaintable();
		check(paintable.isFilled(target));
		if(!paintable.tryCloseCurve(target, this)) {
			log("Command History", "Undo Failed: CommandPathCloseMerge");
		}
		commitChanges();
	}

	public void applyChange(ItemSingle item, Bounds clone, LinePath linePath) {
		this.segmentModifier.save(item, clone, linePath);
		// The current edges are saved first, then all four point snapshots are written back, node
		// snapshots before join snapshots.
		this.startModifier.restore(linePath);
		this.endModifier.restore(linePath);
		this.startJoin.restore(linePath);
		this.endJoin.restore(linePath);
	}

	public void revertChange(ItemSingle item, Bounds clone, LinePath linePath) {
		this.segmentModifier.restore(item, clone, linePath);
		this.startModifier.capture(linePath, 0);
		// endModifier is keyed by getLastNodeIndex() while startJoin below uses lastIndex(), so
		// node snapshots and join snapshots take their indices from different LinePath methods.
		this.endModifier.capture(linePath, linePath.getLastNodeIndex());
		this.startJoin.capture(linePath, linePath.lastIndex());
		this.endJoin.capture(linePath, 0);
	}
}
