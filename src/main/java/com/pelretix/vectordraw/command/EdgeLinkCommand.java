/*
 * Undoable command that sets the join style of one or both end nodes of a path edge. halfIndex
 * turns edgeIndex into an edge number, and parity picks the end, where 0 means the start node in
 * the cubic case. isEdgeAvailable runs the same case analysis as apply without changing anything,
 * so a caller can test first; apply's checks fail wherever it would return false. apply records
 * each node type it replaces in previousStartJoin or previousEndJoin. redo and undo then act only
 * on the nodes whose recorded value is non-null.
 */
package com.pelretix.vectordraw.command;

import static com.pelretix.vectordraw.App.check;

import com.pelretix.vectordraw.arrowhead.ArrowTypes.ArrowStyle;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.command2.Action;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;

public class EdgeLinkCommand extends Action {

	/**
	 * Null means apply left that node unchanged, so undo and redo skip it.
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
		check(target.getPaintable() instanceof PaintablePath);
		this.target = target;
		this.edgeIndex = edgeIndex;
		this.join = join;
	}

	public static boolean isEdgeAvailable(ItemSingle target, int edgeIndex, ArrowStyle join) {
		check(target != null);
		check(target.getPaintable() instanceof PaintablePath);
		LinePath pathData = ((PaintablePath) target.getPaintable()).getPathData();
		int index = LinePath.halfIndex(edgeIndex);
		int point = LinePath.parity(edgeIndex);
		LinePath.Edge edge = pathData.getEdge(index);
		if(edge != null) {
			switch(edge.getType()) {
				// Linear edges are rejected outright.
				case Linear:
					check(false);
					return false;
				case Quad:
					boolean start = edge.startNode.isAutoSmooth();
					boolean end = edge.endNode.isAutoSmooth();
					if(start && end) {
						check(false);// quad cannot have both ends smooth
					} else if(start) {
						return edge.endNode.getType() != join;
					} else if(end) {
						return edge.startNode.getType() != join;
					} else {
						// With neither end smooth, the edge is available if at least one end still
						// differs from join.
						return edge.startNode.getType() != join || edge.endNode.getType() != join;
					}
					// both ends smooth: checked like a cubic edge
				case Cubic:
					// This branch also receives a quad with both ends smooth, by falling through,
					// and parity chooses which end is tested.
					check(edge.hasHandle(point));
					if(point == 0) {
						return edge.startNode.getType() != join;
					} else {
						return edge.endNode.getType() != join;
					}
			}
		}
		// A missing edge, or a type the switch does not match, gives false.
		return false;
	}

	@Override
	public void apply() {
		check(target != null);
		check(target.getPaintable() instanceof PaintablePath);
		LinePath pathData = ((PaintablePath) target.getPaintable()).getPathData();
		int index = LinePath.halfIndex(edgeIndex);
		int point = LinePath.parity(edgeIndex);
		LinePath.Edge edge = pathData.getEdge(index);
		if(edge != null) {
			switch(edge.getType()) {
				case Linear:
					check(false);
					break;
				case Quad:
					boolean start = edge.startNode.isAutoSmooth();
					boolean end = edge.endNode.isAutoSmooth();
					if(start && end) {
						check(false);// quad cannot have both ends smooth
					} else if(start) {
						check(edge.endNode.getType() != join);
						previousEndJoin = edge.endNode.getType();
						edge.endNode.setType(join);
						break;
					} else if(end) {
						check(edge.startNode.getType() != join);
						previousStartJoin = edge.startNode.getType();
						edge.startNode.setType(join);
						break;
					} else {
						// Each end that differs from join is changed, so one or both previous
						// fields may be set.
						check(edge.startNode.getType() != join || edge.endNode.getType() != join);
						if(edge.startNode.getType() != join) {
							previousStartJoin = edge.startNode.getType();
							edge.startNode.setType(join);
						}
						if(edge.endNode.getType() != join) {
							previousEndJoin = edge.endNode.getType();
							edge.endNode.setType(join);
						}
						break;
					}
					// both ends smooth: handled like a cubic edge
				case Cubic:
					// Only the end chosen by parity changes, so exactly one previous field is set
					// here.
					check(edge.hasHandle(point));
					if(point == 0) {
						check(edge.startNode.getType() != join);
						previousStartJoin = edge.startNode.getType();
						edge.startNode.setType(join);
					} else {
						check(edge.endNode.getType() != join);
						previousEndJoin = edge.endNode.getType();
						edge.endNode.setType(join);
					}
					break;
			}
		}
	}

	@Override
	public void redo() {
		check(target != null);
		check(target.getPaintable() instanceof PaintablePath);
		PaintablePath item = (PaintablePath) target.getPaintable();
		LinePath pathData = item.getPathData();
		LinePath.Edge edge = pathData.getEdge(LinePath.halfIndex(edgeIndex));
		// Redo writes join straight onto the recorded nodes rather than rerunning apply, so the
		// previous values from the first apply are kept for later undos.
		if(previousStartJoin != null) edge.startNode.setType(join);
		if(previousEndJoin != null) edge.endNode.setType(join);
	}

	@Override
	public void undo() {
		check(target != null);
		check(target.getPaintable() instanceof PaintablePath);
		PaintablePath item = (PaintablePath) target.getPaintable();
		LinePath pathData = item.getPathData();
		LinePath.Edge edge = pathData.getEdge(LinePath.halfIndex(edgeIndex));
		// Each field is non-null only when apply replaced that node, so undo leaves alone any node
		// apply did not change.
		if(previousStartJoin != null) edge.startNode.setType(previousStartJoin);
		if(previousEndJoin != null) edge.endNode.setType(previousEndJoin);
	}
}
