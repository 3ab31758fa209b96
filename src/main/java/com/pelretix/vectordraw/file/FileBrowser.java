/*
 * Builds a file-picking panel with a path bar at the top, a scrolling list of the current
 * directory's entries, and an optional title bar at the bottom. The list adapter owns the current
 * directory. Each way of moving (tapping a folder, tapping the path bar to go up, setPath,
 * refresh, createDirectory) ends with the same steps: reload the adapter, write the new path into
 * the path bar, then tell the listener. Tapping a readable file, or long-pressing any readable
 * entry, is reported to the listener instead of moving. Icons are made once per browser and handed
 * to the adapter through its overridden icon callbacks.
 */
package com.pelretix.vectordraw.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.icon2.IconFactory;
import com.pelretix.vectordraw.view.ItemAdapter;

import java.io.File;

@SuppressLint("ViewConstructor")
public class FileBrowser extends RelativeLayout {
    /**
     * Optional receiver of navigation and selection events; while it is null, every event is
     * dropped and the click handlers report the click as unhandled.
     */
    private FileBrowserListener listener = null;
    private final FileListAdapter fileList;
    private final FileListAdapter.FileItemView pathBar;

    /**
     * Small icons are created once here and shared by every row; the readable flag picks the
     * normal or the denied variant.
     */
    private final Bitmap directoryIcon = IconFactory.create(IconFactory.smallSize(),
            IconFactory.IconType.Directory);
    private final Bitmap directoryDeniedIcon = IconFactory.create(IconFactory.smallSize(),
            IconFactory.IconType.DirectoryDenied);
    private final Bitmap fileIcon = IconFactory.create(IconFactory.smallSize(),
            IconFactory.IconType.File);
    private final Bitmap fileDeniedIcon = IconFactory.create(IconFactory.smallSize(),
            IconFactory.IconType.FileDenied);

