/*
 * Shows a dialog that collects SVG export settings, edits an export-options object in place and
 * hands it back to the requester. show3 stores the default options and request code in the
 * fragment arguments, and createDialog restores them, preferring saved state. It then builds a
 * parameter panel over the options guarded by a feature lock, a header with an info button, and an
 * Export/Cancel row. On Export the listener checks storage permission and the feature lock,
 * commits the panel edits, validates the filename and target file, and asks before overwriting. It
 * then delivers the settings and dismisses. onResume refreshes the lock, and onSaveDialogState
 * saves the request code and options.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.VersionManager;
import com.pelretix.vectordraw.activites.AppFeatureActivity;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.editors.ParameterPanel;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.Row;
import com.pelretix.vectordraw.editors.StringRow;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.file.FileUtils;
import com.pelretix.vectordraw.icon.ExportOptions;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.AlertDialogBuilder;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;

import java.io.File;

/**
 * Prompts the user for a file name and settings for an SVG export
 */
public class SvgExportDialog extends BaseDialogFragment {
    private AppTag requester = null;
    private int requestCode = 0;
    /**
     * Edited in place by settingsPanel's applyChanges; this same object is delivered to the
     * requester.
     */
    private ExportOptions settings = null;

    /**
     * Wraps the SVG export feature; the panel is built with it, and the listener checks isUnlocked
     * before anything is exported.
     */
    private VersionManager.FeatureLock     fileNameField;
    private ParameterPanel   settingsPanel = null;             //user changable settings for this export


    // Bundle keys
    final static String RequestTag        = "Request";
    final static String ExportOptionsTag  = "SVGExportSettings";

    public SvgExportDialog() { super("DialogSVGExport"); }

    /**
     * Only an ActivityRequest requester is accepted here, which the locked-feature path later
     * relies on to launch the feature screen.
     */
    public static void show3(AppActivity.ActivityRequest requester, int code, ExportOptions defaultOptions) {
        if (App.isClosing())               // dialogs are not shown in this mode
            return;

        if (requester != null) {
            FragmentManager manager = requester.createFragment();
            if (manager != null) {
                SvgExportDialog f = new SvgExportDialog();

                Bundle data = new Bundle();
                if (defaultOptions != null)
                    defaultOptions.save(ExportOptionsTag, data);
                requester.putRequestCode(RequestTag, code, data);
                f.setArguments(data);
                f.show(manager, "DialogSVGExport");
            }
        }
    }


    @Override
    public void onResume() {
        // Re-checking on every resume means an unlock done on the feature screen opened by
        // launchForFeature takes effect when the user comes back.
        super.onResume();
        
        // Refresh the feature's unlocked status
        if(fileNameField != null)
            fileNameField.refresh(App.getVersionManager().exportSvg.getId());
    }
    
