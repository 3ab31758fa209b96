/*
 * Runs a tabbed chooser that is started for a result in open (1), import (2) or save-as (3) mode,
 * with the request tag, mode and a starting file passed in a "Bundle" extra. setupContent reads
 * those values from the saved state or the launch intent. It then builds a Recent tab in modes 1
 * and 2, plus a browser tab that lists drawing files. User choices go out through FileNameDialog,
 * FolderNameDialog or DocFileViewerDialog and come back to receiveResult under request codes 0 to
 * 4. Code 0, and code 1 in save-as mode, end in returnFile, which checks the chosen file and hands
 * it to the caller's AppTag before finishing. selectedFile and rootPath follow the browsed
 * directory so typed names resolve there, and pendingFile carries a rename target from its prompt
 * to the dialog result.
 */
package com.pelretix.vectordraw.file;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.VersionManager;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.dialog.DocFileViewerDialog;
import com.pelretix.vectordraw.dialog.FileNameDialog;
import com.pelretix.vectordraw.dialog.FolderNameDialog;
import com.pelretix.vectordraw.document.DrawingDocument;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.tabs.Tab;
import com.pelretix.vectordraw.tabs.TabHost;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.ItemListLayout;

import java.io.File;

/*
DocFileChooserActivity: Activity hosting a tabbed file chooser UI.
        The tab behavior depends on mode:
            Mode 1: Recent tab and Explore Files tab for opening a file
            Mode 2: Recent tab and Explore Files tab for importing a file
            Mode 3: Save As tab for choosing a path for saving a file
*/
public class DocFileChooserActivity extends AppActivity {

    boolean backupPrompted = false;             // true after the save as file name dialog was shown
    int mode = 0;                               // mode 0=view 1=open 2=import 3=save as
    private String rootPath = null;             // file browser starting directory
    private File selectedFile = null;           // currently selected file or directory
    /**
     * Null outside import mode; its locked flag is copied from the license on every resumeContent.
     */
    private VersionManager.FeatureLock recentStore = null;  // feature lock used in import mode
    FileBrowser fileBrowser = null;             // file browser of the explore tab
    /**
     * Set by promptRenameFile or promptRenameFolder and read when the rename dialog answers (code
     * 4 or 3); each prompt clears it first, so a rejected target leaves nothing pending.
     */
    private File pendingFile = null;            // file or folder being renamed

    /**
     * Filled from the saved state or the launch bundle in setupContent; when it is null,
     * returnFile delivers nothing.
     */
    private AppTag requestBundle;               // caller's request bundle for deliverResult
    private int requestCode;                    // caller's request code for deliverResult

    public DocFileChooserActivity() {
        super("DocFileChooserActivity");
    }

    /*
    Rename the pending file and refresh the browser.
    */
    private void renameFile(String newName) {
        // Acts only on a regular file and keeps it in the same parent directory; a failed renameTo
        // changes nothing and shows nothing, and the refresh is skipped while the browser tab has
        // not been built.
        if (pendingFile != null)
            if (pendingFile.isFile()) {
                File newNFile = new File(pendingFile.getParentFile(), newName);
                if (pendingFile.renameTo(newNFile))
                    if (fileBrowser != null)
                        fileBrowser.refresh();
            }
    }

    /*
    Rename the pending folder and refresh the browser.
    */
    private void renameFolder(String newName) {
        // Same as renameFile but only for a directory, answering the folder rename dialog (code
        // 3).
        if (pendingFile != null)
            if (pendingFile.isDirectory()) {
                File newFolderFile = new File(pendingFile.getParentFile(), newName);
                if (pendingFile.renameTo(newFolderFile))
                    if (fileBrowser != null)
                        fileBrowser.refresh();
            }
    }

