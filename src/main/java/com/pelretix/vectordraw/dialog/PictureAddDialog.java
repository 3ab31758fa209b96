/*
 * Shows a dialog that lets the user pick the import sample size and colour depth for a picture,
 * then adds it to the document's picture binding or re-decodes an existing entry. The static show
 * methods pack the requester, request code, registry, image path, picture id and, for a reload,
 * the entry's current settings into the fragment arguments. createDialog restores these, with
 * saved state winning, and calls updateSampleSize to get the full-size info and the sample-size
 * limits. It then builds the panels and calls refreshUi. The "-", "+" and half-colour controls
 * change inSampleSize or highQuality, and each change ends in refreshUi, which rewrites the
 * import-size text and the red highlight. The action item hands a picture index or true back to
 * the requester, and onSaveDialogState writes the same bundle keys that createDialog reads.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.ImageSource;
import com.pelretix.vectordraw.drawing.ObjectRegistry;
import com.pelretix.vectordraw.cache.PictureCache;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.editors.BooleanParameter;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ToggleRow;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.ModeButton;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.util.EnumParser;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;
import com.pelretix.vectordraw.view.TextButton;
import com.pelretix.vectordraw.view.TextLabel;
import com.pelretix.vectordraw.view.WidgetFactory;

/**
 * Lets the user choose the import size and colour depth of a picture before importing, replacing or reloading it
 */
public class PictureAddDialog extends BaseDialogFragment {
    /**
     * Receives the result through deliverResult, and requestCode goes back with it so the
     * requester can tell which request finished.
     */
    private AppTag requester    = null;
    private int requestCode     = 0;
    private ObjectRegistry documentAssets = null;            // null if not known/available
    private ImageSource assetPath = null;
    /**
     * Also picks the title and action word: null gives "Import", otherwise "Reload" or "Replace"
     * depending on reload.
     */
    private PictureCache.CacheEntry  picture = null;    // existing picture to replace or reload, null when importing a new one
    /**
     * Decode divisor: the import width and height are roughly the full size divided by this, so
     * larger values give smaller images; kept between 1 and maxSampleSize by the +/- handlers.
     */
    private int inSampleSize    = 1;
    private boolean highQuality = true;                 // false = half colour depth
    private TextLabel fullSizePanel = null;
    private TextLabel importSizePanel = null;
    private TextButton minusButton = null;
    private TextButton plusButton = null;
    /**
     * When true, updateSampleSize keeps the sample size passed in the bundle instead of choosing
     * one from maxPixels.
     */
    private boolean reload = false;

    private ModeButton previewView              = null;

    private boolean highlightClipped = false;           // true when the import size exceeds maxPixels

    /**
     * refreshUi declares a local with the same name, so this field keeps holding the full-size
     * info shown in fullSizePanel.
     */
    ImageSource.BitmapInfo sizeInfo = null;             // cached UI info about current request with inSampleSize = 1, updated by updateSampleSize only

    int maxSampleSize    = 32;      //set by updateSampleSize()
    /**
     * 1024 * 1024 = 1,048,576; compared with the decoded byte count both to pick the starting
     * sample size and to decide the red highlight.
     */
    long maxPixels       = 1024l * 1024l;   //maximum decoded size in bytes to import

    // Bundle keys
    final static String RequestTag    = "Request";
    final static String AssetsTag     = "DocumentAssets";
    final static String AssetPathTag  = "DocumentAssetPath";
    final static String PictureCacheIdTag = "PictureID";
    final static String InSampleSizeTag = "InSampleSize";
    final static String HighQualityTag = "HighQuality";
    final static String ReloadTag = "Reload";

    public PictureAddDialog() { super("DialogPictureAdd"); }

    /**
     * Shows the dialog for replacing the image of the picture with the given id
     */
    public static void show2(AppTag requester, int code, ObjectRegistry documentAssets, int pictureId, ImageSource assetPath) {
        // Passes reload = false, and since a picture id is given, the dialog finds an existing
        // entry and acts as "Replace".
        showPicture(false, requester, code, documentAssets, pictureId, assetPath);
    }

