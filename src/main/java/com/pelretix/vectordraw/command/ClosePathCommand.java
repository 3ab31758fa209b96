/*
 * Undoable command that closes a path item with an edge of the given type and reopens it on undo.
 * apply requires a selectable item and calls tryCloseWith. undo requires a filled item and calls
 * tryOpenCurve. In both cases the path calls back applyChange or revertChange, which move edge
 * state and the two join snapshots between this command and the LinePath. Failures are only
 * logged, and the focus panel is refreshed either way.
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

public class ClosePathCommand extends DocumentCommand {

	private final EdgeSnapshot segmentModifier = new EdgeSnapshot();
	/**
	 * Captured at linePath.lastIndex() in revertChange.
	 */
	final PointSnapshot startJoin = new PointSnapshot();
	/**
	 * Captured at index 0 in revertChange, so applyChange writes back both ends of the path
	 * together.
	 */
	final PointSnapshot endJoin = new PointSnapshot();
	private final ItemSingle target;
	private final LinePath.EdgeType edgeType;

	public ClosePathCommand(DrawModePath document, ItemSingle target, LinePath.EdgeType type) {
		super(document);
		check(target != null);
		check(target.getPaintable() instanceof PaintablePath);
		this.target = target;
		this.edgeType = type;
	}

	@Override
	public void apply() {
		check(target != null);
		check(target.getPaintable() instanceof PaintablePath);
		PaintablePath paintable = (PaintablePath) target.getPaintable();
		check(paintable.isSelectable(target));

		if(!paintable.tryCloseWith(target, this.edgeType, this)) {
			log("Command History", "Execute Failed: CommandPathClose");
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
		// isFilled must hold before the path is reopened, in the same way that apply requires
		// isSelectable.
		check(paintable.isFilled(target));
		if(!paintable.tryOpenCurve(target, this.edgeType, this)) {
			log("Command History", "Undo Failed: CommandPathClose");
		}
		commitChanges();
	}

	public void applyChange(ItemSingle item, Bounds clone, LinePath linePath) {
		this.segmentModifier.save(item, clone, linePath);
		this.startJoin.restore(linePath);
		this.endJoin.restore(linePath);
	}

	public void revertChange(ItemSingle item, Bounds clone, LinePath linePath) {
		this.segmentModifier.restore(item, clone, linePath);
		// Both indices are read after segmentModifier.restore has written the edges back, so
		// lastIndex() reflects the restored path.
		this.startJoin.capture(linePath, linePath.lastIndex());
		this.endJoin.capture(linePath, 0);
	}
}