    /*
    Resolve a filename or path into a full path using the current root.
    */
    private File resolvePath(String name) {
        // rootPath follows the browsed folder, so a typed name lands there, e.g. root "/d/art" and
        // "cat.ivydraw" give "/d/art/cat.ivydraw"; with no root yet the result is null and the
        // caller drops the name.
        if (rootPath != null)
            return new File(rootPath, name);
        return null;
    }

    /*
    Deliver the selection via AppTag and finish.
    */
    final void returnFile(String path) {
        // setSelection replaces selectedFile and rootPath before any check, so even a selection
        // rejected below moves the root; a null path does nothing.
        if (!setSelection(path))
            return;
        if (requestBundle == null || selectedFile == null)
            return;
        // Open and import need an existing readable file, save-as needs overwrite consent for an
        // existing file, and any other mode (view) delivers nothing.
        switch (mode) {
            case 1 :
            case 2 :
                if (!selectedFile.exists() || !selectedFile.canRead())
                    return;
                break;
            case 3 :
                if (selectedFile.exists()) {
                    // The confirmation answers later, so the return below stops an early delivery;
                    // the file is delivered and the activity finished only inside the callback,
                    // and only when confirmed.
                    FileUtils.confirmSaveAs(this, selectedFile.getName(), new FileUtils.ConfirmCallback() {
                        @Override
                        public void onResult(boolean confirmed) {
                            if (confirmed) {
                                requestBundle.deliverResult(requestCode, selectedFile);
                                finish();
                            }
                        }
                    });
                    return;
                }
                break;
            default :
                return;
        }
        // Reached for a readable file in modes 1 and 2, or for a save-as target that does not
        // exist yet; the result is the File object, not the path string.
        requestBundle.deliverResult(requestCode, selectedFile);
        finish();
    }

    /*
    Resolve path components into a file and set the browser root.
    */
    private boolean setSelection(String path) {
        // A directory becomes the root itself and a file's parent becomes the root, e.g.
        // "/x/a.ivydraw" gives rootPath "/x". A bare name with no parent still sets selectedFile
        // but keeps the old root. Only a null path returns false.
        if (path != null) {
            File rootFile;
            selectedFile = new File(path);
            if (selectedFile.isDirectory())
                rootFile = selectedFile;
            else {
                rootFile = selectedFile.getParentFile();
                if (rootFile == null)
                    return true;
            }
            rootPath = rootFile.getAbsolutePath();
            return true;
        }
        return false;
    }

    /*
    Set the browser root path from the given file or directory path.
    */
    private boolean setRoot(String path) {
        // Called on every browser directory change, so the selection also points at the browsed
        // folder; saveExtraState then stores that folder, and the save-as prompt starts with an
        // empty name for it.
        if (path != null) {
            rootPath = path;
            selectedFile = new File(path);
        }
        return false;
    }

    /*
    Start the file chooser in import mode.
    */
    public static boolean startImport(ActivityRequest rm, int requestCode) {
        // Returns false when there is no requester or no host activity. Otherwise it packs the
        // request tag, mode 2 and the drawings directory as the starting "File" into the "Bundle"
        // extra that setupContent reads.
        if (rm == null)
            return  false;
        FragmentActivity fragmentActivity = rm.getActivity();
        if (fragmentActivity == null)
            return false;
        Intent intent = new Intent(fragmentActivity, DocFileChooserActivity.class);
        Bundle bundle = new Bundle();
        rm.putRequestCode("Request", requestCode, bundle);
        bundle.putInt("Mode", 2);
        File drawingDir = AppStorage.getDrawingsDir();
        if (drawingDir != null)
            bundle.putString("File", drawingDir.toString());
        intent.putExtra("Bundle", bundle);
        fragmentActivity.startActivityForResult(intent, requestCode);
        return true;
    }

