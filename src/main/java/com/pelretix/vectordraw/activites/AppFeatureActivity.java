/*
 * Shows a list of premium features, highlights the one whose id came in the "FeatureID" extra, and
 * puts an upgrade button below it. setupContent finds that id's position in the VersionManager
 * feature array, builds an ItemAdapter of FeatureRow views, and uses the root layout's first draw
 * to scroll the list to that position. While the screen is built, a purchase-status query is
 * enqueued; its result relabels the button or closes the activity. Clicking the button enqueues a
 * purchase request unless the app is already premium, and its UpgradeListener closes the activity
 * once the purchase succeeds.
 */
package com.pelretix.vectordraw.activites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.BillingRequests;
import com.pelretix.vectordraw.VersionManager;
import com.pelretix.vectordraw.billing.PurchaseResult;
import com.pelretix.vectordraw.view.ItemAdapter;
import com.pelretix.vectordraw.view.TextButton;
import com.pelretix.vectordraw.view.TextLabel;
import com.pelretix.vectordraw.view.WidgetFactory;

public class AppFeatureActivity extends AppActivity {
    /**
     * Request code handed to PurchaseRequest2 in onUpgradeClick; nothing else in this class reads
     * it.
     */
    private int requestCode = 2015;

    /**
     * Id of the feature to highlight, or -1 when the extra is missing; the adapter rows compare
     * against it each time they bind.
     */
    private int featureId;
    private TextLabel titleView;
    private TextButton upgradeButton;
    /**
     * Position of featureId in the feature array, or -1 when no feature has that id; it is applied
     * only after the first draw.
     */
    private int selectedIndex;
    ItemAdapter featureList;

    public AppFeatureActivity() {
        super("AppFeatureActivity");
    }

    // Activity functions
    public static boolean launch(AppActivity.ActivityRequest request) {
        // Passes -1, the same default setupContent uses for a missing extra, so a row is
        // highlighted only if a feature's id is -1.
        return launchForFeature(request, -1);
    }

    public static boolean launchForFeature(AppActivity.ActivityRequest request, int featureId) {
        // Returns false without starting anything when the request or its activity is null; true
        // only means startActivity was called.
        if (request == null) return false;
        Activity activity = request.getActivity();
        if (activity == null) return false;

        Intent intent = new Intent(activity, AppFeatureActivity.class);
        // The key must match the getIntExtra call in setupContent.
        intent.putExtra("FeatureID", featureId);
        activity.startActivity(intent);
        return true;
    }

