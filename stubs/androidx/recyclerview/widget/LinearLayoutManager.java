// Stand-in for androidx.recyclerview.widget.LinearLayoutManager (an AAR that needs the Android
// Gradle build): tells RecyclerView to lay its items out as a vertical list.
package androidx.recyclerview.widget;

import android.content.Context;

/**
 * A vertical list, item 0 at the top, or at the bottom when reverseLayout is set.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = 1;

    private final boolean reverseLayout;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // The orientation is ignored, so HORIZONTAL still stacks items vertically, unlike
        // androidx.
        this.reverseLayout = reverseLayout;
    }

    public boolean getReverseLayout() {
        return reverseLayout;
    }
}
