/*
 * Edits a line path's fill type, paint style, three arrowheads at positions A, M and B, and
 * per-position length and width, then hands the result back to the requesting target. show packs
 * the target's request code and the settings into fragment arguments. createDialog reads them
 * back, preferring saved state, and builds every control around the single linePath field;
 * onSaveDialogState writes the same keys so the dialog can be rebuilt. Control callbacks either
 * mutate linePath or replace it with an edited copy, and applyLinePath pushes a whole settings
 * object into all controls for Reset and Paste. OK delivers linePath to the target; Cancel only
 * dismisses.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.controls.TouchListener;
import com.pelretix.vectordraw.editors.ChoiceOption;
import com.pelretix.vectordraw.editors.ChoiceRow;
import com.pelretix.vectordraw.editors.EnumRow;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.UnitRow;
import com.pelretix.vectordraw.drawing.FillTypeCodec;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.arrowhead.Arrowhead;
import com.pelretix.vectordraw.arrowhead.ArrowheadDrawable;
import com.pelretix.vectordraw.arrowhead.ArrowheadPicker;
import com.pelretix.vectordraw.arrowhead.LinePathSettings;
import com.pelretix.vectordraw.arrowhead.LinePosition;
import com.pelretix.vectordraw.fill.PaintStyles;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.CheckBoxView;
import com.pelretix.vectordraw.view.ColumnLayout;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ItemSpinner;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;

/**
 * The fields below are filled in createDialog, and the callbacks read them when they run, so any
 * replacement of linePath is seen by every later callback.
 */
public class LinePathDialog extends BaseDialogFragment {

    /**
     * Identifies who receives the result; stays null and 0 until createDialog restores them.
     */
    private AppTag requestTarget = null;
    private int requestCode = 0;
    /**
     * The settings being edited; createDialog makes it non-null, and it is sometimes replaced by a
     * copy rather than changed in place.
     */
    private LinePathSettings linePath = null;

    /**
     * Static, so a copied value outlives this dialog and is offered for Paste by later instances
     * in the same process; it holds its own copy, so edits made after Copy do not alter it.
     */
    private static LinePathSettings clipboard;

    private ArrowheadPicker pathSelector = null;

    private ArrowheadDrawable angleThing = null;
    private ArrowheadDrawable midThing = null;
    private ArrowheadDrawable endThing = null;

    private ThingView angleView = null;
    private ThingView midView = null;
    private ThingView endView = null;

    private ChoiceRow firstSlider = null;
    private ChoiceRow secondSlider = null;

    private ChoiceOption firstValue = null;
    private ChoiceOption secondValue = null;

    private LengthWidthControls lengthWidthControls = null;
    private UnitControls unitControls = null;

    public LinePathDialog() {
        super("DialogLinePath");
    }

    /**
     * Does nothing when the app is closing, when target is null or when the target yields no
     * FragmentManager; in those cases the caller gets no dialog, no result and no error.
     */
    public static void show(AppTag target, int requestCode, LinePathSettings value) {
        if (App.isClosing()) {
            return;
        }
        if (target == null) {
            return;
        }
        FragmentManager manager = target.createFragment();
        if (manager == null) {
            return;
        }
        final LinePathDialog dialog = new LinePathDialog();
        Bundle args = new Bundle();
        // The "Request" and "Settings" keys must match those read in createDialog and written in
        // onSaveDialogState, or the round trip loses data.
        target.putRequestCode("Request", requestCode, args);
        value.saveToBundle("Settings", args);
        dialog.setArguments(args);
        dialog.show(manager, "DialogLinePath");
    }