    /*
    Start the file chooser in open mode.
    */
    public static boolean startOpen(ActivityRequest rm, int requestCode) {
        // Same launch as startImport with mode 1; the chooser starts in the drawings directory
        // when that is known.
        if (rm == null)
            return  false;
        FragmentActivity fragmentActivity = rm.getActivity();
        if (fragmentActivity == null)
            return false;
        Intent intent = new Intent(fragmentActivity, DocFileChooserActivity.class);
        Bundle bundle = new Bundle();
        rm.putRequestCode("Request", requestCode, bundle);
        bundle.putInt("Mode", 1);
        File drawingDir = AppStorage.getDrawingsDir();
        if (drawingDir != null)
            bundle.putString("File", drawingDir.toString());
        intent.putExtra("Bundle", bundle);
        fragmentActivity.startActivityForResult(intent, requestCode);
        return true;
    }

    /*
    Start the file chooser in save as mode.
    */
    public static void startSaveAs(ActivityRequest rm, int requestCode, String path) {
        // Mode 3 launch. The optional path seeds both the browser and the name prompt; without it
        // the chooser has no starting file and the name starts empty.
        if (rm == null)
            return;
        FragmentActivity fragmentActivity = rm.getActivity();
        if (fragmentActivity == null)
            return;
        Intent intent = new Intent(fragmentActivity, DocFileChooserActivity.class);
        Bundle bundle = new Bundle();
        rm.putRequestCode("Request", requestCode, bundle);
        bundle.putInt("Mode", 3);
        if (path != null)
            bundle.putString("File", path);
        intent.putExtra("Bundle", bundle);
        fragmentActivity.startActivityForResult(intent, requestCode);
    }

    /*
    Show the rename file dialog with current name split into base and extension.
    */
    private void promptRenameFile(File file) {
        // Only ".ivydraw" and ".ivydraw.bk" files can be renamed. "a.ivydraw.bk" fails the first
        // test and takes the second extension; other names return with nothing pending. The dialog
        // answers later with code 4, so pendingFile is set after it is shown.
        pendingFile = null;
        if (file == null || !file.isFile())
            return;
        String name = file.getName();
        String ext;
        if (name.endsWith(".ivydraw"))
            ext = ".ivydraw";
        else if (name.endsWith(".ivydraw.bk"))
            ext = ".ivydraw.bk";
        else
            return;
        FileNameDialog.showRename(getActivityRequest(), 4, ext, DrawingDocument.stripExtension(name));
        pendingFile = file;
    }

    /*
    Show the rename folder dialog with the current folder name.
    */
    private void promptRenameFolder(File file) {
        // Directories only; the answer comes back with code 3 and is handled by renameFolder.
        pendingFile = null;
        if (file == null || !file.isDirectory())
            return;
        pendingFile = file;
        FolderNameDialog.showRename(getActivityRequest(), 3, file.getName());
    }

    /*
    Create the tabbed file chooser layout and install it as the content view.
    */
    @Override
    public void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        Bundle intentExtras = intent.getExtras();
        // Saved state wins over the launch bundle, and both use the same "Request", "Mode" and
        // "File" keys, so a recreated activity resumes with the last browsed location.
        Bundle savedBundle = null;
        if (savedInstanceState != null)
            savedBundle = savedInstanceState;
        else if (intentExtras != null)
            savedBundle = intentExtras.getBundle("Bundle");
        if (savedBundle != null) {
            requestBundle = AppTag.fromBundle("Request", savedBundle);
            requestCode = AppTag.getRequestCode("Request", savedBundle);
            // A missing "Mode" key reads as 0, the view mode.
            mode = savedBundle.getInt("Mode");
            setSelection(savedBundle.getString("File"));
        }

        // The feature lock exists only in import mode, which decides below whether the tabs are
        // wrapped in the locked layout.
        if (mode == 2)
            recentStore = new VersionManager.FeatureLock(App.getVersionManager().license);

