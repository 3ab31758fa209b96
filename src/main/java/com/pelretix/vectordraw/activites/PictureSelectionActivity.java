/*
 * Shows the pictures held by a document's asset registry in a grid, and lets the user import,
 * inspect, reload, replace or remove them; when started with a request handler it can also hand a
 * picture's index back to the caller. The two launch helpers pack the handler, request code, mode
 * and registry into a nested Bundle stored under "Bundle". setupContent reads those keys back from
 * saved state or from that Bundle, and saveExtraState writes them out again together with the
 * picture waiting to be replaced. Import, replace and reload each start a dialog or picker with
 * request code 1, 2 or 3, and receiveResult branches on that code. A tap on the grid either
 * returns the image at once (select mode) or opens an options dialog whose entries are numbered
 * when it is built.
 */
package com.pelretix.vectordraw.activites;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.dialog.PictureAddDialog;
import com.pelretix.vectordraw.drawing.ImageSource;
import com.pelretix.vectordraw.drawing.ObjectRegistry;
import com.pelretix.vectordraw.cache.CachePagerAdapter;
import com.pelretix.vectordraw.cache.PictureCache.CacheEntry;
import com.pelretix.vectordraw.file.FileUtils;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.util.EnumParser;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.ItemAdapter;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.TextLabel;
import com.pelretix.vectordraw.view.WidgetFactory;

import java.io.File;

public class PictureSelectionActivity extends AppActivity {

    /**
     * Mode values stored under "Type". NULL means the screen was launched without a request
     * handler. SELECT and REPLACE decide which return entry the options dialog offers and which
     * return method is allowed to deliver.
     */
    private static final int ACTIVITY_NULL = 0;
    private static final int ACTIVITY_SELECT = 1;
    private static final int ACTIVITY_REPLACE = 2;
    /**
     * Receives the chosen index through deliverResult; while null, both return methods refuse and
     * nothing goes back to the caller.
     */
    private AppTag requestHandler = null;
    private int requestId = -1;
    private int requestType = ACTIVITY_NULL;
    /**
     * Registry whose binding holds the pictures. When it is null, reload, removal and the
     * automatic import for an empty registry are skipped, and receiveResult does not look up new
     * ids.
     */
    private ObjectRegistry documentAssets = null;
    private CachePagerAdapter imageGrid = null;
    /**
     * Picture picked for "Replace". It must outlive the trip to the picker, so it is saved as
     * "ToReplace" and looked up again by id in setupContent.
     */
    private CacheEntry selectedImage = null;

    /**
     * Opens the reload dialog under request code 3; receiveResult refreshes the grid only when
     * that dialog reports true.
     */
    private void reloadImage(final CacheEntry image) {
        if (documentAssets == null){
            return;
        }
        PictureAddDialog.showReloadPicture(getActivityRequest(), 3, documentAssets,image.getIndex());
    }

    /**
     * The image is stored before the picker starts because the picked file arrives later in
     * receiveResult under code 2, which reads selectedImage.
     */
    private void prepareReplace(final CacheEntry image) {
        this.selectedImage = image;
        startResultActivity(getActivityRequest(), 2);
    }

    /**
     * Delivers only in REPLACE mode and backs the "Insert onto Page" entry. When a check fails it
     * returns false without side effects; on success it closes the screen.
     */
    private boolean returnImageForInsert(CacheEntry image) {
        if (requestHandler == null || image == null || requestType != ACTIVITY_REPLACE){
            return false;
        }
        requestHandler.deliverResult(requestId,image.getIndex());
        finish();
        return true;
    }

    /**
     * The true result lets callers stop further work. For example, receiveResult returns straight
     * after a freshly imported picture has been delivered.
     */
    private boolean returnImageForSelect(CacheEntry image) {
        if (requestHandler == null || image == null || requestType != ACTIVITY_SELECT){
            return false;
        }
        requestHandler.deliverResult(requestId,image.getIndex());
        finish();
        return true;
    }


    /**
     * Does nothing while the app is closing or without an owner. With a null handler the mode
     * stays NULL, so the screen opens as a plain picture manager.
     */
    public static void launchForSelect(final FragmentActivity owner, final AppTag requestHandler,
                                       final int requestId, final ObjectRegistry assets) {
        if (App.isClosing()) return;
        if (owner == null) return;
        final Intent count = new Intent(owner, PictureSelectionActivity.class);
        final Bundle data = new Bundle();
        int type = ACTIVITY_NULL;
        if (requestHandler != null) {
            type = ACTIVITY_SELECT;
            requestHandler.putRequestCode("Request", requestId, data);
        }
        data.putInt("Type", type);
        if (assets != null) {
            ObjectRegistry.saveTo("DocumentAssets", data, assets);
        }
        count.putExtra("Bundle", data);
        owner.startActivity(count);
    }

