package com.pelretix.vectordraw.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.VersionManager;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.VersionManager.FeatureLock;
import com.pelretix.vectordraw.view.TextLabel;

import java.util.ArrayList;

/** PopupMenu is a generic popup that can have one or more items that dismiss when the user clicks anywhere outside. */
public class PopupMenu {
    /** Clients should call dismiss() to close the popup. */
    PopupWindow popup = null;
    /** Menu items that may be added to the popup if the caller wants to be a simple popup menu. */
    private ArrayList<Item> items = new ArrayList<Item>();
    /** Context used for views in the popup. */
    private Context context;
    /** Lock passed on to the layout holding the item rows. */
    private FeatureLock featureLock = null;
    /** Scroller holding the item rows. */
    private ScrollView scrollView = null;
    private LinearLayout container = null;
    /** Padding used around the contents of the popup. */
    private int padding = DisplayUtil.dpToPixels(3f);
    /** Width requested for the popup, capped by the screen width. */
    private int maxHeight = DisplayUtil.dpToPixels(200);

    /**
     * Construct a popup menu.
     * @param contextP context used to create items for the popup
     */
    public PopupMenu(Context contextP) {
        this.context = contextP;
    }

    public PopupMenu(Context contextP, int maxHeightP) {
        this.context = contextP;
        this.maxHeight = maxHeightP;
    }

    public PopupMenu(Context contextP, int maxHeightP, FeatureLock featureLockP) {
        this.context = contextP;
        this.maxHeight = maxHeightP;
        this.featureLock = featureLockP;
    }

    public PopupMenu(Context contextP, FeatureLock featureLockP) {
        this.context = contextP;
        this.featureLock = featureLockP;
    }

