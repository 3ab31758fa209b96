/*
 * The edition lives in one volatile field that starts Free and that the billing answer from
 * refreshVersion overwrites; every Feature reads it live through its owning manager. FeatureLock
 * copies a feature's state when made and keeps that copy until setLocked or refresh changes it,
 * then redraws the one view attached to it. The two factory methods build a column and a text
 * button that consult the lock on every touch and draw, so an attached lock's change shows at the
 * next redraw.
 */
package com.pelretix.vectordraw;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.pelretix.vectordraw.activites.AppFeatureActivity;
import com.pelretix.vectordraw.view.ColumnLayout;
import com.pelretix.vectordraw.view.TextButton;

/**
 * The premium check: the edition comes from billing (the premium product bought or not), and each
 * premium feature is unlocked only in the Pro edition. Locked layouts take the tap and open the
 * premium screen for their feature.
 */
public class VersionManager {

    public enum Version {
        Free, Pro
    }

    /** Shade drawn over a locked layout. */
    private static final int LOCK_SHADE = 0x80FFFFFF;

    /**
     * Volatile so the value the billing callback writes is seen by every thread that reads the
     * edition.
     */
    private volatile Version version = Version.Free;

    /**
     * Ids run 0 to 9 in the same order as the features array; FeatureLock.refresh matches on them
     * and the premium screen is launched with one.
     */
    public final Feature adFree = new Feature(0, "No Adverts", "The editor shows no banner adverts.");
    public final Feature objectPropertiesDialog = new Feature(1, "Object Properties", "Set the position, size and angle of objects by number.");
    public final Feature lockingAndGrouping = new Feature(2, "Locking and Grouping", "Lock objects and layers in place, and group objects.");
    public final Feature unlimitedLayers = new Feature(3, "Unlimited Layers", "Use more than three layers in a drawing.");
    public final Feature exportSvg = new Feature(4, "SVG Export Options", "Choose the file name and options of an SVG export.");
    public final Feature expandedFeature = new Feature(5, "Expanded Colour Picker", "Colour presets and the extra colour sliders.");
    public final Feature featureSource = new Feature(6, "Grid Settings", "Change the spacing, colours and snapping of the grid.");
    public final Feature state = new Feature(7, "Stamper Settings", "Change the style and spacing of stamped shapes.");
    public final Feature license = new Feature(8, "Presets and Recent Files", "Dash pattern presets, and recent drawings when importing layers.");
    public final Feature licenceState = new Feature(9, "Gradient Stops", "Insert more stops in a gradient.");

    private final Feature[] features = {adFree, objectPropertiesDialog, lockingAndGrouping, unlimitedLayers,
            exportSvg, expandedFeature, featureSource, state, license, licenceState};

    public Version getVersion() {
        return version;
    }

    public Feature[] getFeatures() {
        return features;
    }

    /** The menu title: the app's name, marked in the Pro edition. */
    public String getAppName() {
        String name = App.getContext().getString(R.string.app_name);
        // In the Pro edition the name gets " Pro" appended.
        return version == Version.Pro ? name + " Pro" : name;
    }

    /** Asks billing whether the premium product is bought and sets the edition from the answer. */
    public void refreshVersion() {
        BillingRequests.enqueue(new BillingRequests.PurchaseRequest(App.getPremiumSku(),
                (sku, pending, purchased) -> version = purchased ? Version.Pro : Version.Free));
    }

    /**
     * A premium feature: unlocked in the Pro edition only.
     */
    public class Feature {
        private final int id;
        private final String name;
        private final String description;

        Feature(int id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        /**
         * The same test for every feature: only the edition matters, never the id.
         */
        public boolean isAvailable() {
            return version == Version.Pro;
        }

        /**
         * Named as its callers read it: true while the feature may be used, the value that
         * FeatureLock.setLocked takes.
         */
        public boolean isLocked() {
            return isAvailable();
        }
    }

