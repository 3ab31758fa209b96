/*
 * Keeps an ordered list of gradient stops, each a colour with a position in 0..1, and reports
 * changes to at most one listener. The methods that add stops or change positions (addStop,
 * insertStopAt, setStops, setPositionAt) re-sort by position afterwards, so list indices follow
 * position order and an index held by a caller can point at a different stop after such a call.
 * setColourAt and swapStops move only colours, and distributeEvenly rewrites positions in the
 * current order, so none of these three re-sorts. removeStop refuses to go below two stops, and
 * the constructor falls back to two default stops.
 */
package com.pelretix.vectordraw.colourpicker;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ColourStops {

    /**
     * Receives the whole ColourStops after a change; setListener keeps a single reference, so a
     * new listener replaces the old one.
     */
    public abstract static class StopsListener {
        public abstract void onStopsChanged(ColourStops stops);
    }

    /**
     * Fields are package-private so ColourStops edits stops in place; update changes both fields
     * without re-sorting, so the caller must call sortStops.
     */
    public static class Stop {
        int colour;
        float position;

        Stop(int col, float pos) {
            colour = col;
            position = pos;
        }

        public void update(int col, float pos) {
            colour = col;
            position = pos;
        }
    }

    public static boolean isValidPosition(float p) {
        if (p < 0f) return false;
        if (p > 1f) return false;
        return true;
    }

    private ArrayList<Stop> stops = new ArrayList<Stop>();
    private StopsListener listener = null;

    public ColourStops(int[] colours, float[] positions) {
        // Only the first n pairs are used, so extra entries in the longer array are ignored; e.g.
        // 3 colours with 2 positions give 2 stops, kept in the given order without range checks.
        int n = Math.min(colours.length, positions.length);
        if (n >= 2) {
            for (int i = 0; i < n; ++i) {
                stops.add(new Stop(colours[i], positions[i]));
            }
        } else {
            // default: 2 stops are required
            stops.add(new Stop(Color.BLACK, 0f));
            // No notification here because no listener can be set until construction finishes.
            stops.add(new Stop(Color.WHITE, 1f));
        }
    }

    /**
     * Out-of-range positions return false without adding or notifying; on success the new stop
     * ends up at its sorted index, not at the end.
     */
    public boolean addStop(int col, float pos) {
        if (pos < 0f) return false;
        if (pos > 1f) return false;
        stops.add(new Stop(col, pos));
        sortStops();
        notifyChanged();
        return true;
    }

    /**
     * index names a gap rather than a stop: 0 is before the first stop and size is after the last.
     * E.g. with positions 0.2 and 0.6, index 0 gives 0.1, index 1 gives 0.4 and index 2 gives 0.8;
     * other indices throw from get.
     */
    public boolean insertStopMidway(int index, int col) {
        int size = stops.size();
        if (index == 0) {
            // between 0 and the first stop
            float p = 0.5f * (0f + stops.get(index).position);
            return insertStopAt(index, col, p);
        }
        if (index == size) {
            // between the last stop and 1
            float p = 0.5f * (stops.get(index-1).position + 1f);
            // The midpoint of a valid position and 1 is always within 0..1, so addStop accepts it.
            return addStop(col, p);
        }
        // normal case
        float p = 0.5f * (stops.get(index-1).position + stops.get(index).position);
        return insertStopAt(index, col, p);
    }

    /**
     * index only sets where the stop goes before sorting; because the sort is stable, it still
     * decides the order among stops with equal positions.
     */
    public boolean insertStopAt(int index, int col, float pos) {
        if (pos < 0f) return false;
        if (pos > 1f) return false;
        stops.add(index, new Stop(col, pos));
        sortStops();
        notifyChanged();
        return true;
    }

    public boolean distributeEvenly() {
        int n = stops.size();
        // With two stops, only the ends need setting; the last one is set below.
        if (n == 2) {
            stops.get(0).position = 0f;
        } else {
            // Fewer than two stops cannot be spread, so nothing changes and no notification is
            // sent.
            if (n <= 2) return false;
            // when even dividing 0..1, interval is 1/(n-1)
            // first stop is always at 0, e.g. positions for 4 stops are 0, 0.333, 0.6667, 1
            double p = 0.0;
            // E.g. 5 stops give a delta of 0.25 and positions 0, 0.25, 0.5, 0.75, 1; the list
            // order is kept, so no sort is needed.
            double delta = 1f / (n-1f);
            for (Stop s : stops) {
                s.position = (float) p;
                p += delta;
            }
        }
        // Forcing the last stop to exactly 1 removes rounding error accumulated in p.
        stops.get(n-1).position = 1f;
        notifyChanged();
        return true;
    }

    public int colourAt(int index) {
        // Out-of-range indices give black instead of throwing, unlike positionAt, which throws.
        if ((index < 0) || (index >= stops.size())) return Color.BLACK;
        return stops.get(index).colour;
    }

    /**
     * Returns a new array in list order, parallel to positions().
     */
    public int[] colours() {
        int colours[] = new int[stops.size()];
        int i = 0;
        for (Stop s : stops) {
            colours[i++] = s.colour;
        }
        return colours;
    }

    public int size() { return stops.size(); }

    public float positionAt(int i) {
        return stops.get(i).position;
    }

    public float[] positions() {
        float u[] = new float[stops.size()];
        int i = 0;
        for (Stop s : stops) {
            u[i++] = s.position;
        }
        return u;
    }

    public void notifyChanged() {
        if (listener != null) listener.onStopsChanged(this);
    }

    public boolean removeStop(int index) {
        // The size check comes first, so with two stops even an invalid index returns false;
        // otherwise a bad index throws from remove.
        if (stops.size() <= 2) return false; // at least two stops must remain
        stops.remove(index);
        notifyChanged();
        return true;
    }

    public boolean setColourAt(int index, int col) {
        if ((index < 0) || (index >= stops.size())) return false;
        // Only the colour changes, so the sort order still holds.
        stops.get(index).colour = col;
        notifyChanged();
        return true;
    }

    /**
     * Unlike addStop, positions are neither clamped nor range-checked here; sorting afterwards
     * restores position order.
     */
    public boolean setStops(int colours[], float positions[]) {
        // arrays must have equal sizes
        if (colours.length != positions.length) {
            return false;
        }
        // Equal sizes update the existing Stop objects in place; either branch leaves the same
        // colours and positions.
        if (stops.size() == colours.length) {
            // reuse the existing stops
            for (int i = 0; i < colours.length; ++i) {
                stops.get(i).update(colours[i], positions[i]);
            }
        } else {
            stops.clear();
            for (int i = 0; i < colours.length; ++i) {
                stops.add(new Stop(colours[i], positions[i]));
            }
        }
        sortStops();
        notifyChanged();
        return true;
    }

    // note: does not notify changed
    public boolean copyTo(int colours[], float positions[]) {
        int n = stops.size();
        // arrays must match the number of stops
        if (n != colours.length) return false;
        if (n != positions.length) return false;

        int i = 0;
        for (Stop s : stops) {
            colours[i] = s.colour;
            positions[i] = s.position;
            ++i;
        }
        return true;
    }

    public void setListener(StopsListener lis) {
        listener = lis;
    }

    /**
     * Positions are clamped rather than rejected, so only a bad index returns false. Sorting may
     * move the stop: with 0, 0.5, 1, setting index 0 to 0.7 gives 0.5, 0.7, 1, and the edited stop
     * is now at index 1.
     */
    public boolean setPositionAt(int index, float pos) {
        if (pos < 0f) pos = 0f;
        if (pos > 1f) pos = 1f;
        if ((index < 0) || (index >= stops.size())) return false;
        stops.get(index).position = pos;
        sortStops();
        notifyChanged();
        return true;
    }

    public void sortStops() {
        // Collections.sort is stable, so stops with equal positions keep their relative order.
        Collections.sort(stops, new Comparator<Stop>() {
            @Override
            public int compare(Stop stop1, Stop stop2) {
                return Float.compare(stop1.position, stop2.position);
            }
        });
    }


    /**
     * Only colours are exchanged and positions stay, so no re-sort is needed; swapping an index
     * with itself changes nothing but still notifies.
     */
    public boolean swapStops(int index1, int index2) {
        if ((index1 < 0) || (index2 < 0)) return false;
        int n = stops.size();
        if ((index1 >= n) || (index2 >= n)) return false;

        Stop s1 = stops.get(index1);
        Stop s2 = stops.get(index2);
        int col = s1.colour;
        s1.colour = s2.colour;
        s2.colour = col;
        notifyChanged();
        return true;
    }

}
