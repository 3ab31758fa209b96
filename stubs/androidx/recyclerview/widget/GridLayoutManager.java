// Stand-in for androidx.recyclerview.widget.GridLayoutManager (an AAR that needs the Android
// Gradle build): tells RecyclerView to lay its items out in equal columns.
package androidx.recyclerview.widget;

import android.content.Context;

/**
 * A vertical grid of spanCount equal columns, filled row by row.
 */
public class GridLayoutManager extends LinearLayoutManager {

    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context, VERTICAL, false);
        // A count below 1 becomes 1 here; androidx throws IllegalArgumentException.
        this.spanCount = Math.max(1, spanCount);
    }

    public int getSpanCount() {
        return spanCount;
    }
}
