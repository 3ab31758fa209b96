/*
 * Shows the stamp tool settings in a ParameterPanel bound to a Stamper and hands that Stamper back
 * through an AppTag callback when OK is pressed. The two show methods store the request, the
 * stamper state and selection data in the fragment arguments; createDialog reads them from
 * savedInstanceState or those arguments, and onSaveDialogState writes the same keys back. The
 * panel's onParameterChanged keeps dependent rows enabled or disabled and can copy the selection's
 * size and rotation into rows 0 to 2. Cancel dismisses without delivering anything.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ParameterPanel;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.menu.Stamper;
import com.pelretix.vectordraw.VersionManager.FeatureLock;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;

public class StamperDialog extends BaseDialogFragment {

    public StamperDialog()
    {
        super ( "DialogStamper" );
    }

    /**
     * Opens the dialog with no selection: "SelectionHas" is false and no selection sizes are
     * stored, so createDialog falls back to the stamper's own width, height and rotation index.
     */
    public static void showStamper(AppTag sender, int requestID, Stamper shape)
    {
        if (App.isClosing())
        {
            return;
        }

        if ( sender != null )
        {
            androidx.fragment.app.FragmentManager activity = sender.createFragment();
            if (activity != null) {

                StamperDialog dialog = new StamperDialog();

                //  Write values to bundle so we can restore them later.
                Bundle initState = new Bundle();

                sender.putRequestCode("Request", requestID, initState );

                if (shape != null)
                {
                    shape.saveState("Stamper", initState);
                }

                initState.putBoolean("SelectionHas", false);
                dialog.setArguments(initState);
                dialog.show(activity, "DialogStamper");
            }
        }
    }

    /**
     * Same as showStamper, but also stores the selection's width and height in PDU and its
     * rotation, and sets "SelectionHas" so the panel can copy them in.
     */
    public static void showStamperWithSelection(AppTag sender, int requestID, Stamper shape, int selWidth, int selHeight, int selAngle)
    {
        if (App.isClosing())
        {
            return;
        }

        if ( sender != null )
        {
            androidx.fragment.app.FragmentManager activity = sender.createFragment();
            if (activity != null) {

                StamperDialog dialog = new StamperDialog();

                //  Write values to bundle so we can restore them later.
                Bundle initState = new Bundle();

                sender.putRequestCode("Request", requestID, initState );

                if (shape != null)
                {
                    shape.saveState("Stamper", initState);
                }

                initState.putInt("SelectionWidthPDU", selWidth);
                initState.putInt("SelectionHeightPDU", selHeight);
                initState.putInt("SelectionRotationPDR", selAngle);
                initState.putBoolean("SelectionHas", true);
                dialog.setArguments(initState);
                dialog.show(activity, "DialogStamper");
            }
        }
    }



    /**
     * Writes the same keys the show methods write, so createDialog can restore them after recreation.
     */
    @Override
    protected void onSaveDialogState(Bundle state)
    {
        // Nothing is written until createDialog has restored a callback.
        if ( callback != null )
        {
            //  Write values to bundle so we can restore them later.
            callback.putRequestCode("Request",requestCode, state );

            if ( stamper != null )
            {
                stamper.saveState("Stamper", state);
            }

            state.putInt("SelectionWidthPDU", selectionWidth);
            state.putInt("SelectionHeightPDU", selectionHeight);

            state.putInt("SelectionWidthPDU", selectionWidth);
            state.putInt("SelectionHeightPDU", selectionHeight);
            // The selection values are always written, so a restored dialog reads them back
            // instead of falling back to the stamper's defaults again.
            state.putInt("SelectionRotationPDR", selectionRotation);
            state.putBoolean("SelectionHas", hasSelection);

        }
    }

    /**
     * Rebuilt in createDialog; OK delivers to it only when it is not null.
     */
    private AppTag callback = null;
    private int requestCode = 0;
    /**
     * Restored in createDialog; the panel is built on it, the change handler and Reset act on it
     * directly, and OK delivers this same object.
     */
    private Stamper stamper = null;
    private ParameterPanel stampPicker = null;
    /**
     * Created in createDialog from the version manager state; onResume re-reads the lock each time
     * the dialog resumes.
     */
    private FeatureLock styleSource = null;


    /**
     * True only when opened through showStamperWithSelection; it gates copying the selection
     * values when parameter 15 is switched on.
     */
    private boolean hasSelection = false;
    private int selectionWidth = 0;
    private int selectionHeight = 0;
    private int selectionRotation = 0;

    /**
     * Results sent to this dialog are ignored.
     */
    @Override
    public void receiveResult(int requestID, Object result)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // styleSource stays null until createDialog has run, so the lock is refreshed only once it
        // exists.
        if ( styleSource != null )
        {
            styleSource.setLocked(App.getVersionManager().state.isLocked());
        }
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {

        Bundle initState = savedInstanceState;
        if ( initState == null )
        {
            initState = getArguments();
        }

        if ( initState != null )
        {
            callback = AppTag.fromBundle("Request", initState);
            requestCode = AppTag.getRequestCode("Request", initState);

            // Stamper.fromBundle runs inside the default argument, so the stamper is restored on
            // every pass through this block. Its width, height and rotation index are the defaults
            // when no selection keys are stored, as after showStamper.
            selectionWidth = initState.getInt("SelectionWidthPDU", (stamper = Stamper.fromBundle("Stamper", initState)).getWidthPx());
            selectionHeight = initState.getInt("SelectionHeightPDU", stamper.getHeightPx());
            selectionRotation = initState.getInt("SelectionRotationPDR", stamper.getRotationIndex());
            hasSelection = initState.getBoolean("SelectionHas", false);
        }

        androidx.fragment.app.FragmentActivity activity = getActivity();


        // Buttons.
        ItemListLayout buttonList = new ItemListLayout( activity,false );
        {
            // Button order follows the OK/Cancel swap setting, with OK first when no settings
            // object is available.
            boolean cancelFirst = false;
            AppSettings appSettings = App.getSettings();
            if ( appSettings != null )
            {
                cancelFirst = appSettings.isOkCancelSwap();
            }
            if ( cancelFirst )
            {
                buttonList.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
                buttonList.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
            }
            else
            {
                buttonList.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
                buttonList.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
            }

            final boolean cancelFirstCopy = cancelFirst;

            ItemListLayout.OnItemActionListener stampListener = new ItemListLayout.OnItemActionListener() {
                @Override
                public boolean onItemClick(ItemListLayout.Item item)
                {
                    boolean isHandled = false;

                    // OK is index 0 normally and 1 when swapped; Cancel takes the other index.
                    if ( item.getIndex() == (cancelFirstCopy?1:0) )  //OK button
                    {
                        isHandled = true;
                        if ( stampPicker != null )
                        {
                            // applyChanges runs on the panel before the stamper is handed to the
                            // callback.
                            stampPicker.applyChanges();
                        }
                        if ( callback != null ) {
                            callback.deliverResult(requestCode, stamper );
                        }
                        dismiss();
                    }
                    else if ( item.getIndex() == (cancelFirstCopy?0:1) )  //Cancel button
                    {
                        // Cancel delivers no result.
                        isHandled = true;
                        dismiss();
                    }
                    return isHandled;
                }
            };

            buttonList.setListener(stampListener);
        }

        styleSource = new FeatureLock(App.getVersionManager().state);

        int [ ]parameterTypes = new int[]{14, 0, 1, 2, 15, -1, 9, 3, 4, 5, 6, 7, 8, -1, 10, 11, 12, 13};

        stampPicker = new ParameterPanel( activity, styleSource, stamper, parameterTypes, false )
        {

            @Override
            public void onParameterChanged(Parameter param) {
                // A null parameter gives code -1, which runs both enable-state blocks that test
                // for -1; the block for code 15 does not run.
                int code = param == null ? -1 : param.getId();

                if (code == 6 || code == 3 || code == 9 || code == -1)
                {
                    // With the aspect ratio locked, width and height randomisation may not both
                    // stay on. If parameter 6 changed, width randomisation is cleared and row 3
                    // redrawn; any other code reaching here clears height randomisation and
                    // redraws row 6.
                    if (stamper.isLockAspectRatio() && stamper.isRandomiseWidth() && stamper.isRandomiseHeight()) {
                        if (code == 6) {
                            stamper.setRandomiseWidth(false);
                            refreshRow(3);
                        } else {
                            stamper.setRandomiseHeight(false);
                            refreshRow(6);
                        }
                    }

                    boolean hRandomized = stamper.isRandomiseWidth();
                    boolean vRandomized = stamper.isRandomiseHeight();

                    // Rows 4 and 5 follow width randomisation, rows 7 and 8 follow height
                    // randomisation.
                    setRowEnabled(4, hRandomized);
                    setRowEnabled(5, hRandomized);

                    setRowEnabled(7, vRandomized);
                    setRowEnabled(8, vRandomized);

                }

                if ( code == 15 )
                {
                    // Values are copied only when parameter 15 is switched on and a selection was
                    // passed in: rows 0, 1 and 2 take its width, height and rotation.
                    if ( hasSelection && param.getBoolean2() )
                    {
                        setIntValue( 0, selectionWidth );
                        setIntValue( 1, selectionHeight );
                        setIntValue( 2, selectionRotation );
                    }
                }
                if ( code == 10 || code == 11 || code == -1 )
                {
                    // Row 11 follows randomiseRotation; rows 12 and 13 follow limitRandomRange.
                    setRowEnabled(11, stamper.randomiseRotation );
                    setRowEnabled(12, stamper.limitRandomRange );
                    setRowEnabled(13, stamper.limitRandomRange );
                }
            }
        };

        // Called once with null so the enabled rows match the stamper before the dialog is shown.
        stampPicker.onParameterChanged(null);

        int parameterPadding = (int) DisplayUtil.getPadding();
        stampPicker.setItemPadding(parameterPadding);


        ScrollDialogBuilder builder = new ScrollDialogBuilder(activity);

        float handleSize = Sizes.getHandleSize();
        float lineWidth = Sizes.getThickLineWidth();
        final float boldLineWidth = Sizes.getBoldLineWidth();
        final float defaultOpacity = Sizes.getDefaultOpacity();

        PopupMenu infoMenu = new PopupMenu(activity, styleSource);
        ActionItem resetAction = new ActionItem(0, "Reset")
        {
            @Override
            public void perform()
            {
                stamper.reset();
                // After reset the panel redraws every row from the stamper.
                stampPicker.refreshAll();
            }
        };
        infoMenu.addIndicatorItem(resetAction, new Indicator(handleSize, lineWidth,boldLineWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                // Passes getExtent() scaled by the default opacity to setStrokeStyle.
                drawer.setStrokeStyle(getExtent() * defaultOpacity);
            }
        });

        builder.addLabelWithMenu( Labels.plain("Stamp Tool"), infoMenu);

        // The panel is laid out 300 dp wide, converted to pixels.
        builder.addViewWidth(stampPicker.getView(), DisplayUtil.dpToPixels( 300.0f ) );
        builder.addDivider();
        builder.addFullWidth(buttonList);



        return builder.createDialog(false);
    }
}
