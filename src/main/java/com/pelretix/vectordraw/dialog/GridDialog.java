/*
 * Edits grid settings in a scrolling dialog and returns them to the caller's AppTag when OK is
 * pressed. show saves the settings into the fragment arguments. createDialog rebuilds them from
 * saved state or those arguments, lays them out in a ParameterPanel with an extra snap-angle
 * choice row, and wires up a Reset menu and the OK and Cancel buttons. The snap-angle row and the
 * divisions row (id 8) are kept in step by syncSnapFromGrid and syncGridFromSnap, while
 * onParameterChanged enables or disables the rows that depend on other settings. The grid colour
 * is chosen in a separate colour picker, whose result comes back through receiveResult with
 * request code 1.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.colourpicker.ColourPickerDialog;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.editors.ChoiceOption;
import com.pelretix.vectordraw.editors.ChoiceRow;
import com.pelretix.vectordraw.editors.ColourParameter;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ParameterPanel;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.GridSettings;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.VersionManager.FeatureLock;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;

public class GridDialog extends BaseDialogFragment
 {

    /**
     * Filled in by createDialog; the request code goes back unchanged along with the result.
     */
    private AppTag target = null;
    private int requestCode = 0;

    private GridSettings gridSettings = null;
    private ParameterPanel gridView = null;
    /**
     * Lock shared by the panel and the Reset menu; onResume refreshes its state from the version
     * manager.
     */
    private FeatureLock colorSource = null;


    /**
     * Index i matches snap choice i. Index 0 is blank and stands for a division count that has no
     * listed angle.
     */
    private final String[] angleLabels = new String[] { " ", "1°", "5°", "10°", "15°", "20°", "30°", "45°", "60°", "90°"};
    private ChoiceOption snapOption;
    private ChoiceRow snapView;



    public GridDialog() {
        super("DialogGrid");
    }

    // Selects the snap angle choice that matches the grid's rotation divisions
    private void syncSnapFromGrid() {
        if (gridView == null || snapOption == null || snapView == null)
            return;

        // Each angle is 360 divided by the count. For example, 24 divisions give 15°, which is
        // choice 4. A count such as 10 has no entry and selects the blank choice 0.
        int rotationSnap = gridSettings.getDivisions();

        if (rotationSnap == 360)
            snapOption.setInt2(1);
        else if (rotationSnap == 72)
            snapOption.setInt2(2);
        else if (rotationSnap == 36)
            snapOption.setInt2(3);
        else if (rotationSnap == 24)
            snapOption.setInt2(4);
        else if (rotationSnap == 18)
            snapOption.setInt2(5);
        else if (rotationSnap == 12)
            snapOption.setInt2(6);
        else if (rotationSnap == 8)
            snapOption.setInt2(7);
        else if (rotationSnap == 6)
            snapOption.setInt2(8);
        else if (rotationSnap == 4)
            snapOption.setInt2(9);
        else
            snapOption.setInt2(0);
        snapView.updateDisplay();
    }

    // Writes the rotation divisions for the chosen snap angle into row 8
    private void syncGridFromSnap() {
        if (gridView == null || snapOption == null || snapView == null)
            return;

        // Choice 6 (30°) writes 12, since 360 / 30 = 12. The blank choice 0 has no case and leaves
        // row 8 as it is.
        switch (snapOption.getInt2()) {
            case 1: gridView.setIntValue(8, 360); break;
            case 2: gridView.setIntValue(8, 72); break;
            case 3: gridView.setIntValue(8, 36); break;
            case 4: gridView.setIntValue(8, 24); break;
            case 5: gridView.setIntValue(8, 18); break;
            case 6: gridView.setIntValue(8, 12); break;
            case 7: gridView.setIntValue(8, 8); break;
            case 8: gridView.setIntValue(8, 6); break;
            case 9: gridView.setIntValue(8, 4); break;
        }
    }

    /**
     * Does nothing when the app is closing or no fragment manager is available. Null settings add
     * no Grid entry to the arguments.
     */
    public static void show(AppTag target, int requestCode, GridSettings settings) {

        if (App.isClosing())
            return;
        if (target != null) {
            androidx.fragment.app.FragmentManager fm = target.createFragment();
            if (fm != null) {
                GridDialog dlg = new GridDialog();
                Bundle args = new Bundle();

                target.putRequestCode("Request", requestCode, args);
                if (settings != null)
                    settings.save("Grid", args);
                dlg.setArguments(args);
                dlg.show(fm, "DialogGrid");
            }
        }
    }

    @Override
    public void receiveResult(int requestCode, Object result) {
        // Results that arrive before the dialog is built are ignored. Code 1 is the request that
        // onColourChanged passes to the colour picker, and row 1 is refreshed so the panel shows
        // the new colour.
        if (gridSettings != null && gridView != null) {

            if (requestCode == 1) {
                if (result instanceof ColourPickerDialog.ColourHolder) {
                    gridSettings.setGridColor(((ColourPickerDialog.ColourHolder)result).colour);
                    gridView.refreshRow(1);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (colorSource != null) {
            // Re-read on every resume, so the lock follows any change to the feature source made
            // while the dialog was hidden.
            colorSource.setLocked(App.getVersionManager().featureSource.isLocked());
        }
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // Saved state takes priority over the arguments, so edits survive recreation.
        if (savedInstanceState != null) {
            target = AppTag.fromBundle("Request", savedInstanceState);
            requestCode = AppTag.getRequestCode("Request", savedInstanceState);
            gridSettings = GridSettings.create("Grid", savedInstanceState);
        } else if (args != null) {
            target = AppTag.fromBundle("Request", args);
            requestCode = AppTag.getRequestCode("Request", args);
            gridSettings = GridSettings.create("Grid", args);
        }


        FragmentActivity activity = getActivity();

        ItemListLayout buttons = new ItemListLayout(activity, false);

        AppSettings settings = App.getSettings();
        boolean cancelFirst = settings == null ? false : settings.isOkCancelSwap();
        if (cancelFirst) {
            buttons.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
            buttons.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
        } else {
            buttons.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
            buttons.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
        }
        boolean finalCancelFirst = cancelFirst;

        buttons.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(ItemListLayout.Item item) {

                // With the swap on, index 0 is Cancel and 1 is OK; otherwise the reverse. Both
                // buttons close the dialog, but only OK applies the panel and delivers
                // gridSettings. Any other index returns false and leaves the dialog open.
                if (item.getIndex() == (finalCancelFirst ? 0 : 1)) {
                    // cancel
                } else if (item.getIndex() == (finalCancelFirst ? 1 : 0)) {

                    // The panel is applied before delivery, so the delivered object carries the
                    // values it holds.
                    if (gridView != null)
                        gridView.applyChanges();

                    if (target != null)
                        target.deliverResult(requestCode, gridSettings);
                    // Ok
                } else
                    return false;
                dismiss();
                return true;
            }
        });


        this.snapOption = new ChoiceOption(101, "Snap angle", 0, angleLabels);
        // This row's bind call is routed to syncGridFromSnap, so choosing an angle writes its
        // division count into row 8.
        this.snapView = new ChoiceRow(activity, snapOption) {
            @Override
            public void bindItem(Parameter parameter) {
                syncGridFromSnap();
            }
        };



        colorSource = new FeatureLock(App.getVersionManager().featureSource);
        this.gridView = new ParameterPanel(activity, colorSource, gridSettings, new int[] {2, 0, 10, 1, 3, 4, 5, 6, -1, 7, 9, 8}, false) {

            @Override
            public void onColourChanged(Parameter item) {
                if (item instanceof ColourParameter) {
                    // The dialog's own state is passed as the target, so the chosen colour comes
                    // back to receiveResult under request code 1.
                    ColourPickerDialog.show(GridDialog.this.getDialogState(), 1, item.getInt2());
                }
            }

            @Override
            public void onParameterChanged(Parameter item) {

                // A null item maps to -1, which runs all three blocks below; the call made after
                // construction relies on this to set the initial state.
                int itemId = item == null ? -1 : item.getId();
                if (itemId == -1 || itemId == 0 || itemId == 2) {

                    // Rows 10, 1, 3, 4, 5 and 6 are enabled only while the grid is shown or
                    // snapping to it is on.
                    boolean gridEnabled = gridSettings.isShowGrid() || gridSettings.isSnapToGrid();
                    setRowEnabled(10, gridEnabled);
                    setRowEnabled(1, gridEnabled);
                    setRowEnabled(3, gridEnabled);
                    setRowEnabled(4, gridEnabled);
                    setRowEnabled(5, gridEnabled);
                    setRowEnabled(6, gridEnabled);
                }

                if (itemId == -1 || itemId == 9 || itemId == 7) {
                    // Row 8 and the snap row are enabled only while divisions are shown or
                    // rotation snapping is on. The snap row is not one of the panel's parameter
                    // rows, so its look is set separately.
                    boolean divisionEnabled = gridSettings.isShowDivisions() || gridSettings.isRotationSnap();

                    setRowEnabled(8, divisionEnabled);
                    snapView.setColorScheme(divisionEnabled);
                }

                if (itemId == -1 || itemId == 8) {
                    // A change to row 8 moves the snap choice to the matching angle, or to the
                    // blank choice when the count has no angle.
                    syncSnapFromGrid();
                }
            }
        };
        this.gridView.addRowView(snapView);

        // Passing null applies the initial enabled states and snap choice for the loaded settings.
        gridView.onParameterChanged(null);

        int margin = (int) DisplayUtil.getPadding();
        gridView.setItemPadding(margin);
        syncSnapFromGrid();


        ScrollDialogBuilder builder = new ScrollDialogBuilder(activity);



        float len = Sizes.getHandleSize();
        float width = Sizes.getThickLineWidth();
        float bold = Sizes.getBoldLineWidth();
        float halfExtent = Sizes.getDefaultOpacity();
        PopupMenu menu = new PopupMenu(activity, colorSource);
        // Reset restores gridSettings and refreshes every row, so the panel shows the restored
        // values.
        menu.addIndicatorItem(new ActionItem(0, "Reset") {
            @Override
            public void perform() {
                gridSettings.reset();
                gridView.refreshAll();
            }
        }, new Indicator(len, width, bold) {
            @Override
            public void draw(ShapeDrawer sp) {
                float radius = getExtent();
                // Draws a square whose size is the indicator's extent scaled by halfExtent.
                sp.drawFrontSquare(radius * halfExtent);
            }
        });

        String title = "Grid Options"; Labels.plain(title);
        builder.addLabelWithMenu(title, menu);


        // The panel is given a width of 300 dp converted to pixels.
        builder.addViewWidth(gridView.getView(), DisplayUtil.dpToPixels(300f));
        builder.addDivider();
        builder.addFullWidth(buttons);
        return builder.createDialog(false);
    }


    @Override
    protected void onSaveDialogState(Bundle dialogState) {
        // Nothing is saved without a target. Otherwise the request code and settings are stored
        // under the keys that createDialog reads back.
        if (target != null) {
            target.putRequestCode("Request", requestCode, dialogState);
            if (gridSettings != null)
                gridSettings.save("Grid", dialogState);
        }
    }
}
