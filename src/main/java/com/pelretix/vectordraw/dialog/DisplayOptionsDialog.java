/*
 * Lets the user edit a set of editor display settings in a scrolling dialog and hands the edited
 * settings back to the requester. The static show method packs the request target, the settings
 * and the current orientation-lock state into fragment arguments. createDialog restores those
 * fields from saved state or arguments, then builds a parameter panel, a Reset menu and an
 * OK/Cancel list. Choosing a colour parameter opens a colour picker under request code 0, and its
 * answer comes back through receiveResult. On OK the panel's changes are applied, the orientation
 * lock is applied to the current activity, and the settings are delivered to the target.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.colourpicker.ColourPickerDialog;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.editors.ColourParameter;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ParameterPanel;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.EditorSettings;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;

public class DisplayOptionsDialog extends BaseDialogFragment {

    /**
     * Together with requestCode, says where and under which code the result is delivered; both are
     * restored in createDialog and written back in onSaveDialogState.
     */
    private AppTag requestTarget = null;
    private int requestCode = 0;
    /**
     * The parameter panel edits this same object, so applyChanges and resetDefaults both act on
     * what is finally delivered.
     */
    private EditorSettings displayOptions = null;
    private ParameterPanel optionsView;
    /**
     * Orientation-lock state captured when show was called; on OK it decides whether the current
     * activity adopts its present orientation or has it reset.
     */
    private boolean lockOrientation = false;

    //---------------------------------------------------------------------------------------------

    public DisplayOptionsDialog() {
        super("DialogDisplayOptions");
    }

    //---------------------------------------------------------------------------------------------

    static public void show(AppTag target, int requestCode, EditorSettings displayOptions) {
        // Nothing happens while the app is closing, or when the target is null or yields no
        // fragment manager; then no dialog appears and no result is ever delivered.
        if (App.isClosing())
            return;

        if (target != null) {
            final androidx.fragment.app.FragmentManager manager = target.createFragment();
            if (manager != null) {
                DisplayOptionsDialog dialog = new DisplayOptionsDialog();
                Bundle args = new Bundle();
                target.putRequestCode("Request", requestCode, args);
                // The settings are serialised into the arguments so the fragment can be rebuilt
                // from them after recreation.
                displayOptions.writeToBundle("DisplayOptions", args);
                args.putBoolean("LockOrientation", AppActivity.OrientationManager.isLocked());
                dialog.setArguments(args);
                dialog.show(manager, "DialogDisplayOptions");
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    protected void resetOptions() {
        // Restores the defaults in the shared settings object, then redraws every row so the panel
        // shows them; the target receives the reset values only if OK is pressed afterwards.
        displayOptions.resetDefaults();
        optionsView.refreshAll();
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void receiveResult(int code, Object result) {
        super.receiveResult(code, result);

        // Code 0 is the request code that onColourChanged gives the colour picker, so a
        // ColourHolder arriving here is the chosen background colour; other results are left to
        // the base class.
        if (code == 0) {
            if (result instanceof ColourPickerDialog.ColourHolder) {
                displayOptions.setBackgroundColour(((ColourPickerDialog.ColourHolder) result).colour);

                // The panel is null until createDialog builds it, but the colour is stored in the
                // settings either way.
                if (optionsView != null)
                    optionsView.refreshRow(0);
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    @Override public Dialog createDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        // Saved state takes priority over arguments so that edits made before a recreation are
        // kept; if neither bundle yields settings, defaults are created below.
        if (savedInstanceState != null) {
            requestTarget = AppTag.fromBundle("Request", savedInstanceState);
            requestCode = AppTag.getRequestCode("Request", savedInstanceState);
            displayOptions = EditorSettings.fromBundle("DisplayOptions", savedInstanceState);
            lockOrientation = savedInstanceState.getBoolean("LockOrientation", false);
        }
        else if (args != null) {
            requestTarget = AppTag.fromBundle("Request", args);
            requestCode = AppTag.getRequestCode("Request", args);
            displayOptions = EditorSettings.fromBundle("DisplayOptions", args);
            lockOrientation = args.getBoolean("LockOrientation", false);
        }

        if (displayOptions == null)
            displayOptions = new EditorSettings();

        final androidx.fragment.app.FragmentActivity activity = getActivity();

        final ScrollDialogBuilder builder = new ScrollDialogBuilder(activity);

        final float indicatorSize = Sizes.getHandleSize();
        final float indicatorThickness = Sizes.getThickLineWidth();
        final float indicatorLineSize = Sizes.getBoldLineWidth();
        // The default opacity value serves here as a scale factor that shrinks the refresh glyph
        // inside its indicator.
        final float indicatorScale = Sizes.getDefaultOpacity();

        PopupMenu menu = new PopupMenu(activity);

        menu.addIndicatorItem(new ActionItem(0, "Reset") {
            @Override public void perform() {
                resetOptions();
            }
        },
        new Indicator(indicatorSize, indicatorThickness, indicatorLineSize) {
            @Override public void draw(ShapeDrawer drawer) {
                drawer.drawRefresh(getExtent() * indicatorScale);
            }
        });

        builder.addLabelWithMenu(Labels.plain("Display Options"), menu);

        final ItemListLayout list = new ItemListLayout(activity, false);

        final AppSettings settings = App.getSettings();

        // With no settings object OK comes first; the order chosen here fixes which list index the
        // listener treats as OK.
        final boolean cancelFirst = (settings == null) ? false : settings.isOkCancelSwap();

        if (cancelFirst) {
            list.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
            list.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
        }
        else {
            list.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
            list.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
        }

        final boolean finalCancelFirst = cancelFirst;

        list.setListener(new ItemListLayout.OnItemActionListener() {
            @Override public boolean onItemClick(ItemListLayout.Item item)
            {
                final boolean recognised;

                // OK is index 0 and Cancel index 1 unless the swap setting is on, which reverses
                // them; with the swap on, tapping the first item only dismisses.
                if (item.getIndex() == (finalCancelFirst ? 1 : 0)) {
                    // The panel's edits are committed into displayOptions before delivery, so the
                    // target receives the edited values.
                    if (optionsView != null)
                        optionsView.applyChanges();

                    // Apply the orientation lock to the main activity
                    final AppActivity mainActivity = App.getCurrentActivity();
                    if (mainActivity != null) {
                        if (lockOrientation)
                            mainActivity.adoptScreenOrientation();
                        else
                            mainActivity.resetOrientation();
                    }

                    if (requestTarget != null)
                        requestTarget.deliverResult(requestCode, displayOptions);

                    recognised = true;
                }
                else if (item.getIndex() == (finalCancelFirst ? 0 : 1))
                    recognised = true;
                else
                    recognised = false;

                // Cancel only dismisses without delivering anything; any other index is reported
                // unhandled and the dialog stays open.
                if (recognised)
                    dismiss();

                return recognised;
            }
        });

        // Colour edits open a colour picker that uses this dialog's state as target and request
        // code 0, which receiveResult handles; the parameter's getInt2 value is passed to the
        // picker.
        optionsView = new ParameterPanel(activity, displayOptions, false) {
            @Override public void onColourChanged(Parameter parameter) {
                if (parameter instanceof ColourParameter)
                    ColourPickerDialog.show(DisplayOptionsDialog.this.getDialogState(), 0, parameter.getInt2());
            }
        };

        // The options panel is 300 dp wide and sits above a divider and the full-width button
        // list.
        builder.addViewWidth(optionsView.getView(), DisplayUtil.dpToPixels(300.0F));
        builder.addDivider();
        builder.addFullWidth(list);

        return builder.createDialog(false);
    }

    //---------------------------------------------------------------------------------------------

    @Override protected void onSaveDialogState(Bundle bundle) {

        // State is written only when a request target exists; otherwise the saved bundle carries
        // none of these keys.
        if (requestTarget != null)
        {
            requestTarget.putRequestCode("Request", requestCode, bundle);

            if (displayOptions != null)
                displayOptions.writeToBundle("DisplayOptions", bundle);

            bundle.putBoolean("LockOrientation", lockOrientation);
        }
    }

    //---------------------------------------------------------------------------------------------

} // end of DisplayOptionsDialog
