/*
 * Lists one folder's entries for a file browser and lets the user move between folders. The
 * adapter keeps the current folder and its filtered entry names; openChild, goUp and setDir change
 * folder only when the target is a readable directory, then re-list it and notify observers. Each
 * row is a FileItemView showing an icon and the name, built in createView or refilled in reuse;
 * subclasses supply the icons, chosen by whether the entry is a directory and whether it is
 * readable.
 */
package com.pelretix.vectordraw.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.thing.BitmapThing;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.view.ItemAdapter;

import java.io.File;

public abstract class FileListAdapter extends ItemAdapter {

    private File currentDir;
    /**
     * The same filterNames are applied again on every folder change.
     */
    private String[] entryNames, filterNames;
    private final Context context;

    public FileListAdapter(Context context, File startDir, String[] filterNames) {
        super(context);
        this.filterNames = filterNames;
        this.context = context;
        this.currentDir = startDir;
        entryNames = FileUtils.listFiles(startDir, filterNames);
    }

    public File getDir() {
        return currentDir;
    }

    public String getEntryName(int i) {
        return i < entryNames.length ? entryNames[i] : null;
    }

    @Override
    public int getCount() {
        // A null listing counts as an empty folder.
        if (entryNames == null) return 0;
        else return entryNames.length;
    }

    @Override
    public Object getItem(int i) {
        return i < entryNames.length ? entryNames[i] : null;
    }

    public String getPathString() {
        return currentDir.toString();
    }

    /**
     * Names resolve against the current folder; null or empty names are rejected before any file
     * check.
     */
    public boolean openChild(String entryName) {
        return entryName != null && entryName.length() > 0 && setDir(new File(currentDir, entryName));
    }

    public boolean goUp() {
        File parent = currentDir.getParentFile();
        // At the file-system root there is no parent, so false is returned and the folder stays
        // the same.
        return parent != null && setDir(parent);
    }

    /**
     * Leaves the folder and listing unchanged and returns false unless dir exists, is readable and
     * is a directory.
     */
    public boolean setDir(@Nullable File dir) {
        if (dir == null || !dir.exists() || !dir.canRead() || !dir.isDirectory()) return false;
        currentDir = dir;
        entryNames = FileUtils.listFiles(dir, filterNames);
        notifyDataChanged();
        return true;
    }

    @Override
    public void onItemSelected(int position) {

    }

    /**
     * A row with a thumbnail on the left and the entry name on the right, refilled through update
     * when recycled.
     */
    public static class FileItemView extends LinearLayout {

        private TextView label = null;
        private ThingView thumbnailWrap = null;
        private BitmapThing thumbnail = null;

        public FileItemView(Context context, String name, Bitmap icon) {
            super(context);

            thumbnailWrap = new ThingView(context, ThingView.SizeMode.WrapThing);
            thumbnail = new BitmapThing(icon);
            thumbnailWrap.setThing(thumbnail);

            label = new TextView(context);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.spToPx(22));
            label.setTextColor(Color.BLACK);
            label.setPadding(12, 12, 12, 12);

            setOrientation(HORIZONTAL);
            addView(thumbnailWrap, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addView(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            setName(name);
        }

        /**
         * Greys the drawing extension so the base name stands out: in "sketch.ivydraw" (14
         * characters) the 8-character ".ivydraw" from index 6 to 14 turns grey, and a
         * ".ivydraw.bk" name greys its last 11 characters.
         */
        public void setName(String name) {
            if (name.endsWith(".ivydraw")) {
                label.setText(name, TextView.BufferType.SPANNABLE);
                Spannable span = (Spannable) label.getText();
                int j = name.length();
                span.setSpan(new ForegroundColorSpan(Color.GRAY), j - 8, j, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (name.endsWith(".ivydraw.bk")) {
                label.setText(name, TextView.BufferType.SPANNABLE);
                Spannable span = (Spannable) label.getText();
                int j = name.length();
                span.setSpan(new ForegroundColorSpan(Color.GRAY), j - 11, j, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                label.setText(name);
            }
            invalidate();

        }

        /**
         * Returns false for a row from another context; otherwise swaps the bitmap in the existing
         * thumbnail and resets the label.
         */
        public boolean update(Context context, String name, Bitmap icon) {
            if (context != getContext()) return false;
            thumbnail.setBitmap(icon);
            thumbnailWrap.setThing(thumbnail);
            setName(name);
            return true;
        }

        public void setTextColour(int colour) {
            if (label != null) label.setTextColor(colour);
        }
    }

    public abstract Bitmap getFolderIcon(boolean enabled);
    public abstract Bitmap getFileIcon(boolean enabled);
    @Override
    public View createView(Context context, int i) {
        // The entry is checked on each call, so the icon reflects its state when the row is drawn.
        File file = new File(currentDir, getEntryName(i));
        boolean dir = file.isDirectory();
        boolean enabled = file.canRead();
        Bitmap icon = dir ? getFolderIcon(enabled) : getFileIcon(enabled);
        return new FileItemView(this.context, getEntryName(i), icon);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public boolean reuse(View view, Context context, int position) {
        if (view instanceof FileItemView) {
            File file = new File(currentDir, getEntryName(position));
            boolean dir = file.isDirectory();
            boolean enabled = file.canRead();
            Bitmap icon = dir ? getFolderIcon(enabled) : getFileIcon(enabled);
            return ((FileItemView) view).update(this.context, getEntryName(position), icon);
        }
        return false;
    }
}