    /**
     * The first call builds the window and sizes it from the items present at that time; later
     * calls only refresh existing item views, so items added after the first show are never
     * displayed.
     */
    private void buildPopup() {
        if (popup != null) {
            for (int i = 0, n = items.size(); i < n; i++) {
                Item item = items.get(i);
                item.update();
            }
        } else {
            container = VersionManager.createLockedLayout(context, featureLock, LinearLayout.VERTICAL);
            for (int i = 0, n = items.size(); i < n; i++) {
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                View itemView = items.get(i).createView(context);
                container.addView(itemView, params);
            }
            scrollView = new ScrollView(context);
            scrollView.addView(container);
            FrameLayout layoutMain = new FrameLayout(context);
            layoutMain.setPadding(padding, padding, padding, padding);
            // White view sits under the scroller so the padding band shows the light gray window
            // background as a border around a white interior.
            View whiteView = new View(context);
            whiteView.setBackgroundColor(Color.WHITE);
            layoutMain.addView(whiteView);
            layoutMain.addView(scrollView);
            // Width and height are clamped to the full screen size, not to the space left beside
            // the anchor; positionAndShow then shifts the window to fit.
            int maxWidth = App.getScreenWidth();
            int width = maxWidth();
            if (width > maxWidth) width = maxWidth;
            int maxHeight = App.getScreenHeight();
            int height = contentHeight();
            if (height > maxHeight) height = maxHeight;
            popup = new PopupWindow(layoutMain, width, height, true);
            popup.setOutsideTouchable(true);
            popup.setTouchable(true);
            popup.setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));
            // Outside touches are consumed after dismissing so they do not fall through to views
            // beneath the popup.
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        if (popup.isShowing())
                            popup.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            // Clipping is disabled so the window may be placed at the computed location even past
            // the window edges; the bounds checks in positionAndShow keep it on screen.
            popup.setClippingEnabled(false);
        }
    }

    /**
     * Show a popup window anchored somewhere along its edges.
     * @param popupWindow the window being anchored.
     * @param v
     * @param vGravity
     * @param pGravity
     */
    public static void showAt(PopupWindow popupWindow, View v, int vGravity, int pGravity) {
        positionAndShow(popupWindow, v, vGravity, pGravity, 0, 0);
    }

    /**
     * Position and show a popup anchored to a view. The gravity parameters can specify either a
     * view edge or center of the popup or view, or leave them out to position based on the x,y offset coordinates,
     * which are relative to the view's origin. The result is kept within the screen bounds.
     * @param popupWindow
     * @param v            the view being anchored to.
     * @param vGravity     portion of the anchor view to use for anchoring the popup.
     * @param pGravity     portion of the popup to use for anchoring along with vGravity.
     * @param xOffset
     * @param yOffset
     */
    public static void positionAndShow(PopupWindow popupWindow, View v, int vGravity, int pGravity, int xOffset, int
            yOffset) {
        if (popupWindow != null) {
            int[] pos = new int[]{xOffset, yOffset};  // initialize the position offset for the specified x and y offsets.
            // LEFT is tested first, so a gravity that includes LEFT bits adds no x offset even
            // when RIGHT or CENTER bits are also set.
            if ((vGravity & Gravity.LEFT) != Gravity.LEFT) {  // as long as we are not using the *left* gravity...
                if ((vGravity & Gravity.RIGHT) == Gravity.RIGHT) {  // if *right* gravity is set, adjust the x offset to be the view's full width away from it's left offset.
                    pos[0] += v.getWidth();
                } else if ((vGravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {  // if *center* is set, add half the width of the view to the x offset.
                    pos[0] += v.getWidth() * .5;
                }
            }
            if ((vGravity & Gravity.TOP) != Gravity.TOP) {  // and if we are not using the *top* gravity for positioning...
                if ((vGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {  // ...and the *bottom* gravity mask IS set.
                    pos[1] += v.getHeight();
                } else if ((vGravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {  // ...otherwise, if *center* is specified...
                    pos[1] += v.getHeight() * .5;
                }
            }
            // The popup's own gravity subtracts its size, e.g. a 200 pixel wide popup with RIGHT
            // gravity moves 200 pixels left so its right edge sits on the anchor point.
            if ((pGravity & Gravity.LEFT) != Gravity.LEFT) {
                if ((pGravity & Gravity.RIGHT) == Gravity.RIGHT) {
                    pos[0] -= popupWindow.getWidth();
                } else if ((pGravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
                    pos[0] -= popupWindow.getWidth() * .5;
                }
            }
            if ((pGravity & Gravity.TOP) != Gravity.TOP) {
                if ((pGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                    pos[1] -= popupWindow.getHeight();
                } else if ((pGravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
                    pos[1] -= popupWindow.getHeight() * .5;
                }
            }
            int[] screenPos = new int[]{0, 0};
            v.getLocationOnScreen(screenPos);
            // Clamping happens in screen coordinates; the right edge is fixed before the left, so
            // a popup wider than the screen ends up aligned to the left edge.
            int right = screenPos[0] + pos[0] + popupWindow.getWidth();
            if (right > App.getScreenRight()) {
                pos[0] -= (right - App.getScreenRight());
            }
            int left = screenPos[0] + pos[0];
            if (left < App.getScreenLeft()) {
                pos[0] += (App.getScreenLeft() - left);
            }
            // Same order vertically: a popup taller than the screen keeps its top on screen.
            int bottom = screenPos[1] + pos[1] + popupWindow.getHeight();
            if (bottom > App.getScreenBottom()) {
                pos[1] -= (bottom - App.getScreenBottom());
            }
            int top = screenPos[1] + pos[1];
            if (top < App.getScreenTop()) {
                pos[1] += (App.getScreenTop() - top);
            }
            int[] windowPos = new int[]{0, 0};
            v.getLocationInWindow(windowPos);
            // The offset was computed relative to the view, so the view's window position is added
            // because showAtLocation expects window coordinates with TOP|LEFT gravity.
            popupWindow.showAtLocation(v, Gravity.TOP | Gravity.LEFT, pos[0] + windowPos[0], pos[1] + windowPos[1]);
        }
    }

    public void addSpacer(int height) {
    	addItem(new SpacerItem(height));
    }

    public void addItem(Item item) {
    	items.add(item);
    }

    public void addTextItem(String text) {
    	addItem(new TextEntry(text));
    }

    public void addIndicatorItem(MenuItem item, Indicator indicator) {
        addItem(new ToggleItem(item, indicator));
    }

    /** 
     * Add an item that, when closeOnSelectP is false, keeps the popup open and only refreshes itself after
     * being selected.
     */
    public void addToggleItem(MenuItem itemp, Indicator indicator, boolean closeOnSelectP) {
        addItem(new ToggleItem(itemp, indicator, closeOnSelectP));
    }

    public void addEntry(ToolEntry entry) {
        addItem(new ToggleItem(entry));
    }

    public void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * Height is the sum of item heights plus padding on both sides; an empty menu is just the two
     * paddings.
     */
    public int contentHeight() {
        if (items.size() > 0) {
        	int height = items.size();
        	int addedHeight = padding + padding;
        	for (int i = 0; i < height; i++) {
        		Item item = items.get(i);
				addedHeight += item.getHeight();
        	}
        	return addedHeight;
        } else {
        	return padding + padding;
        }
    }

	/**
	 * Get maximum width that this view may be sized to.
	 */
    public int maxWidth() {
    	return maxHeight;
    }

	/**
	 * Callback for subclasses.
	 * @param itemp MenuItem 
     */
	@SuppressWarnings("unused")
	public void onItemSelected(MenuItem itemp) {}

    /** Set the active state of the first item whose menu item has the given id. */
    public void updateItemState(int id, boolean active) {
        for (Item item : items) {
            // Stops at the first matching id, so duplicate ids beyond the first keep their old
            // state.
            if (item instanceof ToggleItem && ((ToggleItem) item).updateState(id, active)) {
                break;
            }
        }
    }

    public void showAnchored(View anchor, int vGravity, int pGravity) {
        buildPopup();
        positionAndShow(popup, anchor, vGravity, pGravity, 0, 0);
    }

    public void showAtOffset(View anchor, int vGravity, int pGravity, int xOffset, int yOffset) {
        buildPopup();
        positionAndShow(popup, anchor, vGravity, pGravity, xOffset, yOffset);
    }

    /** Show the popup centered along the bottom edge of the anchor view. */
    public void showAtBottom(View anchor) {
        // The null check is a guard; buildPopup always leaves popup set.
        buildPopup();
        if (popup != null) {
            showAt(popup, anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
    }
	
    /**
     * Rows of the popup; getHeight is used for sizing the window before views are laid out.
     */
    public static abstract class Item {
        /**
         * Returns the root view used to display this menu item.
         */
        public abstract View createView(Context context);

        public abstract int getHeight();

        /** Called so this item can update its view(s) based on any changes. */
        public abstract void update();
    };

    class SpacerItem extends Item {
    	int height;

		SpacerItem(int heightP) {
			this.height = heightP;
		}

        @Override
        public View createView(Context context) {
            View spacer = new View(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    canvas.drawColor(App.separatorColor);
                }
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    // Keeps the measured width but forces the height to the configured spacer
                    // height.
                    setMeasuredDimension(getMeasuredWidth(), height);
                }
            };
            return spacer;
        }

        @Override
        public void update() {}

		@Override
		public int getHeight() {
			return height;
		}
    }

    /**
     * Display simple text in the tool popup.
     */
    class TextEntry extends PopupMenu.Item {
        private String text;
    	private LinearLayout row = null;
        private TextLabel label = null;

        public TextEntry(String textP) {
            text = textP;
        }

        @Override
        public View createView(Context context) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(padding, padding, padding, padding);

            label = new TextLabel(context);
            label.setText(text);
            label.setGravity(1);
            label.getTextView().setMaxLines(1);
            label.getTextView().setEllipsize(TextUtils.TruncateAt.END);
            label.getTextView().setHorizontallyScrolling(true);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, getHeight() - (padding * 2));
            row.addView(label.getView(), params);
            update();
            return row;
        }

        @Override
        public int getHeight() {
            // Reads the label's text size, so calling it before createView throws because label is
            // still null; the row height is padding plus 1.2 times the text size, e.g. 20 px text
            // with 3 px padding gives 30.
            return ((padding * 2) + Math.round(label.getTextView().getTextSize() * 1.2f));
        }

        @Override
        public void update() {}
    }

    /** 
     * Implements a selectable item with an indicator view and a single-line caption.
     */
    class ToggleItem extends PopupMenu.Item {
        private LinearLayout row = null;
        private ThingView indicatorView = null;
        private TextLabel label = null;
        private boolean closeOnSelect = true;
        private ToolEntry entry;

        public ToggleItem(MenuItem menuItemP, Indicator indicatorP) {
            this.entry = new ToolEntry(menuItemP, indicatorP);
        }

	    /** 
	     * Create an item that, when closeOnSelectP is false, keeps the popup open after being selected.
	     */
	    public ToggleItem(MenuItem menuItemP, Indicator indicatorP, boolean closeOnSelectP) {
	        this.entry = new ToolEntry(menuItemP, indicatorP);
	        this.closeOnSelect = closeOnSelectP;
	    }

	    public ToggleItem(ToolEntry entryP) {
	        this.entry = entryP;
	    }

        @SuppressWarnings("deprecation")
		@Override
        public View createView(final Context context) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, padding, 0, padding);
            StateListDrawable backgroundDrawable = new StateListDrawable();
            backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(App.HIGHLIGHT_COLOR));
            // The wildcard state must come after the pressed state, since a StateListDrawable uses
            // the first matching entry.
            backgroundDrawable.addState(StateSet.WILD_CARD, null);
            row.setBackgroundDrawable(backgroundDrawable);

            indicatorView = new ThingView(context, ThingView.SizeMode.WrapThing);
            label = new TextLabel(context);
            label.getTextView().setMaxLines(1);
            label.getTextView().setEllipsize(TextUtils.TruncateAt.END);
            label.getTextView().setHorizontallyScrolling(true);

            LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            indicatorParams.gravity = Gravity.CENTER_VERTICAL;
            row.addView(indicatorView, indicatorParams);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelParams.gravity = Gravity.CENTER_VERTICAL;
            row.addView(label.getTextView(), labelParams);

            LinearLayout.LayoutParams endParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            // Weighted empty view takes the leftover width so indicator and label stay packed at
            // the left.
            row.addView(new View(context), endParams);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	MenuItem item = entry.getModel();
                    if (item != null && item.isActive()) {
                        switch (item.getKind()) {
							case Action:
								((ActionItem)item).runIfEnabled();
								break;
							case Mode:
								((ChoiceItem)item).toggle();
								break;
							default:
								break;
                        }
                        onItemSelected(item);
                    }
                    // Non-closing items repaint in place to show a toggled state.
                    if (closeOnSelect)
                        dismiss();
                    else
                        update();
                }
            });
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long press only shows the full caption as a toast when the label was
                    // ellipsized; otherwise the event is not consumed.
                    if (isTruncated()) {
                    	MenuItem item = entry.getModel();
                        if (item != null) {
                            App.showMessage(item.getCaption().toString(), false);
                        }
                        return true;
                    }
                    return false;
                }
            });
            update();
            return row;
        }

        @Override
        public int getHeight() {
            // Row height is the entry height plus top and bottom padding; the entry height comes
            // from the indicator start.
            return (int) (padding + padding + entry.getHeight());
        }

		@Override
        public void update() {
            // Does nothing before createView has made the views.
            if (label != null && indicatorView != null && entry != null) {
                MenuItem model = entry.model;
                indicatorView.setThing(entry);
                label.setText(model.getCaption());
            	final int disabledColor = Color.GRAY;
                int color = disabledColor;
                if (model.isActive()) {
                	if (model.isOn()) {
                		color = Color.BLUE;
                	} else {
                		color = Color.BLACK;
                	}
				}
                entry.setColor(color);
                label.setTextColor(color);
            }
        }
    
        /**
         * Checks the last laid-out line for ellipsized characters; returns false before the first
         * layout.
         */
        public boolean isTruncated() {
            boolean result = false;
            if (label != null) {
	            Layout layout = label.getTextView().getLayout();
	            if (layout != null) {
		            int lines = layout.getLineCount();
		            if (lines > 0) {
		                return layout.getEllipsisCount(lines - 1) > 0;
		            }
	            }
            }
            return result;
        }

        public boolean updateState(int id, boolean toggled) {
            boolean matched = false;
        	ToolEntry entryP = entry;
        	if (entryP != null) {
	            MenuItem model = entryP.model;
	            if (model.id == id) {
	            	model.setActive(toggled);
	            	matched = true;
	            }
            }
            return matched;
        }
    }
}
