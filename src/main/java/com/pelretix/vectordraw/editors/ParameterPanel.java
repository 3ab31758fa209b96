/*
 * Builds one vertical layout of rows for a ParameterSet. The constructor walks the display order,
 * asks the set for a fresh Parameter for each id and lets createRow pick a row class by the
 * parameter's kind. Each row's bindItem goes to bind, which stores the edited parameter into the
 * set and then calls onParameterChanged, so the set always holds an edit before subclasses hear of
 * it. The rows keep their own Parameter objects; refreshRow asks the set to write its current
 * value into them before redrawing.
 */
package com.pelretix.vectordraw.editors;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.VersionManager;
import com.pelretix.vectordraw.view.ColumnLayout;

import java.util.ArrayList;

/**
 * Shows the parameters of a ParameterSet as editor rows, one below the other, picked by each
 * parameter's kind. Every edit is stored back into the set at once and reported to
 * onParameterChanged. Subclasses override the callbacks they need.
 */
public class ParameterPanel {

	/** Told when the rows are in place, so callers can add their own views to the panel. */
	public interface LayoutCallback {
		void onLayoutReady(LinearLayout view);
	}

	private ParameterSet set;
	private final LinearLayout layout;
	private final ArrayList<Row> rows = new ArrayList<>();
	/**
	 * Rows by parameter id, for the lookup methods; ids without a row (a null parameter or a kind
	 * with no row) are absent, and those methods then do nothing.
	 */
	private final SparseArray<Row> rowsById = new SparseArray<>();
	/** Slots for the -1 entries of the order, filled by addRowView. */
	private final ArrayList<FrameLayout> emptySlots = new ArrayList<>();

	/**
	 * Rows for ids 0 to getCount() - 1. The flag marks a full settings page; rows are laid out the
	 * same either way.
	 */
	public ParameterPanel(Context context, ParameterSet set, boolean fullPage) {
		this(context, null, set, null, fullPage, null);
	}

	public ParameterPanel(Context context, VersionManager.FeatureLock lock, ParameterSet set, int[] order, boolean fullPage) {
		this(context, lock, set, order, fullPage, null);
	}

	/**
	 * @param lock while its feature is locked, taps on the panel open the premium screen; null
	 *             locks nothing
	 * @param order parameter ids in display order, -1 for an empty slot; null for all ids in turn
	 */
	public ParameterPanel(Context context, VersionManager.FeatureLock lock, ParameterSet set, int[] order,
			boolean fullPage, LayoutCallback callback) {
		this.set = set;
		// A null lock gives a plain ColumnLayout; both branches stack the rows vertically.
		if (lock == null || lock.isLocked()) {
			layout = new ColumnLayout(context, LinearLayout.VERTICAL);
		} else {
			layout = VersionManager.createLockedLayout(context, lock, LinearLayout.VERTICAL);
		}
		if (order == null) {
			// The default order lists every id once in turn, e.g. 0, 1, 2 for a set of three.
			order = new int[set.getCount()];
			for (int i = 0; i < order.length; ++i) order[i] = i;
		}
		for (int id : order) {
			if (id < 0) {
				// A -1 entry reserves an empty FrameLayout at this position, which addRowView
				// fills later.
				FrameLayout slot = new FrameLayout(context);
				emptySlots.add(slot);
				layout.addView(slot);
				continue;
			}
			Parameter p = set.getParameter(id);
			// The set may return null for an id; such ids, and kinds without a row, are skipped
			// and leave no gap.
			if (p == null) continue;
			Row row = createRow(context, p);
			if (row == null) continue;
			View view = row.getView();
			// Only rows whose view is a LinearLayout are aligned to the right.
			if (view instanceof LinearLayout) ((LinearLayout) view).setGravity(Gravity.RIGHT);
			rows.add(row);
			rowsById.put(id, row);
			layout.addView(view);
		}
		// Runs once, after all rows and slots are in the layout.
		if (callback != null) callback.onLayoutReady(layout);
	}

	/**
	 * Stores an edited parameter into the set and reports it.
	 */
	private void bind(Parameter p) {
		// Store first, then report, so listeners read the new value from the set.
		set.storeParameter(p);
		onParameterChanged(p);
	}

