/*
 * Each added button takes an equal share of the row and a state-list background that setHighlight
 * rebuilds on every call; getView returns the row for the caller to place.
 */
package com.pelretix.vectordraw;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A row of image buttons of equal width. A button can be highlighted, for example to mark unread
 * notes; buttons are indexed in the order they were added.
 */
public class ButtonBar {
    private final LinearLayout layout;
    private final int padding;
    private final ArrayList<ImageView> buttons = new ArrayList<>();

    public ButtonBar(Context context, int padding) {
        this.padding = padding;
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
    }

    public void addButton(View.OnClickListener listener, Drawable icon) {
        ImageView button = new ImageView(layout.getContext());
        button.setImageDrawable(icon);
        button.setAdjustViewBounds(true);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(padding, padding, padding, padding);
        button.setClickable(true);
        button.setOnClickListener(listener);
        buttons.add(button);
        // Gives the new button the same normal background setHighlight builds, so pressed feedback
        // works before any highlight is set.
        setHighlight(buttons.size() - 1, false);
        // Width 0 with weight 1 makes LinearLayout split the row evenly: four buttons each take a
        // quarter.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1f;
        layout.addView(button, params);
    }

    /** Lights the button at index, or returns it to normal; pressed buttons show the pressed colour. */
    public void setHighlight(int index, boolean highlight) {
        // An index outside the added buttons is ignored.
        if (index < 0 || index >= buttons.size()) return;
        StateListDrawable background = new StateListDrawable();
        // The pressed state is added first because a StateListDrawable uses the first matching
        // entry, and the empty state set below matches every state.
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(App.pressedColour));
        background.addState(new int[0], new ColorDrawable(highlight ? App.HIGHLIGHT_COLOR : Color.TRANSPARENT));
        buttons.get(index).setBackgroundDrawable(background);
    }

    public View getView() {
        return layout;
    }
}
