package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.drawing.ExportOptions;
import com.pelretix.vectordraw.drawing.ResolutionPreset;
import com.pelretix.vectordraw.editors.BooleanParameter;
import com.pelretix.vectordraw.editors.ChoiceOption;
import com.pelretix.vectordraw.editors.ChoiceRow;
import com.pelretix.vectordraw.editors.ControlRow;
import com.pelretix.vectordraw.editors.IntOption;
import com.pelretix.vectordraw.editors.IntRow;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.PixelsPerSetting;
import com.pelretix.vectordraw.editors.ToggleRow;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.units.LengthUtil;
import com.pelretix.vectordraw.view.ColumnLayout;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;
import com.pelretix.vectordraw.view.TextLabel;

/**
 * Dialog for sharing the drawing as an image. It edits a restored ExportOptions and reports the
 * user's choice to the requesting AppTag as a ShareAction.
 */
public class ShareImageDialog extends BaseDialogFragment {
    private TextLabel imageSizeLabel;

    private TextLabel previewLabel;

    /**
     * Set when v1 finds no settings. T then calls m1 once the fragment is ready, because it cannot
     * be dismissed while the dialog is still being built.
     */
    private boolean showPending = false;

    /**
     * Result sent back to the requester. Action codes as used below: 0 cancel, 1 save (only when
     * storage is writable), 2 preview.
     */
    public static class ShareAction
    {
        public final int action;
        public final ExportOptions settings;

        /**
         * With null settings the action is forced to 0, so a receiver never gets a non-zero action
         * without options attached.
         */
        ShareAction(ExportOptions settings, int action) {
            if ( settings == null )
            {
                this.action = 0;
                this.settings = null;
            }
            else
            {
                this.action = action;
                this.settings = settings;
            }
        }

        /**
         * Empty result, equivalent to a cancel with no settings.
         */
        public ShareAction ()
        {
            this.action = 0;
            this.settings = null;
        }
    }

    public ShareImageDialog()
    {
        super ( "DialogShareImage");
    }

    /**
     * Size arguments are stored in PDU and converted with LengthUtil when the dialog is built. If
     * dialogs are suppressed or there is no sender or fragment manager, nothing is shown and no
     * result is ever sent.
     */
    public static void showShareImage(AppActivity.ActivityRequest sender, int requestID, ExportOptions settings, int widthPDU, int heightPDU) {
        if (App.isBusy())
        {
            return;
        }

        if ( sender != null )
        {
            androidx.fragment.app.i activity = sender.getFragmentManager();
            if (activity != null)
            {
                ShareImageDialog dialog = new ShareImageDialog();

                Bundle arguments = new Bundle();
                arguments.putInt("widthPDU", widthPDU);
                arguments.putInt("heightPDU", heightPDU);
                // When settings are null, nothing is saved under "settings", so v1 restores null
                // and the dialog closes itself without a result.
                if (settings != null)
                {
                    settings.save("settings", arguments);
                }

                sender.saveRequest ("Request",requestID, arguments );

                //  Write values to bundle so we can restore them later.
                dialog.f1(arguments);
                dialog.s1(activity, "DialogShareImage");
            }
        }
    }

    /**
     * Writes the same keys that showShareImage writes, so v1 can rebuild from savedInstanceState.
     * Nothing is written before a callback has been restored.
     */
    @Override
    protected void onRestoreDialogState(Bundle state)
    {
        if ( callback != null ) {
            //  Write values to bundle so we can restore them later.
            callback.saveRequest("Request",requestCode, state );
            if ( settings != null )
            {
                settings.save("settings", state);
            }

            state.putInt("widthPDU", widthPDU);
            state.putInt("heightPDU", heightPDU);
        }
    }

    private AppTag callback = null;
    private int requestCode = 0;

    private int widthPDU = 0;
    private int heightPDU = 0;
    private float widthUnits = 0f;
    private float heightUnits = 0f;
    private ExportOptions settings = null;
    private ChoiceRow dpiPicker = null;
    private ControlRow percentSlider = null;

    /**
     * Called after either the density editor or the preset editor changes. Both rows are refreshed
     * because changing one can change the other's shown value.
     */
    public void refreshSizeLabels( )
    {
        if ( settings == null )
        {
            return;
        }

        if ( dpiPicker != null )
        {
            dpiPicker.refresh();
        }

        if ( percentSlider != null )
        {
            percentSlider.refresh();
        }
        if (imageSizeLabel!=null)
        {
            imageSizeLabel.setText("Image size " + settings.getPixelSize(widthUnits) + " x " + settings.getPixelSize(heightUnits));
        }
    }