        TabHost tabHost = new TabHost(this);
        // The Recent tab is added first, so the browser tab has index 1 in modes 1 and 2, which
        // RecentItemMenuListener relies on when it switches tabs.
        if (mode == 1 || mode == 2)
            tabHost.addTab("Recent", new RecentTab(this, tabHost));
        tabHost.addTab((mode == 3) ? "Save As" : "Explore Files", new Tab.TabListener() {
            @Override
            public void onTabAttached(Tab tab) {
                // Save-as lists only ".ivydraw" so a backup cannot be picked as a target; the
                // other modes also list ".ivydraw.bk" backups.
                String fileFilters[];
                if (mode == 3) {
                    fileFilters = new String[1];
                    fileFilters[0] = ".ivydraw";
                } else {
                    fileFilters = new String[2];
                    fileFilters[0] = ".ivydraw";
                    fileFilters[1] = ".ivydraw.bk";
                }
                // The browser is created only when this tab attaches, so fileBrowser stays null
                // until then. Only save-as gets a "New File" title.
                fileBrowser = new FileBrowser(tab.getView().getContext(), selectedFile, fileFilters, (mode == 3) ? "New File" :  null);
                tab.getView().addView(fileBrowser);
                fileBrowser.setListener(new FileBrowser.FileBrowserListener() {
                    @Override
                    public void onTitleClicked() {
                        // Asks for a new name; the answer comes back with code 1 and resolves
                        // against rootPath.
                        FileNameDialog.showNew(getActivityRequest(), 1, ".ivydraw", "");
                    }
                    @Override
                    public void onDirectoryChanged(String path) {
                        // Keeps rootPath and selectedFile in step with the folder the browser
                        // shows.
                        setRoot(path);
                    }
                    @Override public void onFileLongClicked(File file) {
                        if (file.isFile())
                            showFileMenu(file);
                        else if (file.isDirectory())
                            showFolderMenu(file);
                    }
                    @Override
                    public void onFileSelected(File file) {
                        // In save-as a tapped file prefills the name prompt with its base name,
                        // and returnFile later asks before overwriting it. The other modes open
                        // the viewer dialog.
                        if (file.isFile()) {
                            if (mode == 3) {
                                String fileName = DrawingDocument.stripExtension(file.getName());
                                FileNameDialog.showNew(getActivityRequest(), 1, ".ivydraw", fileName);
                            } else
                                openFile(file);
                        }
                    }
                });
            }
        });
        // Only save-as offers folder creation; the name dialog answers with code 2, which
        // receiveResult passes to fileBrowser.createDirectory.
        if (mode == 3) {
            float indSize = Sizes.getHandleSize();
            float lineWidth = Sizes.getThickLineWidth();
            float scaleSize = Sizes.getBoldLineWidth();
            float opacity = Sizes.getDefaultOpacity();
            tabHost.addItem(new ActionItem(0, "Create New Folder") {
                @Override
                public void perform() {
                    FolderNameDialog.showCreate(getActivityRequest(), 2, "");
                }
            }, new Indicator(indSize, lineWidth, scaleSize) {
                @Override
                public void draw(ShapeDrawer shapeDrawer) {
                    // Saves the current paint color, fills the icon with the accent color, then
                    // restores the saved color before drawing the folder glyph scaled by
                    // getExtent() times the opacity value.
                    int iconColor = shapeDrawer.getPaintColor();
                    shapeDrawer.setPaintColor(App.accentColor);
                    shapeDrawer.fillCanvas();
                    shapeDrawer.setPaintColor(iconColor);
                    shapeDrawer.drawFolderAdd(getExtent() * opacity);
                }
            });
        }

