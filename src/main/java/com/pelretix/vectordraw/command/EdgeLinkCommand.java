package com.pelretix.vectordraw.command;

import static com.pelretix.vectordraw.App.check;

import com.pelretix.vectordraw.arrowhead.ArrowStyle;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.command2.Action;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;

/**
 * Sets the corner style on one or both ends of a curved edge and remembers the old corners for
 * undo.
 */
public class EdgeLinkCommand extends Action {

	/**
	 * A null previous value means that end was not changed, so redo and undo leave it alone.
	 */
	private ArrowStyle
			previousStartJoin = null,
			previousEndJoin = null;
	private ItemSingle target;
	private int edgeIndex;
	private ArrowStyle join;

	public EdgeLinkCommand(ItemSingle target, int edgeIndex, ArrowStyle join) {
		super();
		check(target != null);
		check(target.getParent2() instanceof PaintablePath);
		this.target = target;
		this.edgeIndex = edgeIndex;
		this.join = join;
	}

	/**
	 * True when applying join would change at least one corner; apply asserts the same conditions.
	 */
	public static boolean isEdgeAvailable(ItemSingle target, int edgeIndex, ArrowStyle join) {
		check(target != null);
		check(target.getParent2() instanceof PaintablePath);
		LinePath pathData = ((PaintablePath) target.getParent2()).getPathData();
		// edgeIndex packs an edge index and an end flag: halfIndex picks the edge, parity picks
		// start (0) or end (1).
		int index = LinePath.halfIndex(edgeIndex);
		int point = LinePath.parity(edgeIndex);
		LinePath.Edge edge = pathData.edgeAt(index);
		if(edge != null) {
			switch(edge.getType()) {
				case Linear:
					check(false);
					return false;
				case Quad:
					boolean start = edge.start.isSmooth();
					boolean end = edge.end.isSmooth();
					// A quad has one control point, so a smooth end leaves only the other end to
					// change.
					if(start && end) {
						check(false);// quad cannot have both ends smooth
					} else if(start) {
						return edge.end.getCorner() != join;
					} else if(end) {
						return edge.start.getCorner() != join;
					} else {
						return edge.start.getCorner() != join || edge.end.getCorner() != join;
					}
					// both ends smooth: checked like a cubic edge
				case Cubic:
					// A cubic has a control at each end, and point selects which one's corner is
					// used.
					check(edge.hasControl(point));
					if(point == 0) {
						return edge.start.getCorner() != join;
					} else {
						return edge.end.getCorner() != join;
					}
			}
		}
		return false;
	}

	@Override
	public void apply() {
		check(target != null);
		check(target.getParent2() instanceof PaintablePath);
		LinePath pathData = ((PaintablePath) target.getParent2()).getPathData();
		int index = LinePath.halfIndex(edgeIndex);
		int point = LinePath.parity(edgeIndex);
		LinePath.Edge edge = pathData.edgeAt(index);
		if(edge != null) {
			switch(edge.getType()) {
				case Linear:
					check(false);
					break;
				case Quad:
					boolean start = edge.start.isSmooth();
					boolean end = edge.end.isSmooth();
					if(start && end) {
						check(false);// quad cannot have both ends smooth
					} else if(start) {
						check(edge.end.getCorner() != join);
						previousEndJoin = edge.end.getCorner();
						edge.end.setCorner(join);
						break;
					} else if(end) {
						check(edge.start.getCorner() != join);
						previousStartJoin = edge.start.getCorner();
						edge.start.setCorner(join);
						break;
					} else {
						check(edge.start.getCorner() != join || edge.end.getCorner() != join);
						if(edge.start.getCorner() != join) {
							previousStartJoin = edge.start.getCorner();
							edge.start.setCorner(join);
						}
						if(edge.end.getCorner() != join) {
							previousEndJoin = edge.end.getCorner();
							edge.end.setCorner(join);
						}
						break;
					}
					// both ends smooth: handled like a cubic edge
				case Cubic:
					check(edge.hasControl(point));
					// Only the end named by parity is changed, so just one previous value is
					// recorded.
					if(point == 0) {
						check(edge.start.getCorner() != join);
						previousStartJoin = edge.start.getCorner();
						edge.start.setCorner(join);
					} else {
						check(edge.end.getCorner() != join);
						previousEndJoin = edge.end.getCorner();
						edge.end.setCorner(join);
					}
					break;
			}
		}
	}

	@Override
	public void redo() {
		check(target != null);
		check(target.getParent2() instanceof PaintablePath);
		PaintablePath item = (PaintablePath) target.getParent2();
		LinePath pathData = item.getPathData();
		LinePath.Edge edge = pathData.edgeAt(LinePath.halfIndex(edgeIndex));
		// Redo writes join again without re-reading the edge, using the recorded ends from the
		// first apply.
		if(previousStartJoin != null) edge.start.setCorner(join);
		if(previousEndJoin != null) edge.end.setCorner(join);
	}

	@Override
	public void undo() {
		check(target != null);
		check(target.getParent2() instanceof PaintablePath);
		PaintablePath item = (PaintablePath) target.getParent2();
		LinePath pathData = item.getPathData();
		LinePath.Edge edge = pathData.edgeAt(LinePath.halfIndex(edgeIndex));
		// Undo assumes the same edge still exists at this index; edgeAt is not null-checked here.
		if(previousStartJoin != null) edge.start.setCorner(previousStartJoin);
		if(previousEndJoin != null) edge.end.setCorner(previousEndJoin);
	}
}