    @Override
    protected void resumeContent() {
        super.resumeContent();

        BillingRequests.onResume();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);


    }

    // Build the UI
    private LinearLayout root;
    @Override
    protected void setupContent(Bundle extras) {
        super.setupContent(extras);

        Intent intent = getIntent();
        if (intent != null) {
            featureId = intent.getIntExtra("FeatureID", -1);
        }
        else {
            featureId = -1;
        }

        VersionManager.Feature[] features = App.getVersionManager().getFeatures();
        // Find selected item
        selectedIndex = -1;
        // The loop does not break, so with duplicate ids the last match wins: ids [3, 5, 3] with
        // featureId 3 give selectedIndex 2.
        for (int i = 0; i < features.length; ++i) {
            if (features[i].getId() == featureId) selectedIndex = i;
        }

        // Feature list
        this.featureList = new ItemAdapter(this) {
            @Override
            public boolean reuse(View item, Context context, int index) {
                // Returns the result of bind, which is false when the view is not a FeatureRow or
                // belongs to another context.
                if (item instanceof FeatureRow) {
                    FeatureRow row = (FeatureRow)item;
                    // features and featureId are read when the row binds, so a reused row is
                    // rebound to the feature at its new index.
                    return row.bind(context, features[index], featureId);
                }
                return false;
            }

            @Override
            public View createView(Context context, int index) {
                View item = new FeatureRow(context, features[index], featureId);
                return item;
            }

            @Override
            public int getCount() { return features.length; }

            @Override
            public void onRefresh() {}

            @Override
            public void onItemSelected(int id) {}
        };

        root = new LinearLayout(this) {
            // Set on the first dispatchDraw so the selection is posted once, after the list has
            // been laid out; later redraws do not scroll the list back to it.
            boolean drawn = false;

            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);

                if (!drawn) {
                    drawn = true;

                    post(new Runnable() {
                        @Override
                        public void run() {
                            featureList.setSelection(selectedIndex);
                        }
                    });
                }
            }
        };
        root.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextLabel(this);
        titleView.setGravity(1);
        titleView.getTextView().setTypeface(null, Typeface.BOLD_ITALIC);
        titleView.setTextScale(1.2f);
        // Example: a display size of 1080 gives 20 px of padding, shared by the title and the
        // button.
        int padding = App.getDisplaySize() / 54;
        titleView.getTextView().setPadding(padding, padding, padding, padding);
        int foreground = App.titleTextColor;
        titleView.setTextColor(foreground);
        int background = App.titleBackgroundColor;
        titleView.setBackgroundColor(background);
        titleView.setText("Premium Features");

        // Upgrade button
        upgradeButton = WidgetFactory.createTextButton(this, "Upgrade to Premium");
        upgradeButton.setTypeface(null, Typeface.BOLD_ITALIC);
        // Copies the title's size in pixels, after setTextScale has enlarged it, so the button
        // text matches the title.
        upgradeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextView().getTextSize());
        upgradeButton.setPadding(padding, padding, padding, padding);
        upgradeButton.setTextColor(foreground);
        upgradeButton.setBackgroundColor(background);
        // This drawable replaces the plain colour set just above: a 5 px gold border filled with
        // the title background.
        GradientDrawable draw = new GradientDrawable();
        draw.setShape(GradientDrawable.RECTANGLE);
        draw.setStroke(5, Color.rgb(255, 215, 0));
        draw.setColor(background);
        upgradeButton.setBackgroundDrawable(draw);

        // Query the purchase status
        BillingRequests.PurchaseRequest query = new BillingRequests.PurchaseRequest(App.getPremiumSku(), (product, pending, success) -> {
            onUpgradeResult(product, pending, success);
        } );
        BillingRequests.enqueue(query);

        upgradeButton.setOnClickListener(view -> onUpgradeClick(view));

        root.addView(titleView.getView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        WidgetFactory.addDivider(root, 3);
        // Zero height with weight 1 lets the list take all space between the title and the button,
        // so the button stays at the bottom.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        params.weight = 1.0f;
        root.addView(this.featureList.getView(), params);
        WidgetFactory.addDivider(root, 3);
        root.addView(upgradeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    private void onUpgradeResult(String skuId, boolean pending, boolean paid) {
        // pending is checked first, so a pending result only relabels the button even if paid is
        // true; neither flag set leaves the screen unchanged.
        if (pending) {
            upgradeButton.setText("Upgrade Pending");
        }
        else if (paid) {
            // The isFinishing check avoids finishing an activity that is already closing.
            if (!isFinishing()) finish();
        }
    }

    private void onUpgradeClick(View button) {
        // Check the premium status while clicking
        if (App.isPremium()) return;

        BillingRequests.PurchaseRequest2 request = new BillingRequests.PurchaseRequest2(this, App.getPremiumSku(), requestCode, new UpgradeListener(this));
        BillingRequests.enqueue(request);
    }

    // Closes the activity once the upgrade has been bought
    private static class UpgradeListener implements PurchaseResult.PurchaseResultListener {
        final AppFeatureActivity activity;

        UpgradeListener(AppFeatureActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResult(PurchaseResult result) {
            // Runs for every result, so version state is refreshed even when the purchase fails or
            // is cancelled.
            App.getVersionManager().refreshVersion();

            if (result.isPurchased()) {
                // Closes the activity that created this listener.
                activity.finish();
            }
        }
    }

    /**
     * Feature information row.
     */
    private static class FeatureRow extends LinearLayout {
        private TextLabel nameView = null;
        private TextLabel detailView = null;
        private VersionManager.Feature feature = null;

        FeatureRow(Context context, VersionManager.Feature feature, int highlightId) {
            super(context);
            setOrientation(VERTICAL);

            nameView = new TextLabel(context);
            nameView.setGravity(1);
            nameView.getTextView().setTypeface(null, Typeface.BOLD_ITALIC);
            detailView = new TextLabel(context);

            addView(nameView.getView());
            addView(detailView.getView());
            setPadding(20, 20, 20, 20);

            bind(context, feature, highlightId);
        }

        public boolean bind(Context context, VersionManager.Feature feature, int id) {
            // Updates the row only when the given context is the same instance as the row's own;
            // otherwise the row is left as it was and false is returned.
            if (getContext() == context) {
                // The background is set on every bind, so a reused row that was highlighted goes
                // back to white when it shows another feature.
                int background = (id == feature.getId()) ? App.HIGHLIGHT_COLOR : Color.WHITE;
                setBackgroundColor(background);
                this.feature = feature;
                nameView.setText(feature.getName());
                detailView.setText(this.feature.getDescription());
                return true;
            }

            return false;
        }
    }
}