    @Override
    public Dialog createDialog(Bundle savedState) {
        Bundle data = getArguments();
        if(savedState != null) {
            requester = AppTag.fromBundle(RequestTag, savedState);
            requestCode = AppTag.getRequestCode(RequestTag, savedState);
            // Without saved options the app's default export options are edited.
            settings = ExportOptions.fromBundle(ExportOptionsTag, savedState);
        } else if(data != null) {
            requester = AppTag.fromBundle(RequestTag, data);
            requestCode = AppTag.getRequestCode(RequestTag, data);
            settings = ExportOptions.fromBundle(ExportOptionsTag, data);
        }

        FragmentActivity activity = getActivity();
        final AlertDialogBuilder alert = new AlertDialogBuilder(activity, "Export", "Cancel");

        alert.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(ItemListLayout.Item item) {
                if (alert.isPositive(item)) {
                    // The click is consumed, so the dialog stays open without exporting, and no
                    // message is shown here.
                    if (!AppStorage.hasStoragePermission()) {
                        return true;
                    }

                    //Check the feature is unlocked:
                    if (!fileNameField.isUnlocked()) {
                        // Only an activity request can open the feature screen; for any other
                        // requester, the click is consumed and nothing happens.
                        if (requester instanceof AppActivity.ActivityRequest) {
                            AppFeatureActivity.launchForFeature((AppActivity.ActivityRequest) requester, fileNameField.getFeature().getId());
                        }
                        return true;
                    }

                    //Commit from UI to internal settings:
                    if(settingsPanel != null)
                        settingsPanel.applyChanges();

                    //Final validity test:
                    String name = settings.getFilename();
                    if (name == null || name.length() == 0) {
                        App.showMessage("Please enter a filename", true);
                        return true;
                    }

                    // A null file leaves the dialog open with no message.
                    File file = settings.getFile();
                    if (file == null)       //failed
                        return true;

                    // Confirm overwriting an existing file
                    if (file.exists()) {
                        // The confirmation answer comes back later through the callback, so this
                        // click returns true straight away; declining leaves the dialog open to
                        // change the name.
                        FileUtils.confirmExport(activity, file.toString(), new FileUtils.ConfirmCallback() {
                            @Override
                            public void onResult(boolean confirmed) {
                                if (confirmed) {
                                    if(requester != null) {
                                        requester.deliverResult(requestCode, settings);
                                    }
                                    dismiss();
                                }
                            }
                        });
                        return true;
                    }


                    if(requester != null) {
                        requester.deliverResult(requestCode, settings);
                    }
                    dismiss();
                } else if (alert.isNegative(item)) {
                    dismiss();
                } else
                    return false;

                return true;
            }
        });

        fileNameField = new VersionManager.FeatureLock(App.getVersionManager().exportSvg);

        // When parameter 2 changes, the filename kept in settings may change with it, so the first
        // row is re-read from settings if it is a text row.
        settingsPanel = new ParameterPanel(activity, fileNameField, settings, new int[]{0, 2, 1, 4, 3, 5}, false) {
            @Override
            public void onParameterChanged(Parameter param) {
                if(param.getId() == 2) {
                    Row row = settingsPanel.getRow(0);
                    if(row instanceof StringRow)
                        ((StringRow) row).setText(settings.getFilename());
                }
            }
        };

        float modeButtonRound = Sizes.getHandleSize();
        float thickPenWidth = Sizes.getThickLineWidth();
        float strongAlpha = Sizes.getBoldLineWidth();
        float fadedAlpha = Sizes.getDefaultOpacity();

        // The header info button opens a read-only help dialog whose only footer item closes it.
        ActionItem active = new ActionItem(0, "Info") {
            @Override
            public void perform() {
                ScrollDialogBuilder builder = new ScrollDialogBuilder(SvgExportDialog.this.getActivity());
                builder.addLabel("Export SVG Info");

                builder.addTitle("Compress File (.svgz): Reduces the svg file size by compressing it with gzip.\n\nExport Units: Specifies the unit's used when exporting.\n\nEmbed Images: This causes a full resolution copy of each image to be saved within the exported SVG file making it self-contained.\n\nExport All Layers: Also export layers that are currently hidden.\n\n\nNotes:\n\nSweep gradient fills are not supported by SVG and will not be exported.\n\nPicture's tile mode, 'clamp' is not supported, in such cases, pictures will appear as if 'repeat' was selected.\n\nHairline strokes (width=0) causes exported document to use SVG Version 1.2 Tiny", 18);

                ItemListLayout footer = new ItemListLayout(SvgExportDialog.this.getActivity(), false);
                footer.addTextItem("Close");
                footer.setListener(new ItemListLayout.OnItemActionListener() {
                    @Override
                    public boolean onItemClick(ItemListLayout.Item item) {
                        builder.dismiss();
                        return true;
                    }
                });
                builder.addFullWidth(footer);
                builder.createDialog(false).show();
            }
        };

        // Draws the info icon at its extent scaled by fadedAlpha; unlike the picture dialog, it
        // has no highlight state.
        Indicator overFaded = new Indicator(modeButtonRound, thickPenWidth, strongAlpha) {
            @Override
            public void draw(ShapeDrawer shapes) {
                shapes.drawInfo(getExtent() * fadedAlpha);
            }
        };


        ScrollDialogBuilder builder = new ScrollDialogBuilder(activity);
        Labels.plain("Export SVG");
        builder.addLabelWithButton("Export SVG", active, overFaded);

        // Caps the settings panel at 300 dp, converted to pixels, so it does not stretch across
        // wide screens.
        int MaxContentSize = 300;                       //"/dp"
        builder.addViewWidth(settingsPanel.getView(), DisplayUtil.dpToPixels(MaxContentSize));
        builder.addDivider();

        // The Export/Cancel row goes last, under the divider, and all of its clicks go to the
        // listener above.
        builder.addFullWidth(alert);
        return builder.createDialog(false);
    }


    @Override
    protected void onSaveDialogState(Bundle data) {
        // Nothing is saved without a requester; with no saved options, createDialog restores
        // whatever fromBundle returns for a missing key.
        if(requester != null) {
            requester.putRequestCode(RequestTag, requestCode, data);
            if(settings != null)
                settings.save(ExportOptionsTag, data);
        }
    }
}
