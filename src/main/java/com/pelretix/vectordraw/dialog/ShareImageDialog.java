/*
 * Shows a share-image dialog whose editors change an ExportOptions object and report the user's
 * choice back through an AppTag callback as a ShareAction. showShareImage packs the request, the
 * drawing size in PDU and the options into the fragment arguments. createDialog reads them back
 * from savedInstanceState or those arguments, and onSaveDialogState writes the same keys so a
 * recreated fragment rebuilds the same state. The resolution preset picker and the density slider
 * both edit settings.scale and resync each other, with refreshSizeLabels redrawing both and the
 * pixel size text. Preview delivers action 2 and stays open, Cancel delivers 0 and dismisses, and
 * OK delivers 1 and dismisses only when storage permission is held.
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

public class ShareImageDialog extends BaseDialogFragment {
    /**
     * Shows the output size in pixels, taken from settings.scaledSize of the millimetre width and
     * height, and rewritten by refreshSizeLabels after each scale change.
     */
    private TextLabel imageSizeLabel;

    /**
     * Shows the drawing's own size formatted from PDU; it is set once when the dialog is built and
     * does not follow the scale editors.
     */
    private TextLabel previewLabel;

    /**
     * Set when createDialog finds no settings. onCreate then calls dismiss once the fragment is ready, because it cannot
     * be dismissed while the dialog is still being built.
     */
    private boolean showPending = false;

    /**
     * Result handed to callback.deliverResult: action 0 comes from Cancel, 1 from OK and 2 from
     * Preview, together with the settings the dialog edited.
     */
    public static class ShareAction
    {
        public final int action;
        public final ExportOptions settings;

        /**
         * A null settings forces action 0, so a result with no options never carries the OK or
         * Preview action; for example ShareAction(null, 2) ends up with action 0 and null
         * settings.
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
         * Empty result with action 0 and no settings.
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
     * Does nothing while the app is closing, when sender is null or when it yields no
     * FragmentManager. widthPDU and heightPDU are the drawing size that createDialog later
     * converts to millimetres for the pixel size text.
     */
    public static void showShareImage(AppActivity.ActivityRequest sender, int requestID, ExportOptions settings, int widthPDU, int heightPDU) {
        if (App.isClosing())
        {
            return;
        }

        if ( sender != null )
        {
            androidx.fragment.app.FragmentManager activity = sender.createFragment();
            if (activity != null)
            {
                ShareImageDialog dialog = new ShareImageDialog();

                Bundle arguments = new Bundle();
                arguments.putInt("widthPDU", widthPDU);
                arguments.putInt("heightPDU", heightPDU);
                // When settings are null, nothing is saved under "settings", so createDialog restores null
                // and the dialog closes itself without a result.
                if (settings != null)
                {
                    settings.writeToBundle("settings", arguments);
                }

                // Stores the request under "Request" so createDialog can rebuild the callback and
                // requestCode with AppTag.fromBundle and AppTag.getRequestCode.
                sender.putRequestCode ("Request",requestID, arguments );

                //  Write values to bundle so we can restore them later.
                dialog.setArguments(arguments);
                // The tag matches the one passed to the base constructor.
                dialog.show(activity, "DialogShareImage");
            }
        }
    }

    /**
     * Writes the same keys that showShareImage writes, so createDialog can rebuild from savedInstanceState.
     * Nothing is written before a callback has been restored.
     */
    @Override
    protected void onSaveDialogState(Bundle state)
    {
        if ( callback != null ) {
            //  Write values to bundle so we can restore them later.
            callback.putRequestCode("Request",requestCode, state );
            // Settings are left out when null, as in showShareImage, so a restore again finds no
            // settings and the dialog takes its blank path.
            if ( settings != null )
            {
                settings.writeToBundle("settings", state);
            }

            state.putInt("widthPDU", widthPDU);
            state.putInt("heightPDU", heightPDU);
        }
    }

    /**
     * Rebuilt from the bundle in createDialog; every result delivery checks it for null first.
     */
    private AppTag callback = null;
    private int requestCode = 0;

    /**
     * Drawing size in PDU as passed to showShareImage, kept so onSaveDialogState can write it back
     * and the preview label can format it.
     */
    private int widthPDU = 0;
    private int heightPDU = 0;
    /**
     * Drawing size converted to millimetres in createDialog; these are the inputs to
     * settings.scaledSize wherever the pixel size text is built.
     */
    private float widthUnits = 0f;
    private float heightUnits = 0f;
    /**
     * The options every editor writes into and every ShareAction carries; null means there is
     * nothing to edit and the dialog closes itself.
     */
    private ExportOptions settings = null;
    /**
     * Resolution preset picker, kept in a field so refreshSizeLabels can redraw it after the
     * slider changes the scale.
     */
    private ChoiceRow dpiPicker = null;
    /**
     * Density slider; both list listeners call its onChange on every click before looking at the
     * item.
     */
    private ControlRow percentSlider = null;

    /**
     * Redraws both scale editors and the pixel size text from the current settings. Both scale
     * editors call it from bindItem after writing settings, so whichever editor changed, the other
     * shows the new value. Returns at once while settings is null and skips any editor or label
     * not yet built.
     */
    public void refreshSizeLabels( )
    {
        if ( settings == null )
        {
            return;
        }

        if ( dpiPicker != null )
        {
            dpiPicker.updateDisplay();
        }

        if ( percentSlider != null )
        {
            percentSlider.updateDisplay();
        }
        if (imageSizeLabel!=null)
        {
            imageSizeLabel.setText("Image size " + settings.scaledSize(widthUnits) + " x " + settings.scaledSize(heightUnits));
        }
    }

    /**
     * A dismissal requested during createDialog is carried out here, once the fragment has been created.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        if ( showPending )
        {
            dismiss();
        }
    }


    @Override
    public Dialog createDialog(Bundle savedInstanceState)
    {
        // Saved state wins over the arguments, so after recreation the dialog uses what
        // onSaveDialogState wrote rather than the values showShareImage first passed.
        Bundle initState = savedInstanceState;
        if ( initState == null )
        {
            initState = getArguments();
        }

        if ( initState != null )
        {
            callback = AppTag.fromBundle("Request", initState);
            requestCode = AppTag.getRequestCode("Request", initState);
            widthPDU = initState.getInt("widthPDU");
            heightPDU = initState.getInt("heightPDU");
            // Settings are rebuilt only when the "settings.lossless" key is present; a bundle
            // without it leaves settings null and leads to the blank-dialog path below.
            settings = initState.containsKey("settings.lossless") ? ExportOptions.fromBundle("settings", initState) : null;
        }


        // Converted once here; both places that build the pixel size text reuse these two values.
        widthUnits = LengthUtil.toMillimetres(widthPDU);
        heightUnits = LengthUtil.toMillimetres(heightPDU);

        androidx.fragment.app.FragmentActivity activity = getActivity();
        Dialog result = null;

        // With no settings there is nothing to edit. A blank Dialog is returned and dismissed
        // later in onCreate.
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
                    previewList.addTextItem (
                            Labels.plain("Preview") );

                    ItemListLayout.OnItemActionListener previewListener = new ItemListLayout.OnItemActionListener() {
                        @Override
                        public boolean onItemClick(ItemListLayout.Item item)
                        {
                            boolean isHandled = false;

                            // The slider's onChange runs on every click in this list, before the
                            // index is checked.
                            if ( percentSlider!= null )
                            {
                                percentSlider.onChange();
                            }

                            // Preview is the only item here. It delivers action 2 but does not
                            // dismiss, so the user can keep adjusting the options and preview
                            // again.
                            if (item.getIndex() == 0)
                            {
                                isHandled = true;
                                if ( callback != null ) {
                                    callback.deliverResult(requestCode, new ShareImageDialog.ShareAction(settings, 2));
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
                    // The order of the two buttons follows the app's OK/Cancel swap setting, with
                    // OK first when no settings object is available.
                    boolean cancelFirst = false;
                    AppSettings appSettings = App.getSettings();
                    if ( appSettings != null )
                    {
                        cancelFirst = appSettings.isOkCancelSwap();
                    }

                    if ( cancelFirst )
                    {
                        saveList.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
                        saveList.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
                    }
                    else
                    {
                        saveList.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
                        saveList.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
                    }

                    // Effectively final copy so the listener below can read the chosen order.
                    final boolean cancelFirstCopy = cancelFirst;


                    {
                        ItemListLayout.OnItemActionListener saveListener = new ItemListLayout.OnItemActionListener() {
                            @Override
                            public boolean onItemClick(ItemListLayout.Item item) {
                                boolean isHandled = false;

                                if ( percentSlider!= null )
                                {
                                    percentSlider.onChange();
                                }

                                // Cancel sits at index 1 minus the swap flag: with OK first Cancel
                                // is 1 and OK is 0, and when swapped Cancel is 0 and OK is 1,
                                // matching the order the items were added.
                                if (item.getIndex() == (1-(cancelFirstCopy?1:0) ))  //Cancel
                                {
                                    isHandled = true;
                                    if ( callback != null ) {
                                        // Cancel still delivers a result, action 0, before
                                        // dismissing.
                                        callback.deliverResult(requestCode, new ShareAction(settings, 0));
                                    }
                                    dismiss();
                                }
                                else if (item.getIndex() == (cancelFirstCopy?1:0)) //OK
                                {
                                    isHandled = true;

                                    // Without storage permission the click counts as handled, but
                                    // nothing is delivered and the dialog stays open.
                                    if ( AppStorage.hasStoragePermission() )
                                    {
                                        if ( callback != null ) {
                                            callback.deliverResult(requestCode, new ShareAction(settings, 1));
                                        }
                                        dismiss();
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
                    ChoiceOption dpiOption = settings.preset.toOption(0, "");
                    // Density and the resolution preset are two views of settings.scale.
                    // Each row's bindItem writes settings and then pushes the value into the
                    // other editor.
                    final PixelsPerSetting density = new PixelsPerSetting(1, "Density", settings.scale);

                    {
                        ChoiceRow dpiRow = new ChoiceRow(activity, dpiOption)
                        {
                            @Override
                            public void bindItem(Parameter param)
                            {
                                // The preset sets the scale. The slider is then resynced from
                                // it.
                                settings.setPreset(ResolutionPreset.fromLevel(dpiOption.getInt2()));

                                // Pushes the scale the preset chose into the slider's parameter,
                                // so the two editors agree before refreshSizeLabels redraws them.
                                density.setValue(settings.scale);

                                refreshSizeLabels();
                            }
                        };
                        dpiRow.setGravity(1);

                        dpiPicker = dpiRow;
                    }

                    {
                        ControlRow percentRow = new ControlRow(activity, density)
                        {
                            @Override
                            public void bindItem(Parameter param)
                            {
                                settings.setScale(density.getValue());
                                // A free density value may map to a different preset index, so the
                                // picker follows settings.preset.level.
                                dpiOption.setInt2(settings.preset.level);

                                refreshSizeLabels();
                            }
                        };

                        percentSlider = percentRow;
                    }
                }

                {
                    // Quality starts at settings.quality and is limited to the range 0 to 100.
                    final IntOption quality = new IntOption(2, "Image quality", settings.quality, 0, 100, false);

                    final IntRow qualityRow = new IntRow(activity, quality)
                    {
                        @Override
                        public void bindItem(Parameter param)
                        {
                            settings.quality = quality.getInt2();
                        }
                    };
                    // Quality is editable only for JPEG, so with PNG chosen the row starts
                    // disabled.
                    qualityRow.setEnabled(!settings.lossless);

                    // Starts from settings.allLayers; the row's bindItem writes the toggled value
                    // back.
                    final BooleanParameter allLayers = new BooleanParameter(3, "All Layers", settings.allLayers);

                    final ToggleRow allLayersRow = new ToggleRow(activity, allLayers)
                    {
                        @Override
                        public void bindItem(Parameter param)
                        {
                            settings.allLayers = allLayers.getBoolean2();
                        }
                    };
                    allLayersRow.setGravity(1);


                    // Index 0 is JPEG and index 1 is PNG. settings.lossless is true only for index 1.
                    final ChoiceOption formatOption = new ChoiceOption(4, "File format", settings.lossless ? 1 : 0, new String[]{"JPEG", "PNG"});

                    final ChoiceRow formatRow = new ChoiceRow(activity, formatOption)
                    {
                        @Override
                        public void bindItem(Parameter param)
                        {
                            // A format index of 1 means PNG, so lossless follows the picked index.
                            settings.lossless = formatOption.getInt2() == 1;

                            // Force to maximum quality for PNG
                            if (settings.lossless) {
                                quality.setInt2(100);
                                // quality.setInt2 changes only the option; updateDisplay makes the
                                // row show the new value of 100.
                                qualityRow.updateDisplay();
                            }

                            // Switching back to JPEG enables the row again but leaves quality
                            // where it was, for example at 100 after choosing PNG and then JPEG.
                            qualityRow.setEnabled(!settings.lossless);
                        }
                    };
                    formatRow.setGravity(1);


                    previewLabel = new TextLabel(activity);
                    previewLabel.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
                    previewLabel.getTextView().setPadding(0, 0, 0, 15);

                    // Built from the PDU size, independent of the scale editors.
                    String previewString = LengthUtil.formatLength(widthPDU) + " x " + LengthUtil.formatLength(heightPDU);
                    previewLabel.setText(previewString);


                    imageSizeLabel = new TextLabel(activity);
                    imageSizeLabel.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
                    imageSizeLabel.getTextView().setPadding(0, 0, 0, 15);

                    // Rows are added in display order: drawing size, preset, density, pixel size,
                    // format, quality and layers.
                    ColumnLayout dialogColumn = new ColumnLayout ( activity, 1 );
                    final ScrollDialogBuilder builder = new ScrollDialogBuilder(activity);


                    dialogColumn.add(previewLabel.getView());
                    dialogColumn.add(dpiPicker.getView());
                    dialogColumn.add(percentSlider.getView());
                    dialogColumn.add(imageSizeLabel.getView());
                    dialogColumn.add(formatRow.getView());
                    dialogColumn.add(qualityRow.getView());
                    dialogColumn.add(allLayersRow.getView());

                    if ( imageSizeLabel != null )
                    {
                        // Same text refreshSizeLabels writes, set here because no editor has
                        // changed a value yet.
                        imageSizeLabel.setText("Image size " + settings.scaledSize(widthUnits) + " x " + settings.scaledSize(heightUnits));
                    }

                    builder.addLabel( Labels.plain("Share Image"));
                    // The editor column is laid out 300 dp wide, converted to pixels.
                    builder.addViewWidth(dialogColumn, DisplayUtil.dpToPixels(300.0f ));


                    builder.addDivider();
                    // Preview and the OK/Cancel buttons sit below the editors, each list separated
                    // by a divider.
                    builder.addFullWidth(previewList);
                    builder.addDivider();
                    builder.addFullWidth(saveList);

                    result = builder.createDialog(false);
                }
            }
        }
        return result;
    }
}
