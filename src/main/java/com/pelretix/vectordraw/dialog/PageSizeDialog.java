/*
 * Runs a dialog fragment for creating, editing, duplicating, picking or resizing a page size, then
 * hands the result back to the requester identified by an AppTag. The static show method packs a
 * request code and an Arguments object into the fragment's bundle; createDialog unpacks them,
 * builds the rows for the mode, and the OK/Cancel listener turns the field values into a new
 * Arguments that it validates and delivers. Arguments is the state shared by the rows, the bundle
 * save/restore code and the page-size list result. Each change to the width or height rows is
 * written back into args.newSize and the orientation row is refreshed.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.anchor.Anchor;
import com.pelretix.vectordraw.editors.ChoiceOption;
import com.pelretix.vectordraw.editors.ChoiceRow;
import com.pelretix.vectordraw.editors.EnumRow;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.UnitRow;
import com.pelretix.vectordraw.pagesize.PageSize;
import com.pelretix.vectordraw.pagesize.PageSizeActivity;
import com.pelretix.vectordraw.pagesize.PageSizeStore;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.util.EnumParser;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;

public class PageSizeDialog extends BaseDialogFragment {
	/**
	 * Requester and request code are read back from the bundle in createDialog; while resultTarget
	 * is null, OK delivers nothing.
	 */
	private AppTag resultTarget = null;
	private int requestCode = -1;
	private Arguments args = null;
	private ScrollDialogBuilder builder = null;

	private EditText nameField = null;
	private UnitRow widthField = null;
	private EnumRow widthSlider = null;
	private UnitRow heightField = null;
	private EnumRow heightSlider = null;
	private ChoiceRow orientationField = null;

	private boolean showPageSizes = false;
	private ChoiceOption anchorModel = null;
	private ChoiceRow anchorField = null;

	public PageSizeDialog() {
		super("DialogPageSize");
	}

	/**
	 * Carries the dialog's input and output: the starting size, the edited size, and the anchor,
	 * which RESIZE uses.
	 */
	public static class Arguments {
		public Mode mode;
		public PageSize oldSize;
		public PageSize newSize;
		public Anchor anchor;

		/**
		 * Starts newSize as a copy of oldSize, so edits never change the caller's object. Only
		 * RESIZE gets a default anchor (Centre); other modes keep it null.
		 */
		public Arguments(Mode mode, PageSize oldSize) {
			anchor = null;
			this.mode = mode;
			this.oldSize = oldSize;
			this.newSize = new PageSize(oldSize);
			if (this.mode == Mode.RESIZE) {
				anchor = Anchor.Centre;
			}
		}

		public Arguments(Mode mode, PageSize oldSize, PageSize newSize, Anchor anchor) {
			this.mode = mode;
			this.oldSize = oldSize;
			this.newSize = newSize;
			this.anchor = anchor;
		}

		/**
		 * Reads each part under the given key plus a suffix, such as "Result.Mode", so it must use
		 * the same key that saveToBundle was given.
		 */
		public static Arguments fromBundle(String key, Bundle b) {
			Mode mode = Mode.fromBundle(key + ".Mode", b);
			PageSize oldPage = PageSize.restore(key + ".Old", b);
			PageSize newPage = PageSize.restore(key + ".New", b);
			Anchor anchor = Anchor.restore(key + ".Anchor", b);
			return new Arguments(mode, oldPage, newPage, anchor);
		}

		/**
		 * Null parts are skipped, so nothing is written under their keys.
		 */
		public void saveToBundle(String key, Bundle b) {
			if (mode != null) {
				mode.saveToBundle(key + ".Mode", b);
			}
			if (oldSize != null) {
				oldSize.save(key + ".Old", b);
			}
			if (newSize != null) {
				newSize.save(key + ".New", b);
			}
			if (anchor != null) {
				anchor.save(key + ".Anchor", b);
			}
		}
	}

	/**
	 * Builds a fresh PageSize from the current field values. Before reading, onChange is called on
	 * both sliders so their rows are up to date.
	 */
	private PageSize buildPageSize() {
		if (widthSlider != null) {
			widthSlider.onChange();
		}
		if (heightSlider != null) {
			heightSlider.onChange();
		}

		// The name stays empty when there is no name field, as in SELECT and RESIZE modes.
		String name = "";
		int width;
		int height;
		if (nameField != null) {
			name = nameField.getText().toString();
		}
		// If the sliders were never built, the size falls back to the original page's dimensions.
		if (widthSlider != null) {
			width = widthField.getInt2();
		} else {
			width = args.oldSize.getWidthPdu();
		}
		if (heightSlider != null) {
			height = heightField.getInt2();
		} else {
			height = args.oldSize.getHeightPdu();
		}
		PageSize newSize = new PageSize(name, width, height);
		return newSize;
	}

	/**
	 * Returns false and shows nothing if the app is closing, there is no target, or the target
	 * yields no fragment manager. Otherwise it stores the request code under "Request" and a fresh
	 * Arguments under "Result", which createDialog reads back.
	 */
	public static boolean show(AppTag targetTag, int requestCode, Mode mode, PageSize size, boolean showPageSizes) {
		if (App.isClosing()) {
			return false;
		}
		if (targetTag == null) {
			return false;
		}
		androidx.fragment.app.FragmentManager fragmentManager = targetTag.createFragment();
		if (fragmentManager == null) {
			return false;
		}
		PageSizeDialog fragment = new PageSizeDialog();

		Bundle b = new Bundle();
		targetTag.putRequestCode("Request", requestCode, b);

		Arguments p = new Arguments(mode, size);
		p.saveToBundle("Result", b);
		fragment.setArguments(b);
		fragment.show(fragmentManager, "DialogPageSize");
		return true;
	}

	public void openPageSizeList() {
		// Request code 20 is the one receiveResult matches when the list activity returns a chosen
		// size.
		PageSizeActivity.launch(getActivity(), getDialogState(), 20);
	}

	@Override
	public void receiveResult(int requestCode, Object result) {
		super.receiveResult(requestCode, result);
		// Copies the chosen size into args.newSize, then pushes it into each existing row. When
		// width equals height the orientation is ambiguous, so the row's colour scheme is set with
		// false.
		if (requestCode == 20) {
			if (result instanceof PageSize) {
				args.newSize = new PageSize((PageSize) result);

				if (nameField != null)
					nameField.setText(args.newSize.getKey());
				if (widthSlider != null)
					widthSlider.setValue(args.newSize.getWidthPdu());
				if (heightSlider != null)
					heightSlider.setValue(args.newSize.getHeightPdu());
				if (orientationField != null) {
					float width = args.newSize.getWidth();
					float height = args.newSize.getHeight();
					PageSize.Orientation orientation = PageSize.Orientation.fromDimensions(width, height);
					ChoiceOption item = orientationField.getItem();
					item.setInt2(orientation.getValue());
					orientationField.updateDisplay();
					boolean error = width == height;
					orientationField.setColorScheme(!error);
				}
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Tell the requester that the dialog has closed
		if (resultTarget != null) {
			// Sends a DialogStateHolder on every dismissal, OK or Cancel, so the requester knows
			// the dialog has closed.
			resultTarget.deliverResult(requestCode, new BaseDialogFragment.DialogStateHolder());
		}
	}

	@Override
	public Dialog createDialog(Bundle savedInstanceState) {
		Bundle arguments = this.getArguments();
		// A saved instance state takes priority over the launch arguments, so edits made before a
		// recreation survive it.
		if (savedInstanceState != null) { // Normal restore
			resultTarget = AppTag.fromBundle("Request", savedInstanceState);
			requestCode = AppTag.getRequestCode("Request", savedInstanceState);
			this.args = Arguments.fromBundle("Result", savedInstanceState);
		} else if (arguments != null) { // Reinstant restore
			resultTarget = AppTag.fromBundle("Request", arguments);
			requestCode = AppTag.getRequestCode("Request", arguments);
			this.args = Arguments.fromBundle("Result", arguments);
		}

		androidx.fragment.app.FragmentActivity context = getActivity();

		// Create name field
		if ((this.args.mode != Mode.SELECT) && (this.args.mode != Mode.RESIZE)) {
			nameField = new EditText(context); // Paper Name
			nameField.setText(this.args.oldSize.getKey());
		}

		// Create width field
		Labels.plain("Width");
		// The initial value comes from newSize, so a restored dialog shows the edited width, not
		// the original one.
		widthField = new UnitRow(0, "Width", this.args.newSize.getWidthPdu(), 10.0F, 10000.0F);
		widthSlider = new EnumRow(context, widthField) {
			@Override
			public void bindItem(Parameter item) {
				// Writes the width back into args.newSize at once, then derives the orientation
				// from the new dimensions and updates the orientation row to match.
				args.newSize.setWidthPdu(widthField.getInt2());
				if (orientationField != null) {
					float width = args.newSize.getWidth();
					float height = args.newSize.getHeight();
					PageSize.Orientation orientation = PageSize.Orientation.fromDimensions(width, height);
					ChoiceOption o = orientationField.getItem();
					o.setInt2(orientation.getValue());
					orientationField.updateDisplay();
					boolean error = width == height;
					orientationField.setColorScheme(!error);
				}
			}
		};
		widthSlider.setGravity(Gravity.RIGHT);
		widthSlider.enableWheel(100);

		// Create height field
		Labels.plain("Height");
		heightField = new UnitRow(1, "Height", this.args.newSize.getHeightPdu(), 10.0F, 10000.0F);
		heightSlider = new EnumRow(context, heightField) {
			@Override
			public void bindItem(Parameter item) {
				// Same as the width row: stores the height in args.newSize and updates the
				// orientation row from the new dimensions.
				args.newSize.setHeightPdu(heightField.getInt2());
				if (orientationField != null) {
					float width = args.newSize.getWidth();
					float height = args.newSize.getHeight();
					PageSize.Orientation orientation = PageSize.Orientation.fromDimensions(width, height);
					ChoiceOption item2 = orientationField.getItem();
					item2.setInt2(orientation.getValue());
					orientationField.updateDisplay();
					boolean error = width == height;
					orientationField.setColorScheme(!error);
				}
			}
		};
		heightSlider.setGravity(Gravity.RIGHT);
		heightSlider.enableWheel(100);

		// Create orientation field
		final ChoiceOption orientationOption = PageSize.Orientation.toSpinnerItem(2, "", PageSize.Orientation.fromDimensions(this.args.newSize.getWidth(), this.args.newSize.getHeight()));
		orientationField = new ChoiceRow(context, orientationOption) {
			@Override
			public void bindItem(Parameter item) {
				int value = orientationOption.getInt2();
				PageSize.Orientation orientation = PageSize.Orientation.fromValue(value);
				float width = widthField.getFloatValue();
				float height = heightField.getFloatValue();
				int width2 = widthField.getInt2();
				int height2 = heightField.getInt2();
				boolean error = false;
				if (orientation == PageSize.Orientation.Landscape) {
					if (width > height) {
						error = true;
					}
				} else {
					if (height > width) {
						error = true;
					}
				}
				// Swap width and height when they don't match the chosen orientation
				if (!error) {
					widthSlider.setValue(height2);
					heightSlider.setValue(width2);
				}
			}
		};
		orientationField.setGravity(Gravity.CENTER_HORIZONTAL);
		// A square page, for example 500 by 500, sets the colour scheme with false from the start.
		boolean error = this.args.newSize.getWidth() == this.args.newSize.getHeight();
		orientationField.setColorScheme(!error);

		// The anchor row exists only in RESIZE mode. Each selection is written into args.anchor,
		// which the OK handler copies into its result.
		if (this.args.mode == Mode.RESIZE) {
			anchorModel = Anchor.toOption(3, "Anchor", this.args.anchor);
			anchorField = new ChoiceRow(context, anchorModel) {
				@Override
				public void bindItem(Parameter item) {
					args.anchor = Anchor.read(anchorModel);
				}
			};
			anchorField.setGravity(Gravity.RIGHT);
		}

		// Items list
		ItemListLayout items = null;
		// The page-size list link is offered only when picking or resizing, not while editing a
		// named size.
		if ((this.args.mode == Mode.SELECT) || (this.args.mode == Mode.RESIZE)) {
			items = new ItemListLayout(context, false);
			// Item indexes depend on this branch: with the extra first item "Page sizes" is index
			// 1, otherwise index 0.
			if (showPageSizes) {
				items.addTextItem(Labels.wordWithCase(Labels.Word.Reset, Labels.Capitalisation.CapitalFirst));
				Labels.plain("Page sizes");
				items.addTextItem("Page sizes");
				items.setListener(new ItemListLayout.OnItemActionListener() {
					@Override
					public boolean onItemClick(ItemListLayout.Item item) {
						int action = item.getIndex();
						switch (action) {
							case 0:
								return true;
							case 1:
								openPageSizeList();
								return true;
						}
						return false;
					}
				});
			} else {
				Labels.plain("Page sizes");
				items.addTextItem("Page sizes");
				items.setListener(new ItemListLayout.OnItemActionListener() {
					@Override
					public boolean onItemClick(ItemListLayout.Item item) {
						int action = item.getIndex();
						switch (action) {
							case 0:
								openPageSizeList();
								return true;
						}
						return false;
					}
				});
			}
		}

		// create ok/cancel buttons
		ItemListLayout buttons = new ItemListLayout(context, false);
		AppSettings settings = App.getSettings();
		// With no settings available, OK comes first. The index of Cancel follows from this flag
		// and is recomputed in the listener below.
		boolean cancelFirst = (settings == null) ? false : settings.isOkCancelSwap();
		CharSequence ok = this.args.mode.getButtonLabel();
		CharSequence cancel = Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst);
		if (cancelFirst) {
			buttons.addTextItem(cancel);
			buttons.addTextItem(ok);
		} else {
			buttons.addTextItem(ok);
			buttons.addTextItem(cancel);
		}
		buttons.setListener(new ItemListLayout.OnItemActionListener() {
			@Override
			public boolean onItemClick(ItemListLayout.Item item) {
				// Builds the result from the fields before checking which button was pressed. It
				// pairs a copy of oldSize with the new size and the current anchor.
				PageSize parameterSet = buildPageSize();
				Arguments newArgs = new Arguments(args.mode, new PageSize(PageSizeDialog.this.args.oldSize), parameterSet, args.anchor);
				// If it fails validation, then exit without result or dismissal
				AppTag target = resultTarget;
				int pressed = item.getIndex();
				if (target != null) {
					// Any index other than Cancel's counts as OK. For example, with cancelFirst
					// false, index 0 is OK and index 1 is Cancel.
					if (pressed != (cancelFirst ? 0 : 1)) {
						// Ok
						if ((newArgs.mode == Mode.NEW) || (newArgs.mode == Mode.EDIT) || (newArgs.mode == Mode.DUPLICATE)) {
							if (!PageSizeStore.isValidPageSize(newArgs.newSize, true)) {
								return true;
							}
						} else if (newArgs.mode == Mode.RESIZE) {
							if (!PageSizeStore.isValidSize(newArgs.newSize.getWidth(), newArgs.newSize.getHeight(), true)) {
								return true;
							}
						}
						resultTarget.deliverResult(requestCode, newArgs);
					}
					dismiss();
					return true;
				} else {
					// With no requester, only Cancel closes the dialog. OK returns false and
					// leaves it open.
					if (pressed == (cancelFirst ? 0 : 1)) {
						dismiss();
						return true;
					}
				}
				return false;
			}
		});

		// Build dialog
		builder = new ScrollDialogBuilder(context);
		builder.addLabel(this.args.mode.getTitle());
		if (nameField != null) {
			builder.addFullWidth(nameField);
		}
		// Rows are added in display order: title, optional name, orientation, width, height,
		// optional anchor, optional list, buttons.
		builder.addViewWidth(orientationField.getView(), DisplayUtil.dpToPixels(300.f));
		builder.addFullWidth(widthSlider.getView());
		builder.addFullWidth(heightSlider.getView());
		if (anchorField != null) {
			builder.addFullWidth(anchorField.getView());
		}
		if (items != null) {
			builder.addDivider();
			builder.addFullWidth(items);
		}
		builder.addDivider();
		builder.addFullWidth(buttons);
		return builder.createDialog(false);
	}

	@Override
	protected void onSaveDialogState(Bundle outState) {
		super.onSaveDialogState(outState);
		if (resultTarget != null) {
			resultTarget.putRequestCode("Request", requestCode, outState);
		}
		// Rebuilds newSize from the fields so the saved state holds what the user has typed, not
		// just the last slider callback.
		args.newSize = buildPageSize(); // Always ensure newSize is up-to-date
		if (args != null) {
			args.saveToBundle("Result", outState);
		}
	}

	/**
	 * The constant's name is what gets persisted, so renaming a constant makes older saved bundles
	 * restore through fromBundle's SELECT fallback.
	 */
	public static enum Mode {
		NEW,
		EDIT,
		DUPLICATE,
		SELECT,
		RESIZE;

		public static Mode fromBundle(String key, Bundle b) {
			String value = b.getString(key);
			// Passes SELECT as the fallback value when the stored string is missing or does not
			// match a constant.
			Mode mode = EnumParser.enumValueOr(value, Mode.SELECT, Mode.class);
			return mode;
		}

		public void saveToBundle(String key, Bundle b) {
			String value = this.toString();
			b.putString(key, value);
		}

		/**
		 * Each constant has a case, so the trailing empty string is returned only if a constant is
		 * added without one.
		 */
		public String getTitle() {
			switch (this) {
				case NEW:
					return "New";
				case EDIT:
					return "Edit";
				case DUPLICATE:
					return "Duplicate";
				case SELECT:
					return "Page Size";
				case RESIZE:
					return "Resize Page";
			}
			return "";
		}

		public String getButtonLabel() {
			switch (this) {
				case NEW:
					return "Save";
				case EDIT:
					return "Update";
				case DUPLICATE:
					return "Save";
				case SELECT:
					return "OK";
				case RESIZE:
					return "OK";
			}
			return "";
		}
	}
}
