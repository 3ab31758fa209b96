/*
 * Adapts the recent-file list to a list view by copying its paths into an array of DrawingDocument
 * objects. An inner ItemAdapter reads the count and items from that array to build FileInfoView
 * rows. The copy is made while holding the lock on the RecentFiles object, the same monitor its
 * synchronized methods use, so size and entries come from one state. refresh rebuilds the copy
 * only when the length changed, reload always rebuilds, and both then ask the adapter to redraw.
 */
package com.pelretix.vectordraw.file;

import android.content.Context;
import android.view.View;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.document.DrawingDocument;
import com.pelretix.vectordraw.view.ItemAdapter;

//For connecting recent files to a listview
public class RecentFilesView {
        /**
         * Created before the copy is made, because refresh and reload call into it.
         */
        Adapter adapter;
        /**
         * Stays null when no recent list exists, and getCount then reports zero.
         */
        DrawingDocument[] items = null;

        RecentFilesView(Context context) {
            adapter = new Adapter(context);
            RecentFiles recent = App.getRecentFiles();
            if (recent != null) {
                synchronized (recent) {
                    int count = recent.size();
                    items = new DrawingDocument[count];
                    for (int i = 0; i < count; i++) {
                        items[i] = recent.getFile(i);
                    }
                }
            }
        }

        /**
         * position must be below getCount().
         */
        public DrawingDocument getItem(int position) {
            return items[position];
        }

        public int getCount() {
            return items == null ? 0 : items.length;
        }

        public View getView() {
            return adapter.getView();
        }

        /**
         * A list of the same length whose paths changed or were reordered is not re-copied here;
         * reload handles that case.
         */
        public void refresh() {
            RecentFiles recent = App.getRecentFiles();
            if (recent != null) {
                synchronized (recent) {
                    int count = recent.size();
                    // Also copies the list if the constructor found no recent list and
                    // one exists now.
                    if (items == null || items.length != count) {
                        items = new DrawingDocument[count];
                        for (int i = 0; i < count; i++) {
                            items[i] = recent.getFile(i);
                        }
                    }
                }
            }

            adapter.notifyDataChanged();
        }

        public void reload() {
            RecentFiles recent = App.getRecentFiles();
            if (recent != null) {
                synchronized (recent) {
                    int count = recent.size();
                    items = new DrawingDocument[count];
                    for (int i = 0; i < count; i++) {
                        items[i] = recent.getFile(i);
                    }
                }
            }

            adapter.notifyDataChanged();
        }

        public void setOnItemClickListener(ItemAdapter.ItemClickListener listener) {
            adapter.setOnItemClickListener(listener);
        }

        private class Adapter extends ItemAdapter {
            public Adapter(Context context) {
                super(context);
            }

            @Override
            public int getCount() {
                return RecentFilesView.this.getCount();
            }

            @Override
            public void onRefresh() {
            }

            @Override
            public Object getItem(int position) {
                return RecentFilesView.this.getItem(position);
            }

            @Override
            public void onItemSelected(int position) {
            }

            @Override
            public View createView(Context context, int position) {
                return new FileInfoView(context, RecentFilesView.this.getItem(position));
            }

            /**
             * Only a FileInfoView row is rebound to the document at the new position, and bind's
             * result is passed back; any other view gives false.
             */
            @Override
            public boolean reuse(View v, Context context,
                                    int position) {
                if (v instanceof FileInfoView) {
                    return ((FileInfoView) v).bind(context, RecentFilesView.this.getItem(position));
                }
                return false;
            }
        }
}
