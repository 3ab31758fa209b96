/*
 * Displays the stops as a vertical LinearLayout of StopRow views and keeps the rows in step with
 * the ColourStops. It installs itself as the stops' listener, so every change rebuilds the rows
 * and is then forwarded to the EditorListener. rebuildRows reuses existing rows by rebinding them,
 * removing surplus rows and appending missing ones. A tap that is released inside a row calls
 * performAction with action 0 for that row's stop.
 */
package com.pelretix.vectordraw.colourpicker;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ListStopsEditor extends StopsEditor {

    private LinearLayout container;
    private View.OnTouchListener touchListener;

    /**
     * touchListener must exist before rebuildRows, because createRow attaches it to each new row;
     * setListener replaces any listener already on the ColourStops.
     */
    public ListStopsEditor(Context context, ColourStops st) {
        super(st);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Views other than rows are not handled, so they get their normal touch handling.
                if (!(view instanceof StopRow)) return false;
                StopRow r = (StopRow)view;
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    r.setMyPressed(true);
                    // Returning true on ACTION_DOWN is what lets this listener receive the later
                    // UP or CANCEL events of the gesture.
                    return true;
                }
                if (action == MotionEvent.ACTION_UP) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // Event coordinates are relative to the row, so only a release inside its
                    // bounds counts as a tap; dragging off the row and releasing does nothing.
                    if (x > 0 && x < r.getWidth()) {
                        if (y > 0 && y < r.getHeight()) {
                            // change colour of the touched stop
                            performAction(r.getRowIndex(), 0);
                        }
                    }
                    // The pressed highlight is cleared whether or not the action ran.
                    r.setMyPressed(false);
                    return true;
                }
                if (action == MotionEvent.ACTION_CANCEL) {
                    r.setMyPressed(false);
                    return true;
                }
                return false;
            }
        };
        rebuildRows();
        stops.setListener(new ColourStops.StopsListener() {
            @Override
            public void onStopsChanged(ColourStops stops) {
                // Rows are rebuilt before forwarding, so the outer listener sees views that
                // already match the data.
                rebuildRows();
                if (listener != null) {
                    listener.onStopsChanged(ListStopsEditor.this.stops);
                }
            }
        });
    }

    /**
     * pos is the stop index; the row is filled from the stop's current colour and position.
     */
    private StopRow createRow(int pos) {
        StopRow row = new StopRow(getContext2(),
                pos, stops.colourAt(pos), stops.positionAt(pos));
        row.setOnTouchListener(touchListener);
        return row;
    }

    @Override
    public Context getContext2() {
        return getView().getContext();
    }

    @Override
    public void setStops(int[] colours, float[] positions) {
        // ColourStops.setStops returns false without notifying when the array lengths differ; the
        // rebuild then runs over the unchanged data.
        super.setStops(colours, positions);
        rebuildRows();
    }

    public void distributeEvenly() {
        // The boolean result is dropped; when it succeeds, the rows update through the stops'
        // listener.
        stops.distributeEvenly();
    }

    public int getCount() {
        return stops.size();
    }

    /**
     * Each row gets its own params object, since layout params are attached to a single view.
     */
    LinearLayout.LayoutParams createRowParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public View getView() {
        return container;
    }

    /**
     * Example: with 5 rows and 3 stops, rows 3 and 4 are removed and rows 0 to 2 are rebound; with
     * 2 rows and 4 stops, rows 0 and 1 are rebound and rows for stops 2 and 3 are appended.
     */
    public void rebuildRows() {
        // if container's view-count > dataset size, remove views
        int count = getCount();
        int limit = container.getChildCount();
        if (limit > count) {
            container.removeViews(count, limit - count);
            limit = container.getChildCount();
        }
        int idx = 0;
        // try to modify existing rows
        for (int j = 0; j < limit; ++j) {
            View r = container.getChildAt(j);
            // A child that is not a row is skipped and does not use up a stop index.
            if (!(r instanceof StopRow)) continue;
            StopRow row = (StopRow)r;
            // bind fails only when the row lacks its swatch or label; the replacement goes into
            // the same child slot j.
            if (!row.bind(idx, stops.colourAt(idx), stops.positionAt(idx))) {
                // failed to bind ... so regenerate a new row
                container.removeViewAt(j);
                row = createRow(idx);
                container.addView(row, j, createRowParams());
            }
            ++idx;
        }
        // if container's pool is smaller than the dataset size, add views.
        // we have now done idx = 0..limit-1 so continue with idx = limit..count-1.
        if (limit < count) {
            // n is the number of stops that have no row yet.
            int n = count - limit;
            for (int j = 0; j < n; ++j) {
                StopRow row = createRow(idx);
                container.addView(row, createRowParams());
                ++idx;
            }
        }
    }

}