    FileBrowser(Context context, File currentDir, String[] extensions,
                String title) {
        super(context);

        // A path that is not a directory, such as a file or a path that does not exist, is
        // replaced by its parent. A null path or a missing parent falls back to the shared storage
        // directory, so the adapter always starts with a non-null directory.
        if (currentDir != null) {
            if (!currentDir.isDirectory())
                currentDir = currentDir.getParentFile();
        }
        if (currentDir == null)
            currentDir = AppStorage.getSharedDir();

        // Anonymous subclass so the adapter draws its rows with this browser's cached icons.
        fileList = new FileListAdapter(context, currentDir, extensions) {
            @Override
            public Bitmap getFolderIcon(boolean isReadable) {
                return FileBrowser.this.getDirectoryIcon(isReadable);
            }

            @Override
            public Bitmap getFileIcon(boolean isReadable) {
                return FileBrowser.this.getFileIcon(isReadable);
            }
        };

        fileList.setOnItemClickListener(new ItemAdapter.ItemClickListener() {
            // Tries to enter the tapped entry as a directory first; only if openChild refuses is
            // it treated as a file, and then only a readable regular file is passed on. Returns
            // true only when a listener took the event, so a successful directory change with no
            // listener still returns false.
            @Override
            public boolean onItemClick(int position, Object item) {
                String name = fileList.getEntryName(position);
                if (fileList.openChild(name)) {
                    fileList.notifyDataChanged();
                    String path = fileList.getPathString();
                    pathBar.setName(path);
                    if (listener != null) {
                        listener.onDirectoryChanged(path);
                        return true;
                    }
                } else {
                    File selection = new File(fileList.getPathString(),
                            fileList.getEntryName(position));
                    if (selection.isFile() && selection.canRead()) {
                        if (listener != null) {
                            listener.onFileSelected(selection);
                            return true;
                        }
                    }
                }

                return false;
            }

            // Long press reports any readable entry, directory or file alike, with no check that
            // it is a regular file.
            @Override
            public boolean onItemLongClick(int position, Object item) {
                File selection = new File(fileList.getPathString(),
                        fileList.getEntryName(position));
                if (selection.canRead()) {
                    if (listener != null) {
                        listener.onFileLongClicked(selection);
                        return true;
                    }
                }

                return false;
            }
        });

        // The path bar reuses the row view with the large up icon; the click listeners above read
        // pathBar through the field, which is set here before any click can arrive.
        pathBar = new FileListAdapter.FileItemView(context, currentDir.toString(),
                IconFactory.create(IconFactory.largeSize(),
                        IconFactory.IconType.DirectoryUp));
        pathBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // goUp returning false means there was no move, and then nothing is reloaded or
                // reported.
                if (fileList.goUp()) {
                    fileList.notifyDataChanged();
                    String path = fileList.getPathString();
                    pathBar.setName(path);
                    if (listener != null) {
                        listener.onDirectoryChanged(path);
                    }

                }
            }
        });

        TextView titleBar = null;
        if (title != null) {
            titleBar = new TextView(context);
            titleBar.setText(title);
            titleBar.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    DisplayUtil.spToPx(22.0F));
            titleBar.setBackgroundColor(App.headerColor);
            titleBar.setTextColor(Color.WHITE);
            titleBar.setPadding(12, 12, 12, 12);
            // Views get generated ids because RelativeLayout rules such as BELOW and ABOVE refer
            // to siblings by id.
            titleBar.setId(AppActivity.newViewId());
            titleBar.setGravity(Gravity.CENTER_HORIZONTAL);
            titleBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTitleClicked();
                    }
                }
            });
        }

        pathBar.setId(AppActivity.newViewId());
        fileList.getView().setId(AppActivity.newViewId());

        View divider = new View(context);
        divider.setBackgroundColor(Color.BLACK);
        divider.setId(AppActivity.newViewId());

        // Top to bottom: a 4 pixel black divider pinned to the top, the path bar below it, the
        // list filling the space under the path bar, and the title pinned to the bottom with the
        // list kept above it. Without a title, the list runs to the bottom.
        LayoutParams dividerLP = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                4);
        dividerLP.addRule(ALIGN_PARENT_TOP);
        addView(divider, dividerLP);

        LayoutParams pathBarLP = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        pathBarLP.addRule(BELOW, divider.getId());
        addView(pathBar, pathBarLP);

        if (titleBar != null) {
            LayoutParams titleLP = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            titleLP.addRule(ALIGN_PARENT_BOTTOM);
            addView(titleBar, titleLP);
        }

        LayoutParams listLP = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        listLP.addRule(BELOW, pathBar.getId());
        if (titleBar != null)
            listLP.addRule(ABOVE, titleBar.getId());
        addView(fileList.getView(), listLP);

        pathBar.setBackgroundColor(App.headerColor);
        pathBar.setTextColour(Color.WHITE);

        fileList.setDivider(new ColorDrawable(App.dividerColor));
        fileList.setDividerHeight(1);
    }

    public Bitmap getDirectoryIcon(boolean isReadable) {
        return isReadable ? directoryIcon : directoryDeniedIcon;
    }

    public Bitmap getFileIcon(boolean isReadable) {
        return isReadable ? fileIcon : fileDeniedIcon;
    }

    /**
     * Makes a subdirectory of the current directory and moves into it; an existing name or a
     * failed mkdir leaves the view unchanged.
     */
    public void createDirectory(String name) {
        File child = new File(fileList.getDir(), name);
        if (!child.exists()) {
            if (child.mkdir()) {
                setPath(child);
            }
        }
    }

    /**
     * Re-applies the current directory through setPath so the list is reloaded and the listener
     * hears onDirectoryChanged even though the path has not changed.
     */
    public void refresh() {
        File dir = fileList.getDir();
        setPath(dir);
    }

    public void setListener(FileBrowserListener listener) {
        this.listener = listener;
    }

    /**
     * A file is replaced by its parent directory. Nothing happens when selection is null or when
     * the adapter's setDir rejects the directory; otherwise the list, the path bar and the
     * listener are updated in that order.
     */
    public void setPath(File selection) {
        if (selection != null) {
            if (selection.isFile()) {
                selection = selection.getParentFile();
            }

            if (fileList != null && fileList.setDir(selection)) {
                fileList.notifyDataChanged();
                String path = fileList.getPathString();
                pathBar.setName(path);
                if (listener != null) {
                    listener.onDirectoryChanged(path);
                }
            }
        }
    }

    /**
     * onDirectoryChanged receives the adapter's path string; the file events receive a File built
     * from that path and the tapped entry's name.
     */
    public interface FileBrowserListener {
        void onDirectoryChanged(String path);

        void onFileSelected(File selection);

        void onFileLongClicked(File selection);

        void onTitleClicked();
    }
}