    public static void showPicture(boolean reload, AppTag requester, int code, ObjectRegistry documentAssets, int pictureId, ImageSource assetPath) {
        if (App.isClosing())               // dialogs are not shown in this mode
            return;

        // createDialog and updateSampleSize call assetPath without a null check, so the dialog is
        // never created without a path.
        if (assetPath == null)
            return;         // no use adding a dialog if nothing to select

        if (documentAssets == null) {
            return;
        }

        if (requester != null) {
            FragmentManager manager = requester.createFragment();
            if (manager != null) {
                PictureAddDialog f = new PictureAddDialog();

                Bundle data = new Bundle();
                requester.putRequestCode(RequestTag, code, data);
                ObjectRegistry.saveTo(AssetsTag, data, documentAssets);
                if (assetPath != null)
                    data.putString(AssetPathTag, assetPath.getPrefixedPath());
                data.putInt(PictureCacheIdTag, pictureId);
                // Preloads the entry's stored sample size and colour flag so a reload opens with
                // the current import settings; updateSampleSize leaves them unchanged because
                // reload is set.
                if(reload) {
                    PictureCache.CacheEntry entry = documentAssets.getBinding().findById(pictureId);
                    data.putInt(InSampleSizeTag, entry.getPage());
                    data.putBoolean(HighQualityTag, entry.isFlag());
                }
                data.putBoolean(ReloadTag, reload);

                f.setArguments(data);
                f.show(manager, "DialogPicture");
            }
        }
    }

    /**
     * No PictureCacheIdTag is stored here, so createDialog looks the picture up with the default
     * id -1 instead.
     */
    public static void showNewPicture(AppTag requester, int code, ObjectRegistry documentAssets, ImageSource assetPath) {
        if (App.isClosing())               // dialogs are not shown in this mode
            return;

        if (assetPath == null)
            return;         // no use adding a dialog if nothing to select

        if (requester != null) {
            FragmentManager manager = requester.createFragment();
            if (manager != null) {
                PictureAddDialog f = new PictureAddDialog();

                Bundle data = new Bundle();
                requester.putRequestCode(RequestTag, code, data);
                // Unlike showPicture, a missing registry is allowed; the action button then
                // returns false and nothing is imported.
                if(documentAssets != null)
                     ObjectRegistry.saveTo(AssetsTag, data, documentAssets);
                if(assetPath != null)
                    data.putString(AssetPathTag, assetPath.getPrefixedPath());
                f.setArguments(data);
                f.show(manager, "DialogPicture");
            }
        }
    }

    /**
     * Re-decodes the entry's own picture source, so only the size and colour depth can change;
     * unknown ids or a null registry show nothing.
     */
    public static void showReloadPicture(AppTag requester, int code, ObjectRegistry documentAssets, int pictureId) {
        if(documentAssets != null) {
            PictureCache.CacheEntry entry = documentAssets.getBinding().findById(pictureId);
            if (entry != null)
                showPicture(true, requester, code, documentAssets, pictureId, entry.getPicture());
        }
    }
    /**
     * Returns the size info for the current #assetPath that will be displayed by this dialog
     */
    public ImageSource.BitmapInfo currentSizeInfo() {
        // Unlike sizeInfo, this uses the chosen sample size and colour depth, so it is the size
        // the import will actually have.
        return assetPath.getBitmapInfo(documentAssets, inSampleSize, highQuality);
    }

    /**
     * Returns prefix with text appended describing size info. Shows "error" for null.
     */
    public String describeSize(String prefix, ImageSource.BitmapInfo info) {
        // Gives two lines, the dimensions and then the formatted byte count in brackets.
        return info == null ? prefix + "error" : prefix + info.getWidth() + " x " + info.getHeight() + "\n(" + EnumParser.formatFileSize(info.getByteCount(), true) + ')';
    }

    /**
     * Halves the sample size, enlarging the import size
     */
    public void halveSampleSize() {
        // Integer halving with a floor of 1: 4 becomes 2, 3 becomes 1, and at 1 the result is
        // unchanged, so no refresh happens.
        int newSampleSize = Math.max(1, inSampleSize / 2);
        if(newSampleSize != inSampleSize) {
            inSampleSize = newSampleSize;
            refreshUi();
        }
    }