	private Row createRow(Context context, Parameter p) {
		// Each row is an anonymous subclass whose bindItem reports through bind; each cast expects
		// the parameter class that goes with its kind, and any other class throws
		// ClassCastException here.
		switch (p.getKind()) {
			case PackedDecimalValue:
				return new IntEditor(context, (ValueRow) p) {
					@Override public void bindItem(Parameter item) { bind(item); }
				}.addDragControl(100);
			case PackedDecimalRotation:
				return new AngleRow2(context, (AngleRow) p) {
					@Override public void bindItem(Parameter item) { bind(item); }
				}.enableWheel(100);
			case PackedDecimalUnit:
				return new EnumRow(context, (UnitRow) p) {
					@Override public void bindItem(Parameter item) { bind(item); }
				}.enableWheel(100);
			case Int:
				if (p instanceof ChoiceOption) {
					return new ChoiceRow(context, (ChoiceOption) p) {
						@Override public void bindItem(Parameter item) { bind(item); }
					};
				}
				return new IntRow(context, (IntOption) p) {
					@Override public void bindItem(Parameter item) { bind(item); }
				}.enableWheel(100);
			case Boolean:
				return new ToggleRow(context, (BooleanParameter) p) {
					@Override public void bindItem(Parameter item) { bind(item); }
				};
			case Colour:
				return new ButtonRow(context, (ColourParameter) p) {
					@Override public void bindItem(Parameter item) { bind(item); }
					// A colour row also reports taps through applyItem to onColourChanged, which
					// subclasses use to open a picker.
					@Override public void applyItem(ColourParameter item) { onColourChanged(item); }
				};
			case Float:
				return new NumberRow(context, (FloatParameter) p) {
					@Override public void bindItem(Parameter item) { bind(item); }
				}.attachSlider(100);
			case RotationDegrees:
				return new DegreeRow(context, (RotationSetting) p) {
					@Override public void bindItem(Parameter item) { bind(item); }
				}.attachSlider(100);
			case Percent:
				return new PercentRow2(context, (PercentValue) p) {
					@Override public void bindItem(Parameter item) { bind(item); }
				}.attachSlider(100);
			case Unit:
				return new FloatRow(context, (FloatValue) p) {
					@Override public void bindItem(Parameter item) { bind(item); }
				}.addDragControl(100);
			case PixelsPer:
				return new ControlRow(context, (PixelsPerSetting) p) {
					@Override public void bindItem(Parameter item) { bind(item); }
				};
			case String:
				return new StringRow(context, (StringValue) p) {
					@Override public void bindItem(Parameter item) { bind(item); }
				};
			default:
				// A path needs an activity to pick it from: it gets its own FilePathRow.
				App.log("ParameterPanel", "No row for " + p.getKind());
				// A null row makes the constructor skip this parameter.
				return null;
		}
	}

	/** Called after an edit has been stored; null asks to bring every dependent row up to date. */
	public void onParameterChanged(Parameter p) {
	}

	/** Called when a colour row is tapped, to open a colour picker for it. */
	public void onColourChanged(Parameter p) {
	}

	public View getView() {
		return layout;
	}

	/**
	 * Stores what is still being typed in the rows.
	 */
	public void applyChanges() {
		// A row's onChange may store text that is still pending, and that text then goes through
		// bind like any other edit.
		for (Row row : rows) row.onChange();
	}

	/**
	 * Shows the set's current values in every row.
	 */
	public void refreshAll() {
		for (int i = 0; i < rowsById.size(); ++i) refreshRow(rowsById.keyAt(i));
	}

	public void refreshRow(int id) {
		Row row = rowsById.get(id);
		if (row == null) return;
		// notifyChanged copies the set's current value into the row's own Parameter, and only then
		// does the row redraw from it.
		set.notifyChanged(row.getItem());
		row.updateDisplay();
	}

	/**
	 * Edits another set of the same kind, showing its values.
	 */
	public void setParameters(ParameterSet set) {
		// The rows keep their Parameter objects, so the new set must use the same ids; refreshAll
		// then fills the rows with its values.
		this.set = set;
		refreshAll();
	}

	public Row getRow(int id) {
		return rowsById.get(id);
	}

	public void setRowEnabled(int id, boolean enabled) {
		Row row = rowsById.get(id);
		if (row != null) row.setEnabled(enabled);
	}

	/**
	 * Sets a row's value as if it had been edited.
	 */
	public void setIntValue(int id, int value) {
		Row row = rowsById.get(id);
		if (row == null) return;
		// The setter's clamping or rounding applies before the value is shown and stored.
		row.getItem().setInt2(value);
		row.updateDisplay();
		bind(row.getItem());
	}

	/**
	 * Shows a rotation row's angle with the sign flipped, for angles that turn the other way.
	 */
	public void setRotationChecked(int id, boolean negated) {
		Row row = rowsById.get(id);
		// Only rows built as AngleRow2, that is for PackedDecimalRotation, have this switch; other
		// ids are ignored.
		if (row instanceof AngleRow2) ((AngleRow2) row).setNegated(negated);
	}

	/**
	 * Puts a row of the caller's into the next empty slot of the order.
	 */
	public void addRowView(Row row) {
		// Slots are filled in the order they appeared in the order array; once all are used,
		// further rows go to the end of the layout.
		if (emptySlots.isEmpty()) {
			layout.addView(row.getView());
		} else {
			emptySlots.remove(0).addView(row.getView());
		}
	}

	/**
	 * Padding around each row, in pixels.
	 */
	public void setItemPadding(int padding) {
		// Applies to every direct child, including empty slots and views added through addRowView
		// or the layout callback.
		for (int i = 0; i < layout.getChildCount(); ++i) {
			layout.getChildAt(i).setPadding(padding, padding, padding, padding);
		}
	}
}
