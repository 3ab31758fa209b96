/*
 * Undoable command whose apply and undo call the path item's apply and unapply, passing this
 * command so the path can call back applyChange or revertChange. Those callbacks move edge state
 * and point data between the two snapshots and the LinePath; no join snapshots are kept. Each
 * direction ends with commitChanges to refresh the focus panel.
 */
package com.pelretix.vectordraw.command;

import static com.pelretix.vectordraw.App.check;

import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.menu.DrawModePath;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;
import com.pelretix.vectordraw.pathsnapshot.EdgeSnapshot;
import com.pelretix.vectordraw.pathsnapshot.PointDataSnapshot;

public class GroupCommand extends DocumentCommand {

	private final EdgeSnapshot segmentModifier = new EdgeSnapshot();
	private final PointDataSnapshot pointModifier = new PointDataSnapshot();
	private final ItemSingle target;

	public GroupCommand(DrawModePath document, ItemSingle target) {
		super(document);
		check(target != null);

		check(target.getPaintable() instanceof PaintablePath);
		this.target = target;
	}

	@Override
	public void apply() {
		check(target != null);
		check(target.getPaintable() instanceof PaintablePath);
		((PaintablePath) target.getPaintable()).apply(target, this);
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
		((PaintablePath) target.getPaintable()).unapply(target, this);
		commitChanges();
	}

	public void applyChange(ItemSingle item, Bounds clone, LinePath linePath) {
		// Saves the current edges first, then writes back the point data captured by the last
		// revertChange.
		this.segmentModifier.save(item, clone, linePath);
		this.pointModifier.restore(item, linePath);
	}

	public void revertChange(ItemSingle item, Bounds clone, LinePath linePath) {
		// Runs in the reverse order of applyChange: the edges are restored first, then point data
		// is captured for the next applyChange.
		this.segmentModifier.restore(item, clone, linePath);
		this.pointModifier.capture(item, linePath);
	}
}