    @Override
    protected void onSaveDialogState(Bundle outState) {
        // Without a target nothing is written, and the settings are written only when both the
        // target and linePath exist.
        if (requestTarget != null) {
            requestTarget.putRequestCode("Request", requestCode, outState);
            if (linePath != null) {
                linePath.saveToBundle("Settings", outState);
            }
        }
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Saved state wins over the original arguments, so edits made before the dialog was
        // rebuilt survive instead of reverting to the values passed to show.
        if (savedInstanceState != null) {
            requestTarget = AppTag.fromBundle("Request", savedInstanceState);
            requestCode = AppTag.getRequestCode("Request", savedInstanceState);
            linePath = LinePathSettings.fromBundle("Settings", savedInstanceState);
        } else if (args != null) {
            requestTarget = AppTag.fromBundle("Request", args);
            requestCode = AppTag.getRequestCode("Request", args);
            linePath = LinePathSettings.fromBundle("Settings", args);
        }
        // Makes linePath non-null for every callback below when neither bundle yields settings.
        if (linePath == null) {
            linePath = LinePathSettings.createDefault();
        }

        Context context = getActivity();

        // The first row edits the fill type: the option's int2 holds the enum's value, and
        // bindItem turns it back into the enum with fromValue and stores it on linePath.
        firstValue = FillTypeCodec.FillTypeValue.toChoiceItem(0, linePath.getFillTypeValue());
        firstSlider = new ChoiceRow(context, firstValue) {
            @Override
            public void bindItem(Parameter param) {
                FillTypeCodec.FillTypeValue fillType = FillTypeCodec.FillTypeValue.fromValue(firstValue.getInt2());
                linePath.setFillType(fillType);
            }
        };
        firstSlider.setGravity(Gravity.RIGHT);

        float diameter = Sizes.getTouchTargetSize();
        // Arrowhead previews are 1.5 times the touch target size in height; a touch target of 48
        // gives a height of 72.
        float height = diameter * 1.5f;
        angleThing = new ArrowheadDrawable(height, diameter, 4.0f, 6.0f,
            LinePosition.A, linePath.getPaintStyle());
        midThing = new ArrowheadDrawable(height, diameter, 4.0f, 6.0f,
            LinePosition.M, linePath.getPaintStyle());
        endThing = new ArrowheadDrawable(height, diameter, 4.0f, 6.0f,
            LinePosition.B, linePath.getPaintStyle());
        angleView = new ThingView(context, ThingView.SizeMode.WrapThing);
        midView = new ThingView(context, ThingView.SizeMode.WrapThing);
        endView = new ThingView(context, ThingView.SizeMode.WrapThing);

        secondValue = PaintStyles.PaintStyle.createProperty(1, linePath.getPaintStyleValue());
        secondSlider = new ChoiceRow(context, secondValue) {
            @Override
            public void bindItem(Parameter param) {
                // A paint style change is copied into all three previews and the picker, and each
                // preview is invalidated so it redraws in the new style.
                PaintStyles.PaintStyle style = PaintStyles.PaintStyle.fromValue(secondValue.getInt2());
                linePath.setPaintStyle(style);
                angleThing.setPaintStyle(linePath.getPaintStyle());
                angleView.invalidate();
                midThing.setPaintStyle(linePath.getPaintStyle());
                midView.invalidate();
                endThing.setPaintStyle(linePath.getPaintStyle());
                endView.invalidate();
                pathSelector.setPaintStyle(linePath.getPaintStyle());
            }
        };
        secondSlider.setGravity(Gravity.RIGHT);

        // Each preview's user object holds the arrowhead currently set at its position;
        // onStyleChanged and applyLinePath keep it in step.
        angleView.setThing(angleThing);
        angleView.setUserObject(linePath.getStyleA());
        angleView.setMyListener(new TouchListener(false) {
            @Override
            public boolean onRelease(float x, float y, float totalX, float totalY) {
                // pathSelector is assigned later in this method, and the check skips a release
                // that arrives before that; otherwise the picker is preselected with this
                // position's arrowhead, told the position and anchored to this view.
                if (pathSelector != null) {
                    pathSelector.select(linePath.getStyleA());
                    pathSelector.setPosition(LinePosition.A);
                    pathSelector.show(angleView);
                }
                return true;
            }
        });
        midView.setThing(midThing);
        midView.setUserObject(linePath.getStyleM());
        midView.setMyListener(new TouchListener(false) {
            @Override
            public boolean onRelease(float x, float y, float totalX, float totalY) {
                if (pathSelector != null) {
                    pathSelector.select(linePath.getStyleM());
                    pathSelector.setPosition(LinePosition.M);
                    pathSelector.show(midView);
                }
                return true;
            }
        });
        endView.setThing(endThing);
        endView.setUserObject(linePath.getStyleB());
        endView.setMyListener(new TouchListener(false) {
            @Override
            public boolean onRelease(float x, float y, float totalX, float totalY) {
                if (pathSelector != null) {
                    pathSelector.select(linePath.getStyleB());
                    pathSelector.setPosition(LinePosition.B);
                    pathSelector.show(endView);
                }
                return true;
            }
        });

        // One picker serves all three positions; the setPosition call made before show tells
        // onStyleChanged which position to update.
        pathSelector = new ArrowheadPicker(context, Arrowhead.None,
                LinePosition.A, linePath.getPaintStyle()) {
            @Override
            public void onSelected() {
                pathSelector.dismiss();
            }

            @Override
            public void onStyleChanged(Arrowhead style) {
                LinePosition position = getPosition();
                switch (position) {
                    case A: {
                        // The new arrowhead goes into a copy that then replaces linePath, so the
                        // previous settings object is left unchanged and every later reader gets
                        // the copy.
                        LinePathSettings copy = (LinePathSettings) linePath.copy();
                        copy.setStyleA(style);
                        linePath = copy;
                        angleView.setUserObject(style);
                        break;
                    }
                    case M: {
                        LinePathSettings copy = (LinePathSettings) linePath.copy();
                        copy.setStyleM(style);
                        linePath = copy;
                        midView.setUserObject(style);
                        break;
                    }
                    case B: {
                        LinePathSettings copy = (LinePathSettings) linePath.copy();
                        copy.setStyleB(style);
                        linePath = copy;
                        endView.setUserObject(style);
                        break;
                    }
                    default:
                        break;
                }
                pathSelector.dismiss();
            }
        };

        ItemListLayout buttonLayout = new ItemListLayout(context, false);
        // When the user setting swaps the buttons, Cancel is item 0 and OK is item 1; otherwise OK
        // is 0 and Cancel is 1.
        boolean cancelFirst = false;
        AppSettings settings = App.getSettings();
        if (settings != null) {
            cancelFirst = settings.isOkCancelSwap();
        }
        if (cancelFirst) {
            buttonLayout.addTextItem(Labels.wordWithCase(Labels.Word.Cancel,
                Labels.Capitalisation.CapitalFirst));
            buttonLayout.addTextItem(Labels.wordWithCase(Labels.Word.Ok,
                Labels.Capitalisation.Capital));
        } else {
            buttonLayout.addTextItem(Labels.wordWithCase(Labels.Word.Ok,
                Labels.Capitalisation.Capital));
            buttonLayout.addTextItem(Labels.wordWithCase(Labels.Word.Cancel,
                Labels.Capitalisation.CapitalFirst));
        }
        // Effectively final copy, so the anonymous listener below can capture it.
        final boolean cancelFirstCopy = cancelFirst;

        buttonLayout.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(ItemListLayout.Item item) {
                int selection = item.getIndex();
                // Trace with the swap on: tapping index 1 delivers linePath and dismisses, index 0
                // dismisses without delivering, and any other index returns false without
                // dismissing; with the swap off, 0 and 1 trade roles.
                if (selection == (cancelFirstCopy ? 1 : 0)) {
                    if (requestTarget != null) {
                        // Passes the live linePath object, not a copy; the dialog is dismissed
                        // right after.
                        requestTarget.deliverResult(requestCode, linePath);
                    }
                } else if (selection != (cancelFirstCopy ? 0 : 1)) {
                    return false;
                }
                LinePathDialog.this.dismiss();
                return true;
            }
        });

        ScrollDialogBuilder dialogLayout = new ScrollDialogBuilder(context);

        // Menu
        float iconSize = Sizes.getHandleSize();
        float strokeWidth = Sizes.getThickLineWidth();
        float lineWidth = Sizes.getBoldLineWidth();
        float opacity = Sizes.getDefaultOpacity();
        // Item ids 0 to 2 are the handles that updateItemState uses, and 2 is Paste.
        PopupMenu menu = new PopupMenu(context);
        menu.addIndicatorItem(new ActionItem(0, "Reset") {
            @Override
            public void perform() {
                applyLinePath(LinePathSettings.createDefault());
            }
        }, new Indicator(iconSize, strokeWidth, lineWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                // Each indicator icon is drawn at its extent scaled by the default opacity value.
                drawer.drawRefresh(getExtent() * opacity);
            }
        });
        menu.addIndicatorItem(new ActionItem(1, "Copy") {
            @Override
            public void perform() {
                // The first copy into an empty clipboard enables Paste, which starts disabled
                // while nothing has been copied.
                if (clipboard == null) {
                    menu.updateItemState(2, true); // enable paste
                }
                // currentLinePath returns a copy, so later edits in this dialog do not change what
                // was copied.
                clipboard = currentLinePath();
            }
        }, new Indicator(iconSize, strokeWidth, lineWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawFrontSquare(getExtent() * opacity);
            }
        });
        menu.addIndicatorItem(new ActionItem(2, "Paste") {
            @Override
            public void perform() {
                if (clipboard != null) {
                    // clipboard.copy() is passed, and applyLinePath copies again, so the clipboard
                    // object itself never reaches the controls.
                    applyLinePath(clipboard.copy());
                }
            }
        }, new Indicator(iconSize, strokeWidth, lineWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawOverlappingFramesTab(getExtent() * opacity);
            }
        });
        // Paste stays disabled until something has been copied in this process.
        if (clipboard == null) {
            menu.updateItemState(2, false); // disable paste
        }

        // Ends
        LinearLayout endLayout = new LinearLayout(context);
        endLayout.setOrientation(LinearLayout.HORIZONTAL);
        endLayout.addView(angleView);
        endLayout.addView(midView);
        endLayout.addView(endView);

        // LengthWidthControls must exist before UnitControls, because the UnitControls constructor
        // reads its unit and its callbacks drive it.
        lengthWidthControls = new LengthWidthControls(context);
        unitControls = new UnitControls(context, lengthWidthControls);

        // Layout
        dialogLayout.addLabelWithMenu("Path Settings", menu);
        dialogLayout.addEndAligned(firstSlider.getView());
        dialogLayout.addDivider();
        dialogLayout.addEndAligned(endLayout);
        dialogLayout.addEndAligned(secondSlider.getView());
        dialogLayout.addDivider();
        dialogLayout.addEndAligned(unitControls.optionRow);
        dialogLayout.addEndAligned(lengthWidthControls.lengthSlider.getView());
        dialogLayout.addEndAligned(lengthWidthControls.widthSlider.getView());
        dialogLayout.addDivider();
        dialogLayout.addFullWidth(buttonLayout);

        return dialogLayout.createDialog(false);
    }

    /**
     * Returns a copy, so the caller's object stays independent of further edits to linePath.
     */
    protected LinePathSettings currentLinePath() {
        return (LinePathSettings) linePath.copy();
    }

    /**
     * Used by Reset and Paste. It stores a copy of value, then pushes its paint style, three
     * arrowheads, fill type and sizes into every control, ending with unitControls.refresh, which
     * moves the size controls back to position A. It relies on createDialog having built all these
     * fields.
     */
    protected void applyLinePath(LinePathSettings value) {
        linePath = value.copy();
        angleThing.setPaintStyle(linePath.getPaintStyle());
        angleView.setUserObject(linePath.getStyleA());
        midThing.setPaintStyle(linePath.getPaintStyle());
        midView.setUserObject(linePath.getStyleM());
        endThing.setPaintStyle(linePath.getPaintStyle());
        endView.setUserObject(linePath.getStyleB());
        pathSelector.setPaintStyle(linePath.getPaintStyle());
        // Setting int2 changes only the parameter, and updateDisplay is needed for the row to show
        // the new value.
        secondValue.setInt2(linePath.getPaintStyleValue().getValue());
        secondSlider.updateDisplay();
        firstValue.setInt2(linePath.getFillTypeValue().getValue());
        firstSlider.updateDisplay();
        unitControls.refresh();
    }

    /**
     * Inner class, so its callbacks read the dialog's current linePath field and keep working
     * after linePath is replaced by a copy.
     */
    class LengthWidthControls {
        /**
         * Position whose length and width the two sliders currently show and edit; starts at A.
         */
        LinePosition unit = LinePosition.A;

        final UnitRow lengthControl;
        final UnitRow widthControl;
        final EnumRow lengthSlider;
        final EnumRow widthSlider;

        public LengthWidthControls(Context context) {
            int length = 0;
            int width = 0;
            if (linePath != null) {
                // Length is read from the position's text size and width from its number size;
                // with no settings both start at 0.
                length = linePath.getTextSizePdu(unit);
                width = linePath.getNumberSizePdu(unit);
            }

            Labels.plain("Length");
            // Both values are limited to the range 0 to 1000.
            lengthControl = new UnitRow(0, "Length", length, 0.0f, 1000.0f);
            Labels.plain("Width");
            widthControl = new UnitRow(0, "Width", width, 0.0f, 1000.0f);

            lengthSlider = new EnumRow(context, lengthControl) {
                @Override
                public void bindItem(Parameter param) {
                    if (linePath != null) {
                        // Writes the slider's value only to the position currently selected in
                        // unit.
                        linePath.setTextSizePdu(unit, lengthControl.getInt2());
                    }
                }
            };
            lengthSlider.enableWheel(100);
            lengthSlider.setGravity(Gravity.RIGHT);

            widthSlider = new EnumRow(context, widthControl) {
                @Override
                public void bindItem(Parameter param) {
                    if (linePath != null) {
                        linePath.setNumberSizePdu(unit, widthControl.getInt2());
                    }
                }
            };
            widthSlider.enableWheel(100);
            widthSlider.setGravity(Gravity.RIGHT);
        }

        public void refresh() {
            lengthSlider.onChange();
            widthSlider.onChange();
        }

        /**
         * Switching positions loads that position's stored values into both parameters and redraws
         * the rows. A null position is ignored, and without linePath the values already shown are
         * kept.
         */
        public void setUnit(LinePosition value) {
            if (value == null) {
                return;
            }
            unit = value;
            if (linePath != null) {
                lengthControl.setInt2(linePath.getTextSizePdu(unit));
                widthControl.setInt2(linePath.getNumberSizePdu(unit));
                lengthSlider.updateDisplay();
                widthSlider.updateDisplay();
            }
        }
    }

    /**
     * Holds the position spinner and the link toggle; while sizes are linked the spinner is
     * disabled.
     */
    class UnitControls {
        final ItemSpinner unitSpinner;
        final CheckBoxView unitToggle;
        final ColumnLayout optionRow;
        final LengthWidthControls lengthWidth;

        public UnitControls(Context context, LengthWidthControls controls) {
            lengthWidth = controls;
            unitSpinner = new ItemSpinner(context) {
                @Override
                public int getCount() {
                    // The spinner index maps to LinePosition.all and labels, and getOffset maps a
                    // position back to an index, so these must share one ordering.
                    return LinePosition.count();
                }

                @Override
                public CharSequence getItemText(int index) {
                    return LinePosition.labels[index];
                }

                @Override
                public void onNothingSelected() {
                }

                @Override
                public void onItemSelected(int index) {
                    // The sliders are refreshed while unit still names the old position, and only
                    // then does setUnit load the newly chosen one.
                    lengthWidth.refresh();
                    lengthWidth.setUnit(LinePosition.all[index]);
                }
            };
            unitSpinner.setSelection(controls.unit.getOffset());

            unitToggle = new CheckBoxView(context) {
                @Override
                public void onCheckedChange(boolean checked) {
                    if (linePath != null) {
                        // Checked means the sizes are unlinked: the spinner is enabled so each
                        // position can be picked, and linePath is told to keep separate sizes.
                        if (checked) { // Unlinked
                            lengthWidth.refresh();
                            unitSpinner.setEnabled(true);
                            linePath.unlinkSizes();
                        } else {
                            // Relinking takes the values currently shown in the sliders, applies
                            // them through setSizesPdu and moves the spinner back to A.
                            unitSpinner.setEnabled(false);
                            lengthWidth.refresh();
                            int length = lengthWidth.lengthControl.getInt2();
                            int width = lengthWidth.widthControl.getInt2();
                            linePath.setSizesPdu(length, width);
                            unitSpinner.setSelection(LinePosition.A.getOffset());
                        }
                    }
                }
            };

            optionRow = new ColumnLayout(context, LinearLayout.HORIZONTAL);
            // The initial toggle and spinner state mirror linePath's link flag.
            if (linePath != null) {
                boolean unlinked = !linePath.isSizeLinked();
                unitSpinner.setEnabled(unlinked);
                unitToggle.setChecked(unlinked);
            }
            optionRow.addView(unitSpinner.getView());
            optionRow.addView(unitToggle.getView());
            optionRow.setGravity(Gravity.RIGHT);
        }

        public void refresh() {
            // Shows position A's values and selects A in the spinner, then matches the toggle and
            // the spinner's enabled state to the new settings' link flag.
            lengthWidth.setUnit(LinePosition.A);
            unitSpinner.setSelection(lengthWidth.unit.getOffset());
            if (linePath != null) {
                boolean unlinked = !linePath.isSizeLinked();
                unitSpinner.setEnabled(unlinked);
                unitToggle.setChecked(unlinked);
            }
        }
    }
}
