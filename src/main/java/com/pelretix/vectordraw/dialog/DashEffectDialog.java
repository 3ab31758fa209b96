/*
 * Lets the user edit a stroke's dash pattern as dash/space pairs and sends the result back to
 * whoever asked for it. show packs the request code, pattern, cap and stroke width into the
 * fragment arguments. createDialog restores them, from saved state first, and builds the controls
 * around one shared DashEffectBuilder. Each editor writes into that model and then calls
 * changeCallback, which repaints the preview. Adding, removing or resetting pairs also re-runs
 * refreshControls and rebuilds the pair list, and OK delivers the model as a dash effect to the
 * requester.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.VersionManager;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.stroke.DashEffectBuilder;
import com.pelretix.vectordraw.stroke.DashPattern;
import com.pelretix.vectordraw.stroke.DashPreviewView;
import com.pelretix.vectordraw.stroke.Stroke;
import com.pelretix.vectordraw.editors.BooleanParameter;
import com.pelretix.vectordraw.editors.EnumRow;
import com.pelretix.vectordraw.editors.IntEditor;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.Row;
import com.pelretix.vectordraw.editors.ToggleRow;
import com.pelretix.vectordraw.editors.UnitRow;
import com.pelretix.vectordraw.editors.ValueRow;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.util.ColorPalette;
import com.pelretix.vectordraw.view.AlertDialogBuilder;
import com.pelretix.vectordraw.view.ColumnLayout;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ItemAdapter;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;

public class DashEffectDialog extends BaseDialogFragment {
    /**
     * Together with requestCode, this identifies the receiver of the result; when it is null, OK
     * just dismisses without delivering anything.
     */
    private AppTag requestTarget = null;
    private int requestCode = 0;
    /**
     * Created only when the license is not available, and non-null then. It wraps the controls in
     * a locked layout and gates the settings menu, and onResume refreshes its lock.
     */
    private VersionManager.FeatureLock presetStore = null;

    /**
     * The single pattern state read and written by every control, the pair list, the preview and
     * the save/restore code.
     */
    private DashEffectBuilder dashModel = new DashEffectBuilder();
    /**
     * Stroke width in PDU units, taken from the arguments. It is passed to setLinked so auto scale
     * can relate units to the width, and to the preview.
     */
    private int strokeWidth = Stroke.defaultWidthPdu();

    private BooleanParameter autoScaleSwitch = null;
    private ToggleRow autoScaleView = null;

    private UnitRow unitsInput = null;
    private EnumRow unitsView = null;

    private ValueRow offsetInput = null;
    private IntEditor offsetView = null;

    /**
     * Not editable here. It is only shown in the preview, and it round-trips through the bundle as
     * the integer from Stroke.capToCode.
     */
    private Paint.Cap cap = Paint.Cap.BUTT;

    private DashPreviewView dashPreview = null;
    /**
     * Stays null until createDialog runs. The editors call it without a null check, which is safe
     * only because it is assigned before any editor is built.
     */
    private Row.Listener changeCallback = null;

    private DashPairList pairList = null;

    public DashEffectDialog() {
        super("DialogStrokeDashEffect");
    }

    /**
     * Returns without showing anything if the app is closing, the requester is null, or no
     * fragment manager is available. A null dashEffect just leaves the "DashEffect" key out of the
     * arguments.
     */
    public static void show(AppTag requester, int requestCode, DashPattern dashEffect, int strokeWidth, Paint.Cap cap) {
        if (App.isClosing())
            return;
        if (requester == null)
            return;
        FragmentManager fm = requester.createFragment();
        if (fm == null)
            return;

        DashEffectDialog fragment = new DashEffectDialog();

        Bundle args = new Bundle();
        requester.putRequestCode("Request", requestCode, args);
        if (dashEffect != null)
            dashEffect.saveToBundle("DashEffect", args);
        int capAsInt = Stroke.capToCode(cap);
        args.putInt("Cap", capAsInt);
        args.putInt("StrokeWidthPDU", strokeWidth);
        fragment.setArguments(args);
        fragment.show(fm, "DialogStrokeDashEffect");
    }

    /**
     * Acts only when shrinkIntervals reports a change. It then updates enable states, rebuilds the
     * pair rows (one per two segments) and repaints the preview. The null checks let it run before
     * createDialog has built the views.
     */
    public void decreaseDashStep() {
        if (dashModel.shrinkIntervals()) {
            refreshControls();
            if (pairList != null)
                pairList.notifyDataChanged();
            if (changeCallback != null)
                changeCallback.onValueChanged();
        }
    }

    /**
     * Mirrors decreaseDashStep, but grows the pattern by one interval step instead of shrinking
     * it.
     */
    public void increaseDashStep() {
        if (dashModel.growIntervals()) {
            refreshControls();
            if (pairList != null)
                pairList.notifyDataChanged();
            if (changeCallback != null)
                changeCallback.onValueChanged();
        }
    }

    // Units are only editable with segments present and auto scale off
    public void refreshControls() {
        // The same test gates the offset editor, so with zero segments both units and offset are
        // disabled.
        boolean hasSegments = dashModel.getSegmentCount() > 0;

        if (unitsView != null)
            unitsView.setEnabled(hasSegments && !dashModel.isLinked());

        if (offsetView != null)
            offsetView.setActive(hasSegments);
    }

    /**
     * Applies linking with the current stroke width, then shows the model's raw unit in the units
     * row, since linking can change it. On the first call from createDialog, unitsView is still
     * null, so only the model changes.
     */
    protected void setAutoScale(boolean autoScale) {
        dashModel.setLinked(autoScale, strokeWidth);

        if (unitsView != null) {
            unitsView.setValue(dashModel.getRawUnit());
        }
        refreshControls();
    }

    /**
     * Re-reads the license lock every time the fragment resumes, so the locked layout matches the
     * current license.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (presetStore != null)
            presetStore.setLocked(App.getVersionManager().license.isLocked());
    }

    @Override
    public Dialog createDialog(Bundle savedState) {
        Bundle data = getArguments();

        // Saved state takes priority over the arguments, so edits made before a recreation survive
        // it. Both bundles use the keys written by show and onSaveDialogState.
        if (savedState != null) {
            requestTarget = AppTag.fromBundle("Request", savedState);
            requestCode = AppTag.getRequestCode("Request", savedState);
            dashModel.restoreState("DashEffect", savedState);
            strokeWidth = savedState.getInt("StrokeWidthPDU", strokeWidth);
            // A missing "Cap" key reads as 0, which capFromCode then maps to a cap.
            int capAsInt = savedState.getInt("Cap");
            cap = Stroke.capFromCode(capAsInt);
        }
        else if (data != null) {
            requestTarget = AppTag.fromBundle("Request", data);
            requestCode = AppTag.getRequestCode("Request", data);
            dashModel.restoreState("DashEffect", data);
            strokeWidth = data.getInt("StrokeWidthPDU", strokeWidth);
            int capAsInt = data.getInt("Cap");
            cap = Stroke.capFromCode(capAsInt);
        }

        // Guarantees at least one interval, so the pair list and preview never start empty.
        // Re-running setAutoScale re-applies linking to the grown pattern with this stroke width.
        if (dashModel.getSegmentCount() == 0) {
            dashModel.growIntervals();
            setAutoScale(dashModel.isLinked());
        }

        if (!App.getVersionManager().license.isAvailable())
            presetStore = new VersionManager.FeatureLock(App.getVersionManager().license);

        FragmentActivity context = getActivity();

        AlertDialogBuilder builder = new AlertDialogBuilder(context, "OK", "Back");
        builder.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(ItemListLayout.Item clicked) {
                // OK delivers and then dismisses, and Back only dismisses. Any other item returns
                // false, so the click is left unhandled here.
                if (builder.isPositive(clicked))
                {
                    if (requestTarget != null)
                        requestTarget.deliverResult(requestCode, dashModel.toDashEffect());
                }
                else if (!builder.isNegative(clicked))
                    return false;
                dismiss();
                return true;
            }
        });

        changeCallback = new Row.Listener() {
            @Override
            public void onValueChanged() {
                // dashPreview is assigned further down, but before any editor exists that could
                // trigger this.
                dashPreview.setPattern(dashModel, strokeWidth);
            }
        };

        ColorPalette palette = new ColorPalette();
        // Each parameter takes the next palette colour in turn, so auto scale, units and offset
        // get distinct colours in this order.
        autoScaleSwitch = new BooleanParameter(palette.next(), "Auto scale", dashModel.isLinked());
        autoScaleView = new ToggleRow(context, autoScaleSwitch) {
            @Override
            public void bindItem(Parameter value) {
                // Applies the new link state and repaints. It then forces the units text back to
                // black, clearing any zero-unit warning that the units row may have left.
                setAutoScale(value.getBoolean2());
                changeCallback.onValueChanged();

                if (unitsView != null)
                    unitsView.setTextColor(Color.BLACK);
            }
        };

        unitsInput = new UnitRow(palette.next(), "Units", dashModel.getRawUnit(), 0f, 1000f);
        EnumRow unit = new EnumRow(context, unitsInput) {
            // Records whether the red warning is showing, so black is restored only once on
            // leaving zero rather than on every change.
            boolean atZero = false;

            @Override
            public void bindItem(Parameter value) {
                dashModel.setRawUnit(value.getInt2());

                // Tests the derived unit rather than the raw one. For example, setting the wheel
                // to 0 turns the text red; moving it to 5 turns it black again and clears atZero.
                if (dashModel.getUnit() == 0) {
                    atZero = true;
                    unitsView.setTextColor(Color.RED);
                }
                else if (atZero) {
                    unitsView.setTextColor(Color.BLACK);
                    atZero = false;
                }
                changeCallback.onValueChanged();
            }
        };

        unit.enableWheel(100);
        unitsView = unit;

        float handle = Sizes.getHandleSize();
        float thin = Sizes.getThickLineWidth();
        float thick = Sizes.getBoldLineWidth();
        float opacity = Sizes.getDefaultOpacity();

        // The preview gets the restored pattern and cap before any editor exists, so it is correct
        // on first display.
        dashPreview = new DashPreviewView(context, true);
        dashPreview.setPattern(dashModel, strokeWidth);
        dashPreview.setCap(cap);

        // Unlike units (0 to 1000), the offset accepts -1000 to 1000, so the phase can shift
        // either way.
        offsetInput = new ValueRow(palette.next(), "Offset", dashModel.getRawPhase(), -1000, 1000f);
        IntEditor offsetRow = new IntEditor(context, offsetInput) {
            @Override
            public void bindItem(Parameter value) {
                dashModel.setRawPhase(value.getInt2());
                changeCallback.onValueChanged();
            }
        };
        offsetRow.addDragControl(100);
        offsetView = offsetRow;

        // Sets the initial enable states now that the views exist; the earlier call through
        // setAutoScale at startup found them null.
        refreshControls();

        pairList = new DashPairList(context);

        PopupMenu settingsMenu = new PopupMenu(context, presetStore);
        settingsMenu.addIndicatorItem(new ActionItem(0, "Reset") {
            @Override
            public void perform() {
                // The order matters. After resetting the model, linking is re-applied with the
                // stroke width, the toggle is synced to the reset link state, the pair rows are
                // rebuilt, the units row is rebound from unitsInput, and only then is the preview
                // repainted.
                dashModel.reset();
                refreshControls();
                setAutoScale(dashModel.isLinked());
                autoScaleView.setChecked(dashModel.isLinked());
                if (pairList != null)
                    pairList.notifyDataChanged();
                unitsView.bindItem(unitsInput);

                changeCallback.onValueChanged();
            }
        }, new Indicator(handle, thin, thick) {
            @Override
            public void draw(ShapeDrawer drawer) {
                // The indicator's stroke style is its extent scaled by the default opacity.
                drawer.setStrokeStyle(getExtent() * opacity);
            }
        });

        ScrollDialogBuilder scrollDialog = new ScrollDialogBuilder(context);
        Labels.plain("Dash Pattern");
        scrollDialog.addLabelWithMenu("Dash Pattern", settingsMenu);

        ItemListLayout itemList = new ItemListLayout(context, false);
        itemList.addTextItem("Less");
        itemList.addTextItem("More");
        itemList.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(ItemListLayout.Item clicked) {
                // Item 0 is "Less" and every other index counts as "More". After adding, the
                // dialog scrolls to the bottom so the new pair row is visible.
                int index = clicked.getIndex();
                if (index == 0)
                    decreaseDashStep();
                else {
                    increaseDashStep();
                    scrollDialog.scrollToBottom();
                }
                return true;
            }
        });

        DialogBuilder leftSide = new DialogBuilder(context);
        leftSide.addFullWidth(autoScaleView.getView());
        leftSide.addFullWidth(unitsView.getView());
        leftSide.addFullWidth(offsetView.getView());
        leftSide.addDivider();
        leftSide.addFullWidth(pairList.getView());

        // The preview column is exactly one handle size wide.
        int previewWidth = (int)handle;

        ColumnLayout columns = new ColumnLayout(context, LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(previewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        columns.addView(dashPreview, params);
        columns.addDivider();

        int columnWidth = DisplayUtil.dpToPixels(250);
        // Keeps the preview plus the controls column within the screen. For example, with a 100px
        // preview, a 250dp column of 750px and an 800px screen, the column shrinks to 700px.
        if (previewWidth + columnWidth > App.getScreenWidth())
            columnWidth = App.getScreenWidth() - previewWidth;

        params = new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT;
        columns.addView(leftSide.getView(), params);

        int dialogWidth = columnWidth + previewWidth;

        // When locked, the controls and the Less/More row are wrapped together in the locked
        // layout. Otherwise they are added directly, and the OK/Back row is added in both cases.
        if (presetStore != null) {
            ColumnLayout vertical = VersionManager.createLockedLayout(context, presetStore, LinearLayout.VERTICAL);
            vertical.addView(columns);
            vertical.addDivider();
            vertical.addRow(itemList);

            scrollDialog.addViewWidth(vertical, dialogWidth);
        }
        else {
            scrollDialog.addViewWidth(columns, dialogWidth);
            scrollDialog.addDivider();
            scrollDialog.addFullWidth(itemList);
        }
        scrollDialog.addDivider();
        scrollDialog.addFullWidth(builder);

        return scrollDialog.createDialog(false);
    }

    @Override
    protected void onSaveDialogState(Bundle state) {
        // Saved under the same keys that createDialog restores, so the dialog comes back to the
        // same request and pattern after recreation.
        if (requestTarget != null)
            requestTarget.putRequestCode("Request", requestCode, state);

        // Writes the same four pieces of state that createDialog reads back.
        int capAsInt = Stroke.capToCode(cap);
        state.putInt("Cap", capAsInt);
        dashModel.saveToBundle("DashEffect", state);
        state.putInt("StrokeWidthPDU", strokeWidth);
    }

    // Segments are stored as dash/space pairs: even index is dash, odd index is space
    class DashPairList extends ItemAdapter {

        public DashPairList(Context context) {
            super(context);
        }

        @Override
        public View createView(Context context, int index) {
            return new DashPairRow(context, index);
        }

        @Override
        public int getCount() {
            // Uses integer division, so with an odd segment count the last segment gets no row.
            // For example, 5 segments give 2 rows.
            return dashModel.getSegmentCount() / 2;
        }

        @Override
        public boolean reuse(View view, Context context, int index) {
            // Only a DashPairRow can be rebound to a new index; returning false for any other view
            // makes the adapter build a fresh one.
            if (view instanceof DashPairRow) {
                DashPairRow row = (DashPairRow)view;
                row.bind(index);
                return true;
            }
            return false;
        }

        @Override
        public void onItemSelected(int index) {
        }

        @Override
        public void onRefresh() {
        }

        /**
         * Indexes a fixed static array by row number, so the row count must stay within that
         * array's length.
         */
        int getStepSize(int index) {
            return DashPreviewView.PRESET_COLORS[index];
        }

        /**
         * Pair i maps to segments 2i (dash) and 2i+1 (space); for example, pair 2 is segments 4
         * and 5.
         */
        int getSpaceValue( int index ) {
            return dashModel.getRawSegment(index * 2  + 1);
        }

        int getDashValue( int index ) {
            return dashModel.getRawSegment(index * 2 );
        }

        void setSpaceValue( int index, int val ) {
            dashModel.setRawSegment(index * 2  + 1, val);
        }

        void setDashValue( int index, int val ) {
            dashModel.setRawSegment(index * 2, val);
        }

        private class DashPairRow extends ColumnLayout {
            /**
             * Mutable because rows are reused for other pairs through bind. The listeners read
             * DashPairRow.this.index when they fire, so a reused row writes to its current pair.
             */
            private int index = 0;
            private IntEditor dashSlider = null;
            private IntEditor spaceSlider = null;

            public DashPairRow( Context context, int index ) {
                super(context, 1);

                this.index = index;

                int size = Sizes.getHandleSize();

                // control a dash segment
                IntEditor r = new IntEditor(context, new ValueRow(0, "dash", getDashValue(index), 0, 1000)) {
                    @Override
                    public void bindItem(Parameter value) {
                        outer().setDashValue(DashPairRow.this.index, value.getInt2());
                        changeCallback.onValueChanged();
                    }
                };
                r.addDragControl(100);
                r.setGravity(Gravity.RIGHT);
                // The slider length is a quarter of the handle size, and the step comes from
                // getStepSize for this row's index.
                r.addSlider(size / 4f, getStepSize(index));
                dashSlider = r;

                // control a space segment
                r = new IntEditor(context, new ValueRow(1, "space", getSpaceValue(index), 0, 1000)) {
                    @Override
                    public void bindItem(Parameter value) {
                        outer().setSpaceValue(DashPairRow.this.index, value.getInt2());
                        changeCallback.onValueChanged();
                    }
                };
                r.addDragControl(100);
                r.setGravity(Gravity.RIGHT);
                r.addSlider(size / 4f, getStepSize(index));
                spaceSlider = r;

                // Each child gets its own LayoutParams object so that both views align right
                // independently.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.RIGHT;
                addView(dashSlider.getView(), params);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.RIGHT;
                addView(spaceSlider.getView(), params);
            }

            public void bind(int index) {
                // Updates the index before reading values, so the sliders show the pair this
                // reused row now represents.
                this.index = index;

                int dash = getDashValue(index);
                int space = getSpaceValue(index);
                dashSlider.setValue(dash);
                spaceSlider.setValue(space);
            }

            // access to outer class from inner class
            final DashPairList outer() { return DashPairList.this; }
        }
    }
}