    /**
     * Same packing as launchForSelect except for the REPLACE mode. In this mode a tap opens the
     * options dialog, which then offers "Insert onto Page" instead of returning the image
     * directly.
     */
    public static void launchForReplace(final FragmentActivity owner, final AppTag requestHandler,
                                        final int requestId, final ObjectRegistry assets) {
        if (App.isClosing()) return;
        if (owner == null) return;
        final Intent count = new Intent(owner, PictureSelectionActivity.class);
        final Bundle data = new Bundle();
        int type = ACTIVITY_NULL;
        if (requestHandler != null) {
            type = ACTIVITY_REPLACE;
            requestHandler.putRequestCode("Request", requestId, data);
        }
        data.putInt("Type", type);
        if (assets != null) {
            ObjectRegistry.saveTo("DocumentAssets", data, assets);
        }
        count.putExtra("Bundle", data);
        owner.startActivity(count);
    }

    public PictureSelectionActivity() {
        super("PictureSelectionActivity");
    }

    /**
     * Saved state wins over the launch extras, so a recreated screen keeps its request and any
     * pending replacement. "ToReplace" is read only from saved state because the launch helpers
     * never write it; an absent key gives -1.
     */
    @Override
    public void setupContent(Bundle savedState) {
        super.setupContent(savedState);
        // Android only accepts window features before content is added, and setContentView comes
        // further down.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle launchIntentData = getIntent().getExtras();
        if (savedState != null){
            this.requestHandler = AppTag.fromBundle("Request", savedState);
            this.requestId = AppTag.getRequestCode("Request", savedState);
            this.requestType = savedState.getInt("Type", ACTIVITY_NULL);
            this.documentAssets = ObjectRegistry.restore("DocumentAssets", savedState);
            if(this.documentAssets!=null){
                this.selectedImage = this.documentAssets.getBinding().findById(savedState.getInt("ToReplace",-1));
            }
        }else if(launchIntentData != null) {
            Bundle requestData = launchIntentData.getBundle("Bundle");
            if (requestData != null) {
                this.requestHandler = AppTag.fromBundle("Request", requestData);
                this.requestId = AppTag.getRequestCode("Request", requestData);
                this.requestType = requestData.getInt("Type", ACTIVITY_NULL);
                this.documentAssets = ObjectRegistry.restore("DocumentAssets", requestData);
            }
        }
        LinearLayout screenLayout = new LinearLayout(this);
        screenLayout.setOrientation(LinearLayout.VERTICAL);

        int objectSpacing = App.dpToPx(2);

        // One third of the display size, capped at 512: a size of 1080 gives 360, while 2400 gives
        // 800, which is cut to 512.
        int columns = Math.min(App.getDisplaySize() / 3,512);
        imageGrid = new CachePagerAdapter(this, columns, objectSpacing, documentAssets);
        // In select mode with a handler, a tap returns the image immediately and a long tap still
        // opens the options. In every other mode both gestures open the options. Items that are
        // not CacheEntry objects are reported as unhandled.
        imageGrid.setOnItemClickListener(new ItemAdapter.ItemClickListener() {
            @Override
            public boolean onItemClick(int pos, Object object) {
                if (object instanceof CacheEntry) {
                    if (requestHandler != null && requestType == ACTIVITY_SELECT) {
                        return returnImageForSelect((CacheEntry) object);
                    }
                    return showImageOptions((CacheEntry) object);
                }
                return false;
            }

            @Override
            public boolean onItemLongClick(int pos, Object object) {
                if (object instanceof CacheEntry) {
                    return showImageOptions((CacheEntry) object);
                }
                return false;
            }


        });

        TextLabel header = new TextLabel(this);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        header.getTextView().setTypeface(null, Typeface.BOLD_ITALIC);
        header.setTextScale(1.2f);
        // Padding scales with the display; for example, 1080 / 54 gives 20 pixels on each side.
        int headerPadding = App.getDisplaySize() / 54;
        header.getTextView().setPadding(headerPadding, headerPadding, headerPadding, headerPadding);
        header.setTextColor(App.titleTextColor);
        header.setBackgroundColor(App.titleBackgroundColor);
        header.setText("Images");
        screenLayout.addView(header.getView(), new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        Button addButton = WidgetFactory.createTextButton(this, "Import Image");
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the import flow under request code 1; the picked file or Uri comes back
                // through receiveResult.
                startResultActivity(getActivityRequest(), 1);

            }
        });
        screenLayout.addView(addButton,
                new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));

        screenLayout.addView(imageGrid.getView(),
                new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));

        this.setContentView(screenLayout);

        // A registry without pictures goes straight to import, so the user does not land on an
        // empty grid.
        if (documentAssets != null &&
                documentAssets.getBinding().count() == 0) {
            startResultActivity(getActivityRequest(), 1);
        }
    }

    /**
     * Writes the same keys setupContent reads. The request is written only when a handler exists,
     * and "ToReplace" only while a replacement is pending.
     */
    @Override
    protected void saveExtraState(final Bundle state) {
        super.saveExtraState(state);
        if (requestHandler != null) {
            requestHandler.putRequestCode("Request", requestId, state);
        }
        state.putInt("Type", requestType);
        if (documentAssets != null) {
            ObjectRegistry.saveTo("DocumentAssets", state, documentAssets);
        }
        if(this.selectedImage!=null){
            state.putInt("ToReplace",this.selectedImage.getIndex());
        }
    }

    /**
     * Deletes only after the user confirms and only when a registry exists. The grid is refreshed
     * and setActive(true) is called only if deletePicture reports success.
     */
    protected void confirmRemoveImage(final CacheEntry image) {
        FileUtils.showConfirmDialog(this, "Remove", "Confirm removal?",
                "Are you sure you want to remove this image?, consider using \"Replace\" instead to keep links with existing fill styles.",
                new FileUtils.ConfirmCallback() {
                    @Override
                    public void onResult(boolean confirmed) {
                        if (confirmed) {
                            if (documentAssets != null){
                                if (documentAssets.getBinding().deletePicture(image)) {
                                    documentAssets.setActive(true);
                                    imageGrid.refresh();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Code 1 runs in stages. A File or Uri from the picker opens the new-picture dialog under code
     * 1 again. That dialog answers with an Integer id for the new picture or a Boolean, and true
     * triggers a refresh. Results of any other type are ignored.
     */
    @Override
    public void receiveResult(int requestCode, Object result) {
        super.receiveResult(requestCode, result);
        CachePagerAdapter localImageGrid;
        if (requestCode == 1) {
            if (!(result instanceof Boolean)) {
                if (result instanceof Integer) {
                    // In select mode the new picture is returned at once. Otherwise the grid is
                    // refreshed so the picture shows up, and its options open straight away.
                    if(documentAssets != null) {
                        CacheEntry newImage =
                                documentAssets.getBinding().findById((int)result);
                        if (returnImageForSelect(newImage)) {
                            return;
                        }
                        if(imageGrid != null) {
                            imageGrid.refresh();
                        }
                        showImageOptions(newImage);
                    }
                    return;
                }
                // A File is turned into a source through its path string, while a Uri is used as
                // it is.
                ImageSource source;
                if (result instanceof File) {
                    File file = (File) result;
                    source = ImageSource.fromFilePath(file.toString());
                } else if (result instanceof Uri) {
                    source = ImageSource.fromUri((Uri) result);
                } else {
                    return;
                }
                // Reuses code 1 so the dialog's answer comes back into this same branch.
                PictureAddDialog.showNewPicture(getActivityRequest(),1, documentAssets, source);
                return;
            }
            localImageGrid = imageGrid;
            if (localImageGrid != null && (boolean) result) {
                localImageGrid.refresh();
            }
        }else if(requestCode == 2){
            // A File or Uri is used only while a picture is waiting to be replaced. Otherwise it
            // is dropped, which also keeps selectedImage.getIndex() below from seeing null.
            if (!(result instanceof Boolean)) {
                ImageSource source;
                if (result instanceof File && this.selectedImage != null) {
                    File file = (File) result;
                    source = ImageSource.fromFilePath(file.toString());
                } else if (result instanceof Uri && this.selectedImage != null) {
                    source = ImageSource.fromUri((Uri) result);
                } else {
                    return;
                }
                // Passes the index of the picture being replaced; the dialog's Boolean answer
                // returns under code 2 and refreshes the grid when true.
                PictureAddDialog.show2(getActivityRequest(), 2, documentAssets,this.selectedImage.getIndex(), source);
                return;
            }
            localImageGrid = imageGrid;
            if (localImageGrid != null && (boolean) result) {
                localImageGrid.refresh();
            }
        }else if(requestCode == 3){
            // The reload dialog's answer matters only as a Boolean, and only true refreshes the
            // grid.
            if(result instanceof Boolean){
                localImageGrid = imageGrid;
                if (localImageGrid != null && (boolean) result) {
                    localImageGrid.refresh();
                }
            }
        }
    }

    /**
     * Reports height before width. Half colour depth reads "yes" when isFlag() is false. Memory is
     * formatted by EnumParser.formatFileSize with its flag set to true.
     */
    protected void showImageDetails(final CacheEntry image) {
        if (image == null) return;
        final String data = "Imported size: "
                + image.getDisplayHeight()
                + " x "
                + image.getDisplayWidth()
                + "\nHalf colour depth: "
                + (image.isFlag() ? "no" : "yes")
                + "\nMemory: "
                + EnumParser.formatFileSize(image.getMemorySize(), true)
                + "\nPath: "
                + image.getPicture().getSourceText();
        final DialogBuilder dialogBuilder = new DialogBuilder(this);
        dialogBuilder.addLabel("Image Details");
        TextLabel label = new TextLabel(this);
        int padding = App.dpToPx(2);
        label.getTextView().setLineSpacing(0, 1);
        label.getTextView().setPadding(padding, padding, padding, padding);
        label.setText(data);
        dialogBuilder.addFullWidth(label.getView());

        Button closeButton = WidgetFactory.createTextButton(this, "Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogBuilder.dismiss();
            }
        });
        dialogBuilder.addFullWidth(closeButton);
        dialogBuilder.showWithOutsideCancel(true);

    }

    /**
     * Returns true in every case so the grid's click handlers treat the tap as handled.
     */
    public boolean showImageOptions(final CacheEntry image) {
        final ItemListLayout list = new ItemListLayout(this);
        final DialogBuilder dialogBuilder = new DialogBuilder(this);
        dialogBuilder.addLabel("Image Options");
        dialogBuilder.addFullWidth(list);
        final int selectItem;
        final int insertItem;
        final int infoItem;
        final int reloadIndex;
        final int replaceIndex;
        final int removeIndex;
        // Entries that are not shown get index -1; the rest are numbered in display order
        int currentIndex = 0;
        // Traced example: in select mode, select = 0, insert = -1, info = 1, reload = 2, replace =
        // 3 and remove = 4. Without a handler, info = 0 up to remove = 3. Entries are added below
        // in the same order that these numbers are assigned.
        if (requestHandler != null && requestType == ACTIVITY_SELECT){
            selectItem = currentIndex++;
        }else {
            selectItem = -1;
        }
        if (requestHandler != null && requestType == ACTIVITY_REPLACE){
            insertItem = currentIndex++;
        }else {
            insertItem = -1;
        }
        infoItem = currentIndex++;
        reloadIndex = currentIndex++;
        replaceIndex = currentIndex++;
        removeIndex = currentIndex;
        // Hidden entries hold -1, and the listener compares item.getIndex() against these stored
        // numbers. The dialog is dismissed after any entry, including one that matches nothing.
        list.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(ItemListLayout.Item item) {
                final int index = item.getIndex();
                if(index == selectItem){
                    returnImageForSelect(image);
                } else if (index == insertItem){
                    returnImageForInsert(image);
                }else if(index == infoItem){
                    showImageDetails(image);
                }else if(index == reloadIndex){
                    reloadImage(image);
                }else if(index == replaceIndex){
                    prepareReplace(image);
                }else if(index == removeIndex){
                    confirmRemoveImage(image);
                }
                dialogBuilder.dismiss();
                return true;
            }
        });
        // Info, reload, replace and remove are always numbered, so their checks always pass. Only
        // the select and insert entries depend on the mode.
        if(selectItem >= 0){
            Labels.plain("Select");
            list.addTextItem("Select");
        }
        if(insertItem >= 0){
            Labels.plain("Insert onto Page");
            list.addTextItem("Insert onto Page");
        }
        if(infoItem >= 0){
            Labels.plain("Show Info");
            list.addTextItem("Show Info");
        }
        if(reloadIndex >= 0){
            Labels.plain("Reload");
            list.addTextItem("Reload");
        }
        if(replaceIndex >= 0){
            Labels.plain("Replace");
            list.addTextItem("Replace");
        }
        if(removeIndex >= 0){
            Labels.plain("Remove");
            list.addTextItem("Remove");
        }
        // Tapping outside the dialog closes it without running any action.
        dialogBuilder.showWithOutsideCancel(true);
        return true;
    }
}
