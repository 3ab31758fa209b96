/*
 * Treats two or more sibling nodes under one parent as a single history state that can be deleted,
 * restyled, aligned, flipped, reordered, grouped and moved as a unit. Each node is wrapped in a
 * SelectionItem that stores its index in the parent, and every member is also held as a child of a
 * separate ShapeGroup that is not their parent. Most operations first call sortByIndex so the
 * items follow the parent's child order, then check with isValid2 that each stored index still
 * points at its node. Mutating operations return a snapshot of what they replaced, such as the old
 * fills, placements, lock flags or child order. The matching apply or restore method takes that
 * snapshot back and relies on the same visit or index order.
 */
package com.pelretix.vectordraw.history;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.bounds.Extent;
import com.pelretix.vectordraw.bounds.PointSink;
import com.pelretix.vectordraw.command2.FlipPageCommand;
import com.pelretix.vectordraw.command2.ArrangeAction.ArrangeOrder;
import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.layer.Layer;
import com.pelretix.vectordraw.anchor2.Aligner;
import com.pelretix.vectordraw.anchor2.Alignment;
import com.pelretix.vectordraw.anchor2.Scope;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.ItemPlacement;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.MatrixHolder;
import com.pelretix.vectordraw.paintable.ShapeGroup;
import com.pelretix.vectordraw.stroke.Stroke;
import com.pelretix.vectordraw.pagesize.PageSize;
import com.pelretix.vectordraw.util.Equality;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class MultiSelection extends HistoryState {
	public enum MergeMode { Include, Exclude }

	public enum ArrangeAction {
		AlignTop, AlignLeft, AlignBottom, AlignRight,
		AlignCentreHorizonal, AlignCentreVertical,
		DistributeHorizonally, DistributeVertically
	}

	/**
	 * Ascending parent index order whenever sorted is true; sortByX and sortByY reorder it only
	 * for the span of a distribute.
	 */
	private final SelectionItem[] items;
	/**
	 * Holds the members as children without becoming their parent until group() reparents them.
	 * Its bounds, placement and lock flag stand for the whole selection.
	 */
	private final ShapeGroup group;
	private final ShapeGroup parent;
	/**
	 * While true, sortByIndex returns without sorting, so anything that reorders items must clear
	 * it.
	 */
	private boolean sorted = false;
	/**
	 * True from a successful group() until ungroup().
	 */
	private boolean grouped = false;

	/**
	 * Needs at least two nodes, and the first node must have a parent. That parent becomes the
	 * parent of the selection. A node lands in items only when its parent is that same parent.
	 */
	public MultiSelection(ChangeHistory history, ArrayList<DrawableNode> others) {
		super(history);

		group = new ShapeGroup();

		int n = others.size();
		App.check(n > 1);

		group.setLocked(false);

		App.check(others.get(0).getParent() != null);
		parent = others.get(0).getParent();

		items = new SelectionItem[n];
		for (int k = 0; k < n; k++) {
			DrawableNode o = others.get(k);
			if (o.getParent() == parent) {
				// The group becomes locked as soon as any one member is locked.
				if (o.isLocked()) { group.setLocked(true); }
				items[k] = new SelectionItem(o);
			}
		}

		// Sorting before appending makes group's children follow the parent's order, which group()
		// later compares against.
		reindex();

		for (SelectionItem item : items) {
			group.appendChildNoParent(item.item);
		}

		// Sizes the group so its extent covers every member, which the Scope.Group alignment and
		// the flips work from.
		group.fitBoundsToChildren();
	}

	/**
	 * Uses the given array itself and overwrites each item's index from the node's current
	 * position, so the order of the array as passed does not matter.
	 */
	public MultiSelection(ChangeHistory history, SelectionItem[] items) {
		super(history);

		group = new ShapeGroup();

		int n = items.length;
		App.check(n > 1);

		group.setLocked(false);

		App.check(items[0].item.getParent() != null);
		parent = items[0].item.getParent();

		this.items = items;
		reindex();

		for (int k = 0; k < n; k++) {
			DrawableNode o = items[k].item;
			if (o.isLocked()) { group.setLocked(true); }
			group.appendChildNoParent(o);
		}

		group.fitBoundsToChildren();
	}

	/**
	 * Returns false as soon as any stored index is out of range or names a different child, for
	 * example after the parent changed without a reindex. With sorted set it also asserts that the
	 * indices rise strictly, so 2, 5, 7 passes while 2, 2 fails.
	 */
	private boolean isValid2() {
		int num = parent.getChildCount();
		int count = items.length;

		for (int k = 0; k < count; k++) {
			SelectionItem item = items[k];
			int i = item.index;
			if (i < 0) { return false; }
			if (i >= num) { return false; }
			if (parent.getChild(i) != item.item) { return false; }
		}

		if (sorted) {
			int j = -1;

			for (int k = 0; k < count; k++) {
				SelectionItem item = items[k];

				App.check(item.index > j);
				j = item.index;
			}
		}

		return true;
	}

	/**
	 * Adapts a node to the Extent and PointSink views used by Aligner; the node's x and y are its
	 * centre.
	 */
	public static class SelectionItem extends PointSink implements Extent {
		DrawableNode     item;
		/**
		 * Stays -1 until reindex copies the node's position in the parent.
		 */
		int index = -1;

		public SelectionItem(DrawableNode item) {
			this.item = item;
		}

		@Override public double getCenterX() { return item.getX(); }

		@Override public double getMaxY() { return item.getMaxY(); }

		@Override public double getMinY() { return item.getMinY(); }

		@Override public double getCenterY() { return item.getY(); }

		@Override public double getMaxX() { return item.getMaxX(); }

		@Override public double getMinX() { return item.getMinX(); }

		@Override
		public void accept(double x, double y) {
			// The values passed in are a move offset, as arrange() passes them.
			item.moveBy((float) x, (float) y);
		}
	}

	/**
	 * Visits every node under group and, for each ItemSingle leaf, records its old fill and then
	 * sets the new one. A list that is passed in is cleared and reused, and otherwise a new one is
	 * made. Entries follow visitAll order, and applyInfos depends on that order.
	 */
	public static ArrayList<Fill> collectAndApplyInfo(ShapeGroup group, final Fill fill, ArrayList<Fill> fills) {
		if (fills == null) { fills = new ArrayList<>(); }

		fills.clear();

		final ArrayList<Fill> collected = fills;

		group.visitAll(new ShapeGroup.ItemVisitor() {
			@Override
			public void visit(DrawableNode item) {
				if (item instanceof ItemSingle) {
					collected.add(item.getFillInternal());
					item.setFill(fill);
				}
			}
		});

		return fills;
	}

	/**
	 * Walks the leaves in the same visitAll order and counts only ItemSingle nodes. Leaves past
	 * the end of the list keep their fill, so with three saved fills and four leaves the fourth is
	 * left as it is. Returns false only for a null list.
	 */
	public static boolean applyInfos(ShapeGroup group, ArrayList<Fill> fills) {
		if (fills == null) { return false; }

		final int size = fills.size();

		group.visitAll(new ShapeGroup.ItemVisitor() {
			int index  = 0;

			@Override
			public void visit(DrawableNode item) {
				if (item instanceof ItemSingle) {
					if (index < size) {
						item.setFill(fills.get(index));
					}

					index++;
				}
			}
		});

		return true;
	}

	/**
	 * CommonInfoFinder resets flags.enabled and then visits the leaves. The result is the Effect
	 * all leaves share, or null with flags.enabled set once two leaves differ. It is also null
	 * when there are no leaves.
	 */
	public static Effect findGroupShape(ShapeGroup group, MatrixHolder.Flags flags) {
		CommonInfoFinder finder = new CommonInfoFinder(flags);
		group.visitAll(finder);
		return finder.getEffect();
	}

	/**
	 * Same scheme as findGroupShape, comparing each leaf's internal fill through
	 * CommonShapeFinder.
	 */
	public static Fill findGroupInfo(ShapeGroup group, MatrixHolder.Flags flags) {
		CommonShapeFinder finder = new CommonShapeFinder(flags);
		group.visitAll(finder);
		return finder.getFill();
	}


	/**
	 * Same scheme, comparing strokes, so null with flags.enabled false means no leaf was found,
	 * while null with it true means the strokes are mixed.
	 */
	public static Stroke findGroupValue(ShapeGroup group, MatrixHolder.Flags flags) {
		CommonValueFinder finder = new CommonValueFinder(flags);
		group.visitAll(finder);
		return finder.getStroke();
	}

	/**
	 * Like collectAndApplyInfo but reads and writes the chosen paint slot. The returned list holds
	 * one old value per ItemSingle leaf in visit order.
	 */
	public static ArrayList<Object> collectGroupValues(ShapeGroup group,
													   final DrawableNode.PaintSlot slot,
													   final Object value, ArrayList<Object> values) {
		if (values == null) { values = new ArrayList<>(); }

		values.clear();

		final ArrayList<Object> collected = values;

		group.visitAll(new ShapeGroup.ItemVisitor() {
			@Override
			public void visit(DrawableNode item) {
				if (item instanceof ItemSingle) {
					collected.add(item.getPaintForSlot(slot));
					item.setSlotValue(slot, value);
				}
			}
		});

		return values;
	}

	/**
	 * Puts the saved slot values back in visit order and leaves any extra leaves untouched.
	 * Returns false only when values is null.
	 */
	public static boolean applyGroupValues(ShapeGroup group, final DrawableNode.PaintSlot slot,
										   final ArrayList<Object> values) {
		if (values == null) { return false; }

		final int size = values.size();

		group.visitAll(new ShapeGroup.ItemVisitor() {
			int index = 0;
			@Override
			public void visit(DrawableNode item) {
				if (item instanceof ItemSingle) {
					if (index < size) {
						item.setSlotValue(slot, values.get(index));
					}
					index++;
				}
			}
		});

		return true;
	}

	/**
	 * Records each leaf's old stroke and sets the new one, in the order applyGroupStyles reads
	 * them back.
	 */
	public static ArrayList<Stroke> collectGroupStyles(ShapeGroup group,
													   final Stroke style, ArrayList<Stroke> styles) {
		if (styles == null) { styles = new ArrayList<>(); }

		styles.clear();

		final ArrayList<Stroke> collected = styles;

		group.visitAll(new ShapeGroup.ItemVisitor() {
			@Override
			public void visit(DrawableNode item) {
				if (item instanceof ItemSingle) {
					collected.add(item.getStrokeInternal());
					item.setStroke(style);
				}
			}
		});

		return styles;
	}

	public static boolean applyGroupStyles(ShapeGroup group, final ArrayList<Stroke> styles) {
		if (styles == null) { return false; }

		final int size = styles.size();

		group.visitAll(new ShapeGroup.ItemVisitor() {
			int index = 0;

			@Override
			public void visit(DrawableNode item) {
				if (item instanceof ItemSingle) {
					if (index < size) {
						item.setStroke(styles.get(index));
					}

					index++;
				}
			}
		});

		return true;
	}

	/**
	 * Refreshes every stored index from the node's current position and then asserts that the
	 * selection is consistent. It is called after the parent's child order has changed.
	 */
	private void reindex() {
		for (SelectionItem i : items) {
			i.index = i.item.getIndexInParent();
		}

		sortByIndex();

		App.check(isValid2());
	}

	public ArrayList<Object> collectValues(DrawableNode.PaintSlot slot, Object value, ArrayList<Object> values) {
		return collectGroupValues(group, slot, value, values);
	}

	public boolean applyValues(DrawableNode.PaintSlot slot, ArrayList<Object> values) {
		return applyGroupValues(group, slot, values);
	}

	public ArrayList<Stroke> collectStyles(Stroke style, ArrayList<Stroke> styles) {
		return collectGroupStyles(group, style, styles);
	}

	public boolean applyStyles(ArrayList<Stroke> styles) {
		return applyGroupStyles(group, styles);
	}

	/**
	 * Appends the placements in parent order, starting at position k. Nested ShapeGroups add their
	 * own entries through collectTransforms. Returns the next free position so callers and
	 * applyNodes can walk the same list in step.
	 */
	public int collectNodes(ArrayList<ItemPlacement> output, int k) {
		sortByIndex();

		App.check(sorted);
		App.check(isValid2());

		for (SelectionItem i : items) {
			DrawableNode node = i.item;

			if (node instanceof ShapeGroup) {
				k = ((ShapeGroup) node).collectTransforms(output, k);
			} else if (node instanceof ItemSingle) {
				ItemPlacement pt = new ItemPlacement();
				node.copyPlacementTo(pt);
				output.add(pt);
				k++;
			}
		}

		return k;
	}

	/**
	 * Copies the other group's placement onto the holding group only; the member nodes are not
	 * moved here.
	 */
	public void moveTo(ShapeGroup other) {
		group.copyPlacementFrom(other);
	}

	public Effect findCommonShape(MatrixHolder.Flags flags) {
		return findGroupShape(group, flags);
	}

	public Fill findCommonInfo(MatrixHolder.Flags flags) { return findGroupInfo(group, flags); }

	public ShapeGroup getGroup() {
		return group;
	}

	public DrawableNode getGroupShape() {
		return group;
	}

	public DrawableNode getItem(int i) {
		return items[i].item;
	}

	public ShapeGroup getParent() { return parent; }

	public Stroke findCommonValue(MatrixHolder.Flags flags) {
		return findGroupValue(group, flags);
	}

	/**
	 * True when the selection fills the parent's first positions, for example three items at
	 * indices 0, 1 and 2.
	 */
	public boolean isFirstItems() {
		sortByIndex();

		App.check(sorted);
		App.check(isValid2());

		int n = items.length;

		App.check(n <= parent.getChildCount());

		for (int i = 0; i < n; i++) {
			if (items[i].item != parent.getChild(i)) { return false; }
		}

		return true;
	}

	/**
	 * Compares against the tail of the parent. With 5 children and 2 items, m is 3, so the items
	 * must sit at 3 and 4.
	 */
	public boolean isLastItems() {
		sortByIndex();

		App.check(sorted);
		App.check(isValid2());

		int num = parent.getChildCount();

		int count = items.length;

		App.check(count <= num);

		int m = num - count;

		for (int i = 0; i < count; i++) {
			if (items[i].item != parent.getChild(i + m)) { return false; }
		}

		return true;
	}

	public boolean isGrouped() { return grouped; }

	/**
	 * Include first drops from incoming any node already selected, which changes the caller's
	 * list, and then appends the rest. Exclude removes the incoming nodes. A result of zero nodes
	 * gives the empty state, one gives a single item state, and more gives a new selection.
	 */
	public HistoryState merge(MergeMode mode, ArrayList<DrawableNode> incoming) {
		ArrayList<DrawableNode> outgoing = new ArrayList<>();

		for (SelectionItem i : items) {
			outgoing.add(i.item);
		}

		switch (mode) {
			case Include:
				incoming.removeAll(outgoing);
				outgoing.addAll(incoming);
				break;
			case Exclude:
				outgoing.removeAll(incoming);
				break;
		}

		int size = outgoing.size();

		return
				size == 0 ? history.getEmptyState() :
						size == 1 ? getHistory().createItemState(outgoing.get(0))
								:
								new MultiSelection(history, outgoing);
	}

	/**
	 * With more than two items this builds a selection of the rest. With exactly two it returns
	 * the item state of the other one. Any other case fails its check.
	 */
	public HistoryState withoutItem(DrawableNode selected) {
		int count = getItemCount();

		if (count > 2) {
			App.check(containsElement(selected));

			SelectionItem[] newItems = new SelectionItem[count - 1];
			int old = 0;

			for (int i = 0; i < count; i++) {
				DrawableNode item = getItem(i);

				if (selected != item) {
					if (old < count) {
						newItems[old] = new SelectionItem(item);
					}

					old++;
				}
			}

			// Fresh wrappers let the new state reindex and sort without disturbing this state's
			// items.
			return new MultiSelection(getHistory(), newItems);
		}

		if (count == 2) {
			if (getItem(0) == selected) {
				return getHistory().createItemState(getItem(1));
			}

			if (getItem(1) == selected) {
				return getHistory().createItemState(getItem(0));
			}

			App.check(false);
		} else if (count == 1) {
			App.check(getItem(0) == selected);

			App.check(false);
		}

		return getHistory().getEmptyState();
	}

	/**
	 * The new node is simply appended, because the constructor re-sorts by parent index.
	 */
	public MultiSelection withItem(DrawableNode selected) {
		App.check(!containsElement(selected));

		int count = getItemCount();

		SelectionItem[] newItems = new SelectionItem[count + 1];

		for (int i = 0; i < count; i++) {
			DrawableNode item = items[i].item;
			newItems[i] = new SelectionItem(item);
		}

		newItems[count] = new SelectionItem(selected);

		return new MultiSelection(getHistory(), newItems);
	}

	public void sortByIndex() {
		if (sorted) { return; }

		Arrays.sort(items, new Comparator<SelectionItem>() {
			@Override
			public int compare(SelectionItem a, SelectionItem b) {
				int x = a.index;
				int y = b.index;

				if (x < y) {
					return -1;
				} else if (x > y) {
					return 1;
				} else {
					return 0;
				}
			}
		});

		sorted = true;
	}

	/**
	 * Orders by centre x, then by left edge, then by parent index, so equal centres still give a
	 * fixed order. Clears sorted so the next sortByIndex restores index order.
	 */
	public void sortByX() {
		Arrays.sort(items, new Comparator<SelectionItem>() {
			@Override
			public int compare(SelectionItem a, SelectionItem b) {
				int m = Float.compare(a.item.getX(), b.item.getX());

				if (m == 0) {
					m = Float.compare(a.item.getMinX(), b.item.getMinX());

					if (m == 0) {
						return Float.compare(a.index, b.index);
					}
				}

				return m;
			}
		});

		sorted = false;
	}

	public void sortByY() {
		Arrays.sort(items, new Comparator<SelectionItem>() {
			@Override
			public int compare(SelectionItem a, SelectionItem b) {
				int m = Float.compare(a.item.getY(), b.item.getY());

				if (m == 0) {
					m = Float.compare(a.item.getMinY(), b.item.getMinY());

					if (m == 0) {
						return Float.compare(a.index, b.index);
					}
				}

				return m;
			}
		});

		sorted = false;
	}

	/**
	 * Reads placements from position k in the order collectNodes wrote them, so both must see the
	 * same tree shape. Bounds are then recomputed because members moved.
	 */
	public int applyNodes(ArrayList<ItemPlacement> input, int k) {
		sortByIndex();

		App.check(sorted);
		App.check(isValid2());

		for (SelectionItem i : items) {
			DrawableNode node = i.item;

			if (node instanceof ShapeGroup) {
				k = ((ShapeGroup) node).applyTransforms(input, k);
			} else if (node instanceof ItemSingle) {
				node.setPlacement(input.get(k));
				k++;
			}
		}

		refreshAfterChange();
		return k;
	}

	/**
	 * Returns the lock of each item, in the current items order, before applying the new
	 * locked value; restoreLock expects that same order and length.
	 */
	@Override
	public Object applyLock(boolean locked) {
		group.setLocked(locked);

		int n = items.length;

		boolean[] values = new boolean[n];

		for (int i = 0; i < n; i++) {
			SelectionItem item = items[i];
			values[i] = item.item.isLocked();

			item.item.setLocked(locked);
		}

		return values;
	}

	@Override
	public void restoreLock(boolean locked, Object saved) {
		group.setLocked(!locked);

		int n = items.length;

		if (saved instanceof boolean[]) {
			boolean[] states = (boolean[]) saved;

			App.check(states.length == n);

			for (int i = 0; i < n; i++) {
				SelectionItem item = items[i];

				item.item.setLocked(states[i]);

				if (states[i]) { group.setLocked(true); }
			}
		}
	}

	/**
	 * Deletes the selection from the parent and marks this state flagged so a second apply is
	 * refused. The history then moves to the empty state.
	 */
	@Override
	public boolean apply() {
		if (isFlagged()) {
			return false;
		}

		sortByIndex();

		App.check(sorted);
		App.check(isValid2());

		// Removing from the highest index down keeps the lower stored indices valid. With indices
		// 1 and 3, removing 1 first would shift the other node to 2.
		for (int k = items.length - 1; k >= 0; k--) {
			SelectionItem item = items[k];
			parent.removeChildAt(item.item, item.index);
		}

		setFlagged(true);

		history.setCurrent(history.getEmptyState());

		return true;
	}

	@Override
	public boolean undo() {
		// Reinserting in ascending order makes each stored index correct at the moment of
		// insertion, for example 1 and then 3.
		App.check(sorted);

		if (isFlagged()) {
			for (SelectionItem item : items) {
				parent.insertChild(item.item, item.index);
			}

			setFlagged(false);
			activate();

			return true;
		}

		return false;
	}

	@Override
	public int getItemCount() {
		return items.length;
	}

	@Override
	public Kind getKind() {
		return Kind.Multiple;
	}

	public void refreshViews() {
		group.updateGeometry();
		parent.updateGeometry();
	}

	@Override
	public boolean containsElement(DrawableNode element) {
		for (SelectionItem item : items) {
			if (item.item == element) {
				return true;
			}
		}

		return false;
	}

	public void refreshAfterChange() {
		group.recomputeBounds();
		group.recomputeAllBounds();

		parent.updateGeometry();
	}

	/**
	 * Compares node identity position by position, so the same nodes held in a different array
	 * order do not count as the same target.
	 */
	@Override
	public boolean isSameTarget(HistoryState other) {
		if (other instanceof MultiSelection) {
			int count = getItemCount();
			MultiSelection that = (MultiSelection) other;

			if (count != that.getItemCount()) {
				return false;
			} else {
				for (int i = 0; i < count; i++) {
					if (items[i].item != that.items[i].item) {
						return false;
					}
				}

				return true;
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean isValid() {
		return group.isLocked();
	}

	/**
	 * Returns the placements from before the move for restoreArrangement, or null with fewer than
	 * two items. Each align case uses the same anchor and pivot, with the page as scope when one
	 * is given and the group's own bounds otherwise.
	 */
	public Object arrange(ArrangeAction action, PageSize page) {

		if (getItemCount() > 1) {
			sortByIndex();

			App.check(sorted);
			App.check(isValid2());

			ArrayList<ItemPlacement> oldCPs = new ArrayList<>();

			collectNodes(oldCPs, 0);

			switch (action) {
				case AlignBottom: {
					Aligner arranger = new Aligner();

					arranger.setScope(page != null ? Scope.Page : Scope.Group);
					arranger.setRelative(false);

					arranger.setAnchor(Alignment.Bottom);
					arranger.setPivot(Alignment.Bottom);

					arranger.align(items, page != null ? page.getBounds() : null);
					break;
				}
				case AlignLeft: {
					Aligner arranger = new Aligner();

					arranger.setScope(page != null ? Scope.Page : Scope.Group);
					arranger.setRelative(false);

					arranger.setAnchor(Alignment.Left);
					arranger.setPivot(Alignment.Left);

					arranger.align(items, page != null ? page.getBounds() : null);
					break;
				}
				case AlignRight: {
					Aligner arranger = new Aligner();

					arranger.setScope(page != null ? Scope.Page : Scope.Group);
					arranger.setRelative(false);

					arranger.setAnchor(Alignment.Right);
					arranger.setPivot(Alignment.Right);

					arranger.align(items, page != null ? page.getBounds() : null);
					break;
				}
				case AlignTop: {
					Aligner arranger = new Aligner();

					arranger.setScope(page != null ? Scope.Page : Scope.Group);
					arranger.setRelative(false);

					arranger.setAnchor(Alignment.Top);
					arranger.setPivot(Alignment.Top);

					arranger.align(items, page != null ? page.getBounds() : null);
					break;
				}
				case AlignCentreHorizonal: {
					Aligner arranger = new Aligner();

					arranger.setScope(page != null ? Scope.Page : Scope.Group);
					arranger.setRelative(false);

					arranger.setAnchor(Alignment.Vertical);
					arranger.setPivot(Alignment.Vertical);

					arranger.align(items, page != null ? page.getBounds() : null);
					break;
				}
				case AlignCentreVertical: {
					Aligner arranger = new Aligner();

					arranger.setScope(page != null ? Scope.Page : Scope.Group);
					arranger.setRelative(false);

					arranger.setAnchor(Alignment.Horizontal);
					arranger.setPivot(Alignment.Horizontal);

					arranger.align(items, page != null ? page.getBounds() : null);
					break;
				}
				// After sorting by x, the first and last items set the span; with a page they are
				// first moved to the page's horizontal edges.
				case DistributeHorizonally: {
					sortByX();

					DrawableNode first = items[0].item;
					DrawableNode last = items[items.length - 1].item;

					float minX = first.getMinX();
					float maxX = last.getMaxX();

					if (page != null) {
						minX = page.getNegativeHalfWidth();
						maxX = page.getHalfWidth();

						first.moveBy(minX - first.getMinX(), 0);
						last.moveBy(maxX - last.getMaxX(), 0);
					}

					float sumW = first.getWidth();

					for (int i = 1; i < items.length; i++) {
						sumW += items[i].item.getWidth();
					}

					// With a span of 0 to 100 and widths 20, 10 and 30, the sum is 60, delta is 40
					// and each gap is 20. The middle item's centre goes to 20 + 20 + 5 = 45, which
					// leaves it spanning 40 to 50.
					float delta = maxX - minX - sumW;

					// Enough room: spread the gaps evenly; otherwise spread the centres evenly.
					if (delta >= 0) {
						float diff = delta / ((float) (items.length - 1));

						float x = minX + first.getWidth();

						for (int i = 1; i < items.length - 1; i++) {
							DrawableNode item = items[i].item;
							float half = 0.5f * item.getWidth();
							float newX = x + diff + half;
							item.moveBy(newX - item.getX(), 0);

							x = newX + half;
						}

						// Index order is restored so later checks and collectNodes see the
						// parent's order again.
						sortByIndex();
					} else {
						// Here the centres are spaced instead; with end centres 0 and 90 and four
						// items, the middle ones go to 30 and 60.
						float x0 = first.getX();
						float x1 = last.getX();

						float diff = (x1 - x0) / ((float) (items.length - 1));

						float x = x0;

						for (int i = 1; i < items.length - 1; i++) {
							x = x0 + diff;
							DrawableNode item = items[i].item;
							item.moveBy(x - item.getX(), 0);

							x0 = x;
						}

						sortByIndex();
					}
					break;
				}
				case DistributeVertically: {
					// Same method as the horizontal case, applied along y with the page's half
					// height.
					sortByY();

					DrawableNode first = items[0].item;
					DrawableNode last = items[items.length - 1].item;

					float minY = first.getMinY();
					float maxY = last.getMaxY();

					if (page != null) {
						minY = page.getNegativeHalfHeight();
						maxY = page.getHalfHeight();

						first.moveBy(0, minY - first.getMinY());
						last.moveBy(0, maxY - last.getMaxY());
					}

					// The vertical pass sums heights where the horizontal pass sums widths.
					float sumH = first.getHeight();

					for (int i = 1; i < items.length; i++) {
						sumH += items[i].item.getHeight();
					}

					float delta = maxY - minY - sumH;

					if (delta >= 0) {
						float diff = delta / ((float) (items.length - 1));

						float y = minY + first.getHeight();

						for (int i = 1; i < items.length - 1; i++) {
							DrawableNode item = items[i].item;
							float half = 0.5f * item.getHeight();
							float newY = y + diff + half;
							item.moveBy(0, newY - item.getY());

							y = newY + half;
						}

						sortByIndex();
					} else {
						float y0 = first.getY();
						float y1 = last.getY();

						float diff = (y1 - y0) / ((float) (items.length - 1));

						float y = y0;

						for (int i = 1; i < items.length - 1; i++) {
							y = y0 + diff;
							DrawableNode item = items[i].item;
							item.moveBy(0, y - item.getY());

							y0 = y;
						}

						sortByIndex();
					}
					break;
				}
			}

			refreshAfterChange();

			return oldCPs;
		} else {
			return null;
		}
	}

	/**
	 * Puts back the placements that arrange returned. Returns false with fewer than two items or
	 * when value is not a list whose first entry is an ItemPlacement.
	 */
	public boolean restoreArrangement(ArrangeAction action, Object value) {
		if (getItemCount() > 1) {
			if (value instanceof ArrayList) {
				ArrayList<?> oldCPs = (ArrayList<?>) value;
				if (oldCPs.get(0) instanceof ItemPlacement) {
					sortByIndex();
					applyNodes((ArrayList<ItemPlacement>)oldCPs, 0);

					return true;
				}
			}
		}

		return false;
	}

	public ArrayList<Fill> collectShapes(Fill fill, ArrayList<Fill> fills) {
		return collectAndApplyInfo(group, fill, fills);
	}

	public boolean applyShapes(ArrayList<Fill> fills) {
		return applyInfos(group, fills);
	}

	/**
	 * Saves the placements and then transforms the holding group on the chosen axis. restoreFlip
	 * takes the saved list back.
	 */
	public Object flip(final FlipPageCommand.FlipAxis axis) {
		if (getItemCount() > 1) {
			ArrayList<ItemPlacement> oldCPs = new ArrayList<>();

			collectNodes(oldCPs, 0);

			switch (axis) {
				case FlipOnPageX:
					group.swapAxes();
					break;
				case FlipOnPageY:
					group.flipVertical();
					break;
			}

			refreshAfterChange();

			return oldCPs;
		} else {
			return null;
		}

	}

	public boolean restoreFlip(final FlipPageCommand.FlipAxis axis, Object value) {
		if (getItemCount() > 1) {
			if (value instanceof ArrayList) {
				ArrayList<?> oldCPs = (ArrayList<?>) value;
				if (oldCPs.get(0) instanceof ItemPlacement) {
					applyNodes((ArrayList<ItemPlacement>) oldCPs, 0);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Turns the holding group into a real child of the parent in place of the members, and makes
	 * an ItemChange for it the current history state. Refused while already grouped.
	 */
	public boolean group() {
		if (isGrouped()) {
			return false;
		}

		sortByIndex();

		App.check(sorted);
		App.check(isValid2());

		int num = items.length;

		boolean changed = false;

		// The group's children are rebuilt only when they no longer match the sorted items one to
		// one.
		for (int i = 0; i < num; i++)
			if (items[i].item != group.getChild(i)) { changed = true; }

		if (changed) {
			group.clearChildren();

			for (int k = 0; k < num; k++) {
				group.appendChild(items[k].item);
			}
		}

		for (int k = num - 1; k >= 0; k--) {
			SelectionItem item = items[k];
			parent.removeChildAt(item.item, item.index);
			item.item.setParent(group);
		}

		// The group takes the place of the first selected item.
		parent.insertChild(group, items[0].index);

		history.setCurrent(new ItemChange(history, group));

		grouped = true;

		return true;
	}

	/**
	 * Removes the group and reinserts each member at the index it had before group(), in ascending
	 * order so every index lands correctly.
	 */
	public boolean ungroup() {
		if (!isGrouped() || group == null) {
			return false;
		}

		App.check(sorted);

		parent.removeChild(group);

		for (SelectionItem item : items) {
			item.item.setParent(null);

			parent.insertChild(item.item, item.index);
		}

		activate();

		grouped = false;

		return true;
	}

	/**
	 * Deletes the items from their parent, then attaches them to the destination layer's shapes
	 * and activates a new selection of them. This state keeps the old indices so releaseItems can
	 * put them back.
	 */
	public boolean moveIntoNewGroup(Layer dest) {
		if (isFlagged()) { return false; }

		sortByIndex();

		App.check(sorted);
		App.check(isValid2());

		int num = items.length;

		for (int k = num - 1; k >= 0; k--) {
			SelectionItem item = items[k];
			parent.removeChildAt(item.item, item.index);
		}

		setFlagged(true);

		SelectionItem[] newItems = new SelectionItem[num];
		ShapeGroup shapes = dest.getShapes();

		for (int i = 0; i < num; i++) {
			DrawableNode old = items[i].item;

			newItems[i] = new SelectionItem(old);

			shapes.attachChild(old);
		}

		MultiSelection repl = new MultiSelection(history, newItems);

		repl.activate();

		return true;
	}

	/**
	 * Detaches each node from wherever it now sits and reinserts it at its old index, in ascending
	 * order, before making this state active again.
	 */
	public boolean releaseItems() {
		App.check(sorted);

		if (isFlagged()) {
			for (SelectionItem source : items) {
				source.item.tryRemoveFromParent();
				parent.insertChild(source.item, source.index);
			}

			setFlagged(false);
			activate();

			App.check(isValid2());
			return true;
		}

		return false;
	}

	/**
	 * Acts only when some children of the parent are not selected. An array of the right length
	 * passed in as value is reused for the snapshot. Returns the old child order when anything
	 * moved, and null otherwise.
	 */
	public Object reorder(final ArrangeOrder order,
						  Object value) {
		int count0 = getItemCount();
		int count1 = parent.getChildCount();

		if (count0 < count1) {
			// Snapshot of the parent's child order, returned so the change can be undone.
			DrawableNode[] childSet = null;

			if (value instanceof DrawableNode[]) {
				childSet = (DrawableNode[]) value;
				if (childSet.length != count1) {
					childSet = null;
				}
			}

			if (childSet == null) {
				childSet = new DrawableNode[count1];
			}

			DrawableNode item;

			for (int i = 0; i < count1; i++) {
				item = parent.getChild(i);
				childSet[i] = item;
			}

			sortByIndex();

			// These calls are what move the items; each order walks the items in the
			// direction that keeps their relative order.
			switch (order) {
				case BringForward: {
					for (int i = count0 - 1; i >= 0; i--) {
						item = items[i].item;
						item.bringForward();
					}
					break;
				}
				case SendToTheBack: {
					for (int i = count0 - 1; i >= 0; i--) {
						item = items[i].item;
						item.sendToBack();
					}
					break;
				}
				case BringToTheFront: {
					for (int i = 0; i < count0; i++) {
						item = items[i].item;
						item.bringToFront();
					}
					break;
				}
				case SendBack: {
					for (int i = 0; i < count0; i++) {
						item = items[i].item;
						item.sendBackward();
					}
					break;
				}
			}
			// Any difference from the snapshot means the stored indices are stale and must be
			// refreshed.
			boolean changed = false;

			for (int i = 0; i < count1; i++) {
				item = parent.getChild(i);

				if (childSet[i] != item) {
					changed = true;
					break;
				}
			}

			if (changed) {
				reindex();
				return childSet;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Puts back the child order that reorder returned and refreshes the indices. Returns false
	 * when the value is not a node array or the parent rejects it.
	 */
	public boolean restoreOrder(final ArrangeOrder order,
								Object value) {
		if (value instanceof DrawableNode[]) {
			DrawableNode[] childSet = (DrawableNode[]) value;

			if (parent.replaceChildren(childSet)) {
				reindex();
				return true;
			}
		}

		return false;
	}

	/**
	 * The first ItemSingle leaf sets the candidate stroke. The first leaf that differs clears it
	 * and sets flags.enabled, and later leaves are skipped. Through flags the caller learns
	 * whether the value was mixed.
	 */
	private static class CommonValueFinder implements ShapeGroup.ItemVisitor {
		private Stroke stroke;
		private int count = 0;

		private MatrixHolder.Flags flags;

		public CommonValueFinder(MatrixHolder.Flags flags) {
			this.flags = flags;
			flags.enabled = false;
		}

		@Override
		public void visit(DrawableNode item) {
			if (item instanceof ItemSingle) {
				if (!flags.enabled) {
					if (count == 0) {
						stroke = item.getStrokeInternal();
					} else if (!Equality.objectsEqual(stroke, item.getStrokeInternal())) {
						stroke = null;
						flags.enabled = true;
					}

					count++;
				}
			}
		}

		public Stroke getStroke() {
			return stroke;
		}
	}

	private static class CommonShapeFinder implements ShapeGroup.ItemVisitor {
		private Fill fill;
		private int count = 0;

		private MatrixHolder.Flags flags;

		public CommonShapeFinder(MatrixHolder.Flags flags) {
			this.flags = flags;
			flags.enabled = false;
		}

		@Override
		public void visit(DrawableNode item) {
			if (item instanceof ItemSingle) {
				if (!flags.enabled) {
					if (count == 0) {
						fill = item.getFillInternal();
					} else if (!Equality.objectsEqual(fill, item.getFillInternal())) {
						fill = null;
						flags.enabled = true;
					}

					count++;
				}
			}
		}

		public Fill getFill() {
			return fill;
		}
	}

	private static class CommonInfoFinder implements ShapeGroup.ItemVisitor {
		private Effect effect;
		private int count = 0;

		private MatrixHolder.Flags flags;

		public CommonInfoFinder(MatrixHolder.Flags flags) {
			this.flags = flags;
			flags.enabled = false;
		}

		@Override
		public void visit(DrawableNode item) {
			if (item instanceof ItemSingle) {
				if (!flags.enabled) {
					if (count == 0) {
						effect = item.getEffect();
					} else if (!Equality.objectsEqual(effect, item.getEffect())) {
						effect = null;
						flags.enabled = true;
					}

					count++;
				}
			}
		}

		public Effect getEffect() {
			return effect;
		}
	}
}