    /**
     * Driven by the half-colour toggle, which passes the inverse of its checked state.
     */
    public void setHighQuality(boolean set) {
        if(highQuality != set) {
            highQuality = set;
            refreshUi();
        }
    }

    public void doubleSampleSize() {
        // Capped at maxSampleSize: with a cap of 32, 16 becomes 32 and 32 stays 32, with no
        // refresh.
        int newSampleSize = Math.min(maxSampleSize, inSampleSize * 2);
        if(newSampleSize != inSampleSize) {
            inSampleSize = newSampleSize;
            refreshUi();
        }
    }

    /**
     * Shows information about this dialog
     */
    public void showInfo() {
        // Builds a separate read-only help dialog each time; its only footer item closes it.
        ScrollDialogBuilder builder = new ScrollDialogBuilder(getActivity());
        builder.addLabel("Image Importing");
        builder.addTitle("Full Size: The full (uncompressed) pixel dimensions of the image.\n\nImport Size: The pixel dimensions of the image when imported, upto the full size (changed using the \"-\" and \"+\" buttons). Smaller sizes use less memory (RAM) and increase drawing performance but the image will be downsampled.\n\nHalf colour depth: Halves the memory needed but may increase colour banding in displayed images.\n\nWarning, loading many and/or large images may lead to a crash with an out of memory error. If indoubt, choose a small size to begin with, then later increase it if image quality is not sufficient for 'Share Image'. The imported size may be changed at anytime using the reload dialog.", 18);

        ItemListLayout footer = new ItemListLayout(getActivity(), false);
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

    /**
     * Requests screen updates to UI.
     * Also recalculates whether the import size exceeds #maxPixels
     */
    public void refreshUi() {
        // Requires createDialog to have built importSizePanel first, because the last step writes
        // to it.
        ImageSource.BitmapInfo sizeInfo = currentSizeInfo();
        // Byte count is taken at the current sample size and colour depth, so the red highlight
        // follows every "-", "+" and half-colour change, not only the initial size.
        highlightClipped = sizeInfo.getByteCount() > maxPixels;
        // Redraws the info indicator so its draw picks up the new highlightClipped value.
        if(previewView != null)
            previewView.invalidate();

        importSizePanel.setText(describeSize("Import size: ", sizeInfo));
    }

    @Override
    public Dialog createDialog(Bundle savedState) {
        Bundle data = getArguments();
        // Saved state is checked first because it holds the user's latest sample size and colour
        // depth; the arguments only hold the values passed at launch.
        if(savedState != null) {
            requester = AppTag.fromBundle(RequestTag, savedState);
            requestCode = AppTag.getRequestCode(RequestTag, savedState);
            documentAssets = ObjectRegistry.restore(AssetsTag, savedState);
            assetPath = ImageSource.fromPrefixedPath(savedState.getString(AssetPathTag));
            // picture stays null when the registry is missing, which makes the dialog behave as an
            // import.
            if(documentAssets != null)                      //can be null in some non recoverable cases
                picture = documentAssets.getBinding().findById(savedState.getInt(PictureCacheIdTag, -1));
            reload = savedState.getBoolean(ReloadTag, false);

            // Defaults are sample size 1 and full colour depth when the key is absent, for example
            // for a new import.
            inSampleSize = savedState.getInt(InSampleSizeTag, 1);
            highQuality = savedState.getBoolean(HighQualityTag, true);

        } else if(data != null) {
            requester = AppTag.fromBundle(RequestTag, data);
            requestCode = AppTag.getRequestCode(RequestTag, data);
            documentAssets = ObjectRegistry.restore(AssetsTag, data);
            assetPath = ImageSource.fromPrefixedPath(data.getString(AssetPathTag));
            if(documentAssets != null)                      //can be null in some non recoverable cases
                picture = documentAssets.getBinding().findById(data.getInt(PictureCacheIdTag, -1));
            reload = data.getBoolean(ReloadTag, false);

            inSampleSize = data.getInt(InSampleSizeTag, 1);
            highQuality = data.getBoolean(HighQualityTag, true);

        }

        FragmentActivity activity = getActivity();
        DialogBuilder builder = new DialogBuilder(activity);

        String actionVerb = (picture == null ? "Import" : (reload ? "Reload" : "Replace"));
        builder.addLabel(actionVerb + " Image");

        int padding = App.dpToPx(2.0f);

        // Must run before fullSizePanel is filled, since that text reads the sizeInfo set here,
        // and before refreshUi, which relies on the chosen inSampleSize.
        updateSampleSize();

        fullSizePanel = new TextLabel(activity);
        fullSizePanel.setGravity(Gravity.CENTER_HORIZONTAL);
        fullSizePanel.getTextView().setPadding(padding, padding, padding, padding);
        fullSizePanel.setText(describeSize("Full size: ", sizeInfo));

        importSizePanel = new TextLabel(activity);
        importSizePanel.setGravity(Gravity.CENTER_HORIZONTAL);
        importSizePanel.getTextView().setPadding(padding, padding, padding, padding);
        minusButton = WidgetFactory.createColoredButton(activity, "-", Color.DKGRAY, 4);
        plusButton = WidgetFactory.createColoredButton(activity, "+", Color.DKGRAY, 4);

        // The parameter stores "half colour depth", which is the inverse of highQuality:
        // highQuality true starts the toggle unchecked.
        final BooleanParameter halfColorParam = new BooleanParameter(0, "Half colour depth", !highQuality);

        final ToggleRow halfColorView = new ToggleRow(activity, halfColorParam) {
            @Override
            public void bindItem(Parameter param) {
                // Inverts back again, so checking the toggle sets highQuality to false.
                setHighQuality(!halfColorParam.getBoolean2());
            }
        };

        halfColorView.setGravity(Gravity.CENTER_HORIZONTAL);
        halfColorView.getView().setPadding(12, 12, 12, 12);


        // "-" doubles the sample size, which shrinks the import dimensions; for example 2 becomes
        // 4, and 800 x 600 drops to about 200 x 150.
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doubleSampleSize();
            }
        });

        // "+" halves the sample size, enlarging the import size up to the full size at 1.
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                halveSampleSize();
            }
        });


        builder.addFullWidth(fullSizePanel.getView());
        builder.addFullWidth(importSizePanel.getView());

        LinearLayout actionsPanel = new LinearLayout(activity);
        actionsPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        actionsPanel.setOrientation(LinearLayout.HORIZONTAL);

        actionsPanel.addView(minusButton);
        actionsPanel.addView(plusButton);
        actionsPanel.setPadding(padding, padding, padding, padding);

        // These sizes set up the info indicator; fadedAlpha is used in draw to scale the drawn
        // icon's extent.
        float modeButtonRound = Sizes.getHandleSize();
        float thickPenWidth = Sizes.getThickLineWidth();
        float strongAlpha = Sizes.getBoldLineWidth();
        float fadedAlpha = Sizes.getDefaultOpacity();

        ActionItem active = new ActionItem(1, "Info") {
            @Override
            public void perform() {
                PictureAddDialog.this.showInfo();
            }
        };

        // Paints the info icon red while the chosen size exceeds maxPixels, then puts back the
        // previous paint colour so the colour change does not leak into later drawing with the
        // same paint.
        Indicator overFaded = new Indicator(modeButtonRound, thickPenWidth, strongAlpha) {
            @Override
            public void draw(ShapeDrawer shapes) {
                shapes.resetPath();
                int drawColor = 0;
                if(highlightClipped) {
                    drawColor = shapes.getPaint().getColor();
                    shapes.getPaint().setColor(0xffff0000);
                }

                shapes.drawInfo(getExtent() * fadedAlpha);

                if(highlightClipped) {
                    shapes.getPaint().setColor(drawColor);
                }
            }
        };
        // Kept in a field so refreshUi can invalidate it; tapping it runs the Info action.
        previewView = new ModeButton(activity, active, overFaded, 0xffcccccc);

        // Replaces the padding set above, leaving only a left inset of the handle size between the
        // +/- buttons and the indicator.
        actionsPanel.setPadding((int) modeButtonRound, 0, 0, 0);
        actionsPanel.addView(previewView);


        builder.addFullWidth(actionsPanel);
        builder.addFullWidth(halfColorView.getView());


        ItemListLayout footer = new ItemListLayout(activity, false);
        AppSettings settings = App.getSettings();
        // Without settings, the action item comes first and Cancel second.
        boolean cancelFirst = (settings == null ? false :  settings.isOkCancelSwap());
        if(cancelFirst) {
            footer.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
            footer.addTextItem(actionVerb);
        }
        else {
            footer.addTextItem(actionVerb);
            footer.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
        }
        // A final copy is needed because the anonymous listener reads the flag.
        final boolean cancelFirstConstant = cancelFirst;
        footer.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(ItemListLayout.Item item) {
                // Any item other than Cancel must be the action item
                if (item.getIndex() != (cancelFirstConstant ? 0 : 1)) {
                    // Any index that is neither item, or a missing registry or path, returns false
                    // and leaves the dialog open.
                    if (item.getIndex() != (cancelFirstConstant ? 1 : 0) || documentAssets == null || assetPath == null)
                        return false;
                    if (picture == null) {
                        // Adds a new entry with the chosen settings; if the binding returns null,
                        // nothing is delivered but the dialog still closes.
                        picture = documentAssets.getBinding().addPicture(assetPath, inSampleSize, highQuality);
                        if (picture != null) {
                            // The entry is still kept and delivered in the out-of-memory state;
                            // the user is only warned to try a smaller size.
                            if(picture.hasState(PictureCache.CacheEntry.STATE_OOM))
                                App.showMessage("Warning, insufficient memory to load image, try a smaller size", true);
                            documentAssets.setActive(true);
                            // The requester receives the new entry's index, whereas the replace
                            // and reload path below sends true.
                            requester.deliverResult(requestCode, picture.getIndex());
                        }
                    } else {
                        // Handles both Replace and Reload, re-decoding the existing entry in place
                        // with the new source, sample size and colour depth.
                        picture.replace(assetPath, inSampleSize, highQuality);
                        documentAssets.setActive(true);
                        requester.deliverResult(requestCode, true);
                    }
                }

                dismiss();
                return true;
            }
        });

        builder.addFullWidth(footer);

        refreshUi();
        return builder.createDialog(true);
    }

    @Override
    protected void onSaveDialogState(Bundle data) {
        // Nothing is saved without a requester, so after a restore createDialog falls back to the
        // defaults for every key.
        if(requester != null) {
            requester.putRequestCode(RequestTag, requestCode, data);
            if(documentAssets != null) {
                ObjectRegistry.saveTo(AssetsTag, data, documentAssets);
            }
            if(assetPath != null) {
                data.putString(AssetPathTag, assetPath.getPrefixedPath());
            }
            // The picture id is saved only for replace and reload, so an import restores without
            // one, as it was first shown.
            if(picture != null)
                data.putInt(PictureCacheIdTag, picture.getIndex());

            data.putInt(InSampleSizeTag, inSampleSize);
            data.putBoolean(HighQualityTag, highQuality);
            data.putBoolean(ReloadTag, reload);


        }
    }

    /**
     * Updates the maximum allowable sampling size given the current #assetPath
     */
    public void updateSampleSize() {
        // Full-size info is taken at sample size 1 and full colour depth; it drives the "Full
        // size" text and the limits below.
        sizeInfo = assetPath.getBitmapInfo(documentAssets, 1, true);

        // The largest allowed sample size comes from the full dimensions, with 32 as the upper
        // cap.
        maxSampleSize = ImageSource.BitmapInfo.computeSampleSize(32, sizeInfo.getWidth(), sizeInfo.getHeight());
        // For a new import or a replace, the start value is the sample size whose decoded byte
        // count fits maxPixels; a reload keeps the entry's own value.
        if(!reload)
            inSampleSize = sizeInfo.computeSampleSizeForMemory(maxPixels, maxSampleSize);
            
    }
}