        // While the import feature is not available, the tabs are placed inside the locked layout.
        if (recentStore != null && !recentStore.isLocked()) {
            // -1 is MATCH_PARENT, so the content fills the window in both branches.
            LinearLayout wrap = VersionManager.createLockedLayout(this, recentStore, 1);
            wrap.addView(tabHost);
            setContentView(wrap, new ViewGroup.LayoutParams(-1, -1));
        } else
            setContentView(tabHost, new ViewGroup.LayoutParams(-1, -1));
    }

    /*
    On resume, show the file name dialog once in save as mode and update the feature lock.
    */
    @Override
    protected void resumeContent() {
        super.resumeContent();
        // Save-as without a "File" path leaves selectedFile null; the name then starts empty.
        if (mode == 3 && !backupPrompted) {
            // The flag is set before the dialog shows, so later resumes do not prompt again; it is
            // not kept in saveExtraState, so a recreated activity prompts once more.
            backupPrompted = true;
            String fileName;
            // A directory selection, such as a start path that is a folder, gives an empty name; a
            // file gives its name without the extension.
            if (selectedFile == null || selectedFile.isDirectory())
                fileName = "";
            else
                fileName = selectedFile.getName();
            FileNameDialog.showNew(getActivityRequest(), 1, ".ivydraw", DrawingDocument.stripExtension(fileName));
        }
        // Copies the license lock state on every resume, so the import lock follows license
        // changes made while the chooser was in the background.
        if (recentStore != null)
            recentStore.setLocked(App.getVersionManager().license.isLocked());
    }

    /*
    Saves the result data and current selection for restore.
    */
    @Override
    protected void saveExtraState(Bundle outState) {
        // Writes the same keys that setupContent reads back; nothing is added when there is no
        // request tag.
        super.saveExtraState(outState);
        if (requestBundle != null) {
            requestBundle.putRequestCode("Request", requestCode, outState);
            outState.putInt("Mode", mode);
            if (selectedFile != null)
                outState.putString("File", selectedFile.toString());
        }
    }

    /*
    context menu for a long clicked file: Details / Rename / Delete
    */
    protected void showFileMenu(File file) {
        // The menu appears only for files whose parent path starts, as a string, with the drawings
        // directory path; any other file gets no menu.
        if (!file.isFile())
            return;
        File drawingDir = AppStorage.getDrawingsDir();
        File parentFile = file.getParentFile();
        if (parentFile == null)
            return;
        String parentPath = parentFile.getAbsolutePath();
        if (!parentPath.startsWith(drawingDir.getAbsolutePath()))
            return;

        final String fileName = file.getName();
        DialogBuilder builder = new DialogBuilder(this);
        builder.addLabel(fileName);
        ItemListLayout listLayout = new ItemListLayout(this);
        listLayout.addTextItem("Details");
        listLayout.addTextItem("Rename");
        listLayout.addTextItem("Delete");
        listLayout.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(ItemListLayout.Item view) {
                // The indices follow the order the items were added above: 0 Details, 1 Rename, 2
                // Delete.
                switch (view.getIndex()){
                    case 0: openFile(file); break;
                    case 1: promptRenameFile(file); break;
                    case 2:
                        // Deletion waits for confirmation. The recent list is then pruned and the
                        // browser refreshed so stale entries disappear.
                        FileUtils.confirmDeleteFile(DocFileChooserActivity.this, fileName, new FileUtils.ConfirmCallback() {
                            @Override
                            public void onResult(boolean confirmed) {
                                if (confirmed) {
                                    FileUtils.deleteFile(file);
                                    App.getRecentFiles().prune();
                                    fileBrowser.refresh();
                                }
                            }
                        });
                        break;
                    // An unknown index returns false and leaves the menu open; handled indices
                    // close it below.
                    default: return false;
                }

                builder.dismiss();
                return true;
            }
        });
        builder.addFullWidth(listLayout);
        builder.showWithOutsideCancel(true);
    }

    /*
    Handle dialog results: returnFile(file), new Folder, rename Folder, rename File
    */
    @Override
    public void receiveResult(int requestCode, Object result) {
        // Request codes: 0 is a path from the viewer dialog, 1 a new file name, 2 a new folder
        // name, 3 a folder rename and 4 a file rename.
        if (0 == requestCode) {
            if (result instanceof String) {
                String filePath = (String) result;
                if (mode == 3) {
                    // Names ending in ".bk" are refused in save-as, so a backup is never chosen as
                    // a save target.
                    if (filePath.endsWith(".bk"))
                        App.showMessage("Can't overwrite backup", true);
                    else
                        returnFile(filePath);
                }
                // In view mode (0) a code 0 result is ignored.
                if (mode == 1 || mode == 2)
                    returnFile(filePath);
            }
        } else if (1 == requestCode) {
            if (result instanceof String) {
                String fileName = (String) result;
                if (mode == 3) {
                    if (fileName.endsWith(".bk"))
                        App.showMessage("Can't overwrite backup", true);
                    else {
                        // Resolved against the browsed folder; with no rootPath the name is
                        // dropped.
                        File newFile = resolvePath(fileName);
                        if (newFile != null)
                            returnFile(newFile.toString());
                    }
                }
            }
        } else if (2 == requestCode) {
            if (result instanceof String) {
                String newFolder = (String) result;
                // Only save-as offers the create-folder action, so other modes ignore this code.
                if (mode == 3)
                    fileBrowser.createDirectory(newFolder);
            }
        } else if (3 == requestCode) {
            if (result instanceof String)
                renameFolder((String) result);
        } else if (4 == requestCode) {
            if (result instanceof String)
                renameFile((String) result);
        }
    }

    /*
    Context menu for a long clicked folder: Rename / Delete
    */
    protected void showFolderMenu(File file) {
        // The test is on the parent, so the drawings directory itself gets no menu when its parent
        // lies outside it; subfolders at any depth do get one.
        if (!file.isDirectory())
            return;
        File drawingDir = AppStorage.getDrawingsDir();
        File parentFile = file.getParentFile();
        if (parentFile == null)
            return;
        String parentPath = parentFile.getAbsolutePath();
        if (!parentPath.startsWith(drawingDir.getAbsolutePath()))
            return;

        final String fileName = file.getName();
        DialogBuilder builder = new DialogBuilder(this);
        builder.addLabel(fileName);
        ItemListLayout menuLayout = new ItemListLayout(this);
        menuLayout.addTextItem("Rename");
        menuLayout.addTextItem("Delete");
        menuLayout.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(ItemListLayout.Item view) {
                switch (view.getIndex()){
                    // The indices follow the order added above: 0 Rename, 1 Delete.
                    case 0: promptRenameFolder(file); break;
                    case 1:
                        FileUtils.confirmDeleteFolder(DocFileChooserActivity.this, fileName, new FileUtils.ConfirmCallback() {
                            @Override
                            public void onResult(boolean confirmed) {
                                if (confirmed) {
                                    // Removes the folder and everything inside it once confirmed,
                                    // then prunes recent entries and refreshes the browser.
                                    FileUtils.deleteRecursively(file);
                                    App.getRecentFiles().prune();
                                    fileBrowser.refresh();
                                }
                            }
                        });
                        break;
                    default: return false;
                }
                builder.dismiss();
                return true;
            }
        });
        builder.addFullWidth(menuLayout);
        builder.showWithOutsideCancel(true);
    }

    /*
    Open a file based on mode: view, open, import, or save as.
    */
    protected void openFile(File file) {
        if (file.isFile())
            switch (mode) {
                case 1 :
                    DocFileViewerDialog.openFile(getActivityRequest(), 0, file);
                    break;
                case 2 :
                    DocFileViewerDialog.importFile(getActivityRequest(), 0, file);
                    break;
                case 3 :
                    if (!file.toString().endsWith(".bk")) {
                        DocFileViewerDialog.saveFile(getActivityRequest(), 0, file);
                        break;
                    }
                    // backup files are only shown
                case 0 :
                    DocFileViewerDialog.showFile(getActivityRequest(), 0, file);
                    break;
            }
    }

}