    /**
     * The lock state of one feature as a view shows it; the owner sets it again from the feature
     * when it resumes. As its callers use them, setLocked takes, and isLocked and isUnlocked
     * return, whether the feature may be used: a locked layout shuts while they are false.
     */
    public static class FeatureLock {
        private final Feature feature;
        /**
         * A copy of the feature's state, which stays as it is until setLocked or refresh updates
         * it.
         */
        private boolean available;
        private View view = null;

        public FeatureLock(Feature feature) {
            this.feature = feature;
            // Taken once here; a later change of edition does not reach this lock by itself.
            this.available = feature.isLocked();
        }

        public Feature getFeature() {
            return feature;
        }

        public synchronized boolean isLocked() {
            return available;
        }

        public boolean isUnlocked() {
            return isLocked();
        }

        /** Sets the lock and redraws the locked view that shows it. */
        public void setLocked(boolean available) {
            final View shown;
            // The write and the view read share the monitor so a concurrent attach is not missed;
            // the redraw request is made outside it, and postInvalidate may be called from any
            // thread.
            synchronized (this) {
                this.available = available;
                shown = view;
            }
            if (shown != null) shown.postInvalidate();
        }

        /** Reads the lock again from the feature, when featureId is this lock's feature. */
        public void refresh(int featureId) {
            // Locks for other features ignore the call, so one id can be sent to every lock.
            if (feature.getId() == featureId) {
                setLocked(feature.isLocked());
            }
        }

        /**
         * Keeps one view; a later attach replaces the earlier one, which then gets no more
         * redraws.
         */
        synchronized void attach(View shown) {
            view = shown;
        }

        /** Opens the premium screen for this lock's feature from the current activity. */
        void openFeature() {
            // With no current activity the tap does nothing.
            AppActivity activity = App.getCurrentActivity();
            if (activity != null) {
                AppFeatureActivity.launchForFeature(activity.getActivityRequest(), feature.getId());
            }
        }
    }

    /** A null lock (a menu without a feature) is never locked. */
    private static boolean isLocked(FeatureLock lock) {
        // isUnlocked returns the cached available flag, so a lock counts as locked while that flag
        // is false.
        return lock != null && !lock.isUnlocked();
    }

    /** Takes the touch while the lock is locked, opening the premium screen when it ends. */
    private static boolean takeLockedTouch(FeatureLock lock, MotionEvent event) {
        // Every event of a locked touch is consumed, and the screen opens only on ACTION_UP, so
        // one tap opens it once.
        if (!isLocked(lock)) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) lock.openFeature();
        return true;
    }

    /**
     * A column whose children are shaded and take no touch while the lock is locked; a tap on it
     * then opens the premium screen.
     */
    public static ColumnLayout createLockedLayout(Context context, final FeatureLock lock, int orientation) {
        ColumnLayout layout = new ColumnLayout(context, orientation) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // Intercepting while locked sends the whole touch to this layout's onTouchEvent,
                // so the children get none of it.
                return isLocked(lock) || super.onInterceptTouchEvent(ev);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return takeLockedTouch(lock, event) || super.onTouchEvent(event);
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                // The shade is drawn after the children so it covers them.
                super.dispatchDraw(canvas);
                if (isLocked(lock)) canvas.drawColor(LOCK_SHADE);
            }
        };
        // Attaching lets setLocked redraw this layout when the state changes.
        if (lock != null) lock.attach(layout);
        return layout;
    }

    /**
     * A text button that, while the lock is locked, is shaded and opens the premium screen when
     * tapped instead of passing the click on.
     */
    public static TextButton createLockedOverlay(Context context, String text, final FeatureLock lock) {
        TextButton button = new TextButton(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return takeLockedTouch(lock, event) || super.onTouchEvent(event);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // Drawn after the button's own content, so the text is shaded too.
                if (isLocked(lock)) canvas.drawColor(LOCK_SHADE);
            }
        };
        button.setText(text);
        // Attached so setLocked redraws the button.
        if (lock != null) lock.attach(button);
        return button;
    }
}