    /**
     * A dismissal requested during v1 is carried out here, once the fragment has been created.
     */
    @Override
    public void T(Bundle state)
    {
        super.T(state);

        if ( showPending )
        {
            m1();
        }
    }


    /**
     * Prefers the saved instance state over the original arguments, so edits made before
     * recreation survive.
     */
    @Override
    public Dialog v1(Bundle savedInstanceState)
    {
        Bundle initState = savedInstanceState;
        if ( initState == null )
        {
            initState = o();
        }

        if ( initState != null )
        {
            callback = AppTag.restore("Request", initState);
            requestCode = AppTag.restoreRequestCode("Request", initState);
            widthPDU = initState.getInt("widthPDU");
            heightPDU = initState.getInt("heightPDU");
            settings = ExportOptions.restore("settings", initState);
        }


        // These are the unit values used for the pixel-size label. previewLabel shows the raw PDU
        // values formatted instead.
        widthUnits = LengthUtil.toUnits(widthPDU);
        heightUnits = LengthUtil.toUnits(heightPDU);

        androidx.fragment.app.d activity = i();
        Dialog result = null;

        // With no settings there is nothing to edit. A blank Dialog is returned and dismissed
        // later in T.
        if ( settings == null )
        {
            showPending = true;
            result = new Dialog(activity);
        }
        else
        {
            {

                // Preview options.
                ItemListLayout previewList = new ItemListLayout ( activity,false );
                {
                    previewList.addItem (
                            Labels.translate("Preview") );

                    ItemListLayout.OnItemActionListener previewListener = new ItemListLayout.OnItemActionListener() {
                        @Override
                        public boolean onItemAction(ItemListLayout.Item item)
                        {
                            boolean isHandled = false;

                            // Commits any pending slider value first, so the settings sent reflect
                            // what is on screen.
                            if ( percentSlider!= null )
                            {
                                percentSlider.commit();
                            }

                            if (item.getIndex() == 0)
                            {
                                isHandled = true;
                                if ( callback != null ) {
                                    callback.sendResult(requestCode, new ShareImageDialog.ShareAction(settings, 2));
                                }
                            }

                            return isHandled;
                        }
                    };
                    previewList.setListener(previewListener);
                }

                // Save Options.
                ItemListLayout saveList = new ItemListLayout ( activity,false );
                {
                    boolean cancelFirst = false;
                    AppSettings appSettings = App.getSettings();
                    if ( appSettings != null )
                    {
                        cancelFirst = appSettings.isCancelFirst();
                    }

                    if ( cancelFirst )
                    {
                        saveList.addItem(Labels.word(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
                        saveList.addItem(Labels.word(Labels.Word.Ok, Labels.Capitalisation.Capital));
                    }
                    else
                    {
                        saveList.addItem(Labels.word(Labels.Word.Ok, Labels.Capitalisation.Capital));
                        saveList.addItem(Labels.word(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
                    }

                    final boolean cancelFirstCopy = cancelFirst;


                    {
                        ItemListLayout.OnItemActionListener saveListener = new ItemListLayout.OnItemActionListener() {
                            @Override
                            public boolean onItemAction(ItemListLayout.Item item) {
                                boolean isHandled = false;

                                if ( percentSlider!= null )
                                {
                                    percentSlider.commit();
                                }

                                // Button order follows the cancel-first setting. With cancel
                                // first, Cancel is index 0 and OK is index 1; otherwise OK is 0
                                // and Cancel is 1.
                                if (item.getIndex() == (1-(cancelFirstCopy?1:0) ))  //Cancel
                                {
                                    isHandled = true;
                                    if ( callback != null ) {
                                        callback.sendResult(requestCode, new ShareAction(settings, 0));
                                    }
                                    m1();
                                }
                                else if (item.getIndex() == (cancelFirstCopy?1:0)) //OK
                                {
                                    isHandled = true;

                                    // If storage cannot be written, OK is consumed but the dialog
                                    // stays open and no result is sent.
                                    if ( AppStorage.canWrite() )
                                    {
                                        if ( callback != null ) {
                                            callback.sendResult(requestCode, new ShareAction(settings, 1));
                                        }
                                        m1();
                                    }
                                }
                                return isHandled;
                            }
                        };

                        saveList.setListener(saveListener);
                    }
                }

                {
                    // Image size editors.
                    ChoiceOption dpiOption = settings.resolution.createOption(0, "");
                    // Density and the resolution preset are two views of settings.pixelsPerUnit.
                    // Each row's onChanged writes settings and then pushes the value into the
                    // other editor.
                    final PixelsPerSetting density = new PixelsPerSetting(1, "Density", settings.pixelsPerUnit);

                    {
                        ChoiceRow dpiRow = new ChoiceRow(activity, dpiOption)
                        {
                            @Override
                            public void onChanged(Parameter param)
                            {
                                // The preset sets pixelsPerUnit. The slider is then resynced from
                                // it.
                                settings.setResolution(ResolutionPreset.fromIndex(dpiOption.intValue()));

                                density.setDensity(settings.pixelsPerUnit);

                                refreshSizeLabels();
                            }
                        };
                        dpiRow.setStyle(1);

                        dpiPicker = dpiRow;
                    }

                    {
                        ControlRow percentRow = new ControlRow(activity, density)
                        {
                            @Override
                            public void onChanged(Parameter param)
                            {
                                settings.setPixelsPerUnit(density.getDensity());
                                // A free density value may map to a different preset index, so the
                                // picker follows settings.resolution.index.
                                dpiOption.setIntValue(settings.resolution.index);

                                refreshSizeLabels();
                            }
                        };
                        // The slider moves in steps of 5, up to 100.
                        percentRow.setStep(5);
                        percentRow.setMaximum(100); // Limit to 100 percent

                        percentSlider = percentRow;
                    }
                }

                {
                    final IntOption quality = new IntOption(2, "Image quality", settings.quality, 0, 100, false);

                    final IntRow qualityRow = new IntRow(activity, quality)
                    {
                        @Override
                        public void onChanged(Parameter param)
                        {
                            settings.quality = quality.intValue();
                        }
                    };
                    qualityRow.setStep(5);
                    qualityRow.setMaximum(100);
                    // Quality only applies to JPEG, so it is disabled while PNG is selected.
                    qualityRow.setEnabled(!settings.png);

                    final BooleanParameter allLayers = new BooleanParameter(3, "All Layers", settings.allLayers);

                    final ToggleRow allLayersRow = new ToggleRow(activity, allLayers)
                    {
                        @Override
                        public void onChanged(Parameter param)
                        {
                            settings.allLayers = allLayers.booleanValue();
                        }
                    };
                    allLayersRow.setStyle(1);


                    // Index 0 is JPEG and index 1 is PNG. settings.png is true only for index 1.
                    final ChoiceOption formatOption = new ChoiceOption(4, "File format", settings.png ? 1 : 0, new String[]{"JPEG", "PNG"});

                    final ChoiceRow formatRow = new ChoiceRow(activity, formatOption)
                    {
                        @Override
                        public void onChanged(Parameter param)
                        {
                            settings.png = formatOption.intValue() == 1;

                            // Force to maximum quality for PNG
                            if (settings.png) {
                                quality.setIntValue(100);
                                qualityRow.refresh();
                            }

                            qualityRow.setEnabled(!settings.png);
                        }
                    };
                    formatRow.setStyle(1);


                    previewLabel = new TextLabel(activity);
                    previewLabel.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
                    previewLabel.getTextView().setPadding(0, 0, 0, 15);

                    String previewString = LengthUtil.format(widthPDU) + " x " + LengthUtil.format(heightPDU);
                    previewLabel.setText(previewString);


                    imageSizeLabel = new TextLabel(activity);
                    imageSizeLabel.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
                    imageSizeLabel.getTextView().setPadding(0, 0, 0, 15);

                    ColumnLayout dialogColumn = new ColumnLayout ( activity, 1 );
                    final ScrollDialogBuilder builder = new ScrollDialogBuilder(activity);


                    dialogColumn.add(previewLabel.getView());
                    dialogColumn.add(dpiPicker.getView());
                    dialogColumn.add(percentSlider.getView());
                    dialogColumn.add(imageSizeLabel.getView());
                    dialogColumn.add(formatRow.getView());
                    dialogColumn.add(qualityRow.getView());
                    dialogColumn.add(allLayersRow.getView());

                    // Sets the initial size text. The same text is built in refreshSizeLabels.
                    if ( imageSizeLabel != null )
                    {
                        imageSizeLabel.setText("Image size " + settings.getPixelSize(widthUnits) + " x " + settings.getPixelSize(heightUnits));
                    }

                    builder.setTitle( Labels.translate("Share Image"));
                    builder.setContent(dialogColumn, DisplayUtil.dpToPixels(300.0f ));


                    builder.addDivider();
                    builder.addButtons(previewList);
                    builder.addDivider();
                    builder.addButtons(saveList);

                    result = builder.create(false);
                }
            }
        }
        return result;
    }
}
