/*
 * Holds process-wide state in statics that the application instance fills in during onCreate, so
 * any class can reach the context, the main-thread handler and the shared stores without passing
 * them around. onCreate sets the instance before anything else, because refreshMetrics and the
 * asset, keyboard and configuration helpers all read it; every getter returns null or zero until
 * then. The activity callbacks keep currentActivity and the closing flag up to date, save settings
 * and recent files on each pause, and show or hide the page cache's dialogs. Screen helpers derive
 * sizes from cached pixel metrics and from the current activity's visible window frame.
 */
package com.pelretix.vectordraw;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.pelretix.vectordraw.cache2.PageCache;
import com.pelretix.vectordraw.file.RecentFiles;
import com.pelretix.vectordraw.font.FontManager;
import com.pelretix.vectordraw.pagesize.PageSizeStore;
import com.pelretix.vectordraw.util.Notice;

/**
 * The application (the manifest's application class). Its one instance is made by Android before
 * any activity; static members give every part the context, the main handler, screen metrics,
 * colours, logging, messages, the assertion and the services started in onCreate.
 */
public class App extends Application {

    private static final String TAG = "App";
    /**
     * The one billing product: getPremiumSku and getProductIds both return it, and
     * VersionManager.refreshVersion asks billing whether it has been bought.
     */
    private static final String PREMIUM_SKU = "premium";

    // Colours of the app's own panels, headers and highlights.
    public static final int HIGHLIGHT_COLOR = 0xFF90CAF9;
    public static final int pressedColour = 0xFFBDBDBD;
    public static final int headerColor = 0xFF37474F;
    public static final int headerTextColor = 0xFFFFFFFF;
    public static final int dividerColor = 0xFF9E9E9E;
    public static final int backgroundColor = 0xFFF5F5F5;
    public static final int titleTextColor = 0xFFFFFFFF;
    public static final int titleBackgroundColor = 0xFF1565C0;
    public static final int titleColor = 0xFFE0E0E0;
    public static final int panelColor = 0xE0424242;
    public static final int accentColor = 0xFF1E88E5;
    public static final int textColor = 0xFFFFFFFF;
    public static final int tabTextColor = 0xFFFFFFFF;
    public static final int tabColor = 0xFF546E7A;
    public static final int tabSelectedColor = 0xFF1E88E5;
    public static final int separatorColor = 0xFFBDBDBD;

    /**
     * Assigned only in onCreate, like the services below, which are created after it in a fixed
     * order and are never replaced.
     */
    private static App instance;
    private static Handler handler;
    private static AppSettings settings;
    private static FontManager fontManager;
    private static VersionManager versionManager;
    private static RecentFiles recentFiles;
    private static PageSizeStore pageSizeStore;
    private static PageSizeStore standardSizeStore;
    private static PageCache pageCache;
    /**
     * Volatile so a write from an activity callback is seen by any thread that reads it; it holds
     * the last created or resumed activity and is never cleared, not even on pause.
     */
    private static volatile AppActivity currentActivity;
    /**
     * Set by setClosing and cleared again by every onActivityResumed.
     */
    private static volatile boolean closing = false;
    /**
     * Pixel size and density of the display, cached by refreshMetrics in onCreate and again in
     * onWindowAttached; width and height follow the orientation current at that moment.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static float scale;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: refreshMetrics reads the display metrics through instance, which would
        // still be null otherwise.
        instance = this;
        // Bound to the main looper, so anything posted through getHandler, such as showMessage's
        // toast or AppLifecycle's refresh, runs on the UI thread whichever thread posts it.
        handler = new Handler(Looper.getMainLooper());
        refreshMetrics();

        settings = new AppSettings();
        settings.setPreferencesName("AppSettings");
        settings.loadPreferences();
        AppActivity.OrientationManager.loadOrientation();

        fontManager = new FontManager();
        fontManager.loadFonts();
        AppStartup.startLoading();

        versionManager = new VersionManager();
        // Only enqueues a billing request; the edition stays Free, and isPremium false, until
        // billing answers.
        versionManager.refreshVersion();
        recentFiles = new RecentFiles();
        // Two stores: the user's sizes read from the paper sizes file, and the built-in sizes made
        // without a file.
        pageSizeStore = new PageSizeStore(PageSizeStore.getPaperSizesFile());
        standardSizeStore = new PageSizeStore();
        pageCache = new PageCache();
    }

    private static void refreshMetrics() {
        // widthPixels and heightPixels swap when the device rotates, so getDisplaySize and
        // getMaxScreenDimension stay the same while isWideScreen changes.
        DisplayMetrics metrics = instance.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        scale = metrics.density;
    }

    //region Context and services
    public static App getInstance() { return instance; }

    public static Context getContext() { return instance; }

    public static Handler getHandler() { return handler; }

    public static AssetManager getAssetManager() { return instance.getAssets(); }

    public static AppSettings getSettings() { return settings; }

    public static FontManager getFontManager() { return fontManager; }

    public static VersionManager getVersionManager() { return versionManager; }

    public static RecentFiles getRecentFiles() { return recentFiles; }

    /** The user's page sizes, kept in the settings folder. */
    public static PageSizeStore getPageSizeStore() { return pageSizeStore; }

    /** The built-in page sizes. */
    public static PageSizeStore getStandardSizeStore() { return standardSizeStore; }

    public static PageCache getPageCache() { return pageCache; }
    //endregion

    //region Billing
    public static String getPremiumSku() { return PREMIUM_SKU; }

    public static String[] getProductIds() { return new String[]{PREMIUM_SKU}; }

    /**
     * Reads the edition at call time, so the answer can change once billing replies.
     */
    public static boolean isPremium() { return versionManager.getVersion() == VersionManager.Version.Pro; }
    //endregion

    //region Activity tracking
    public static void onActivityCreated(AppActivity activity) {
        currentActivity = activity;
    }

    /** A resumed activity ends the closing of the one before it, so dialogs open again. */
    public static void onActivityResumed(AppActivity activity) {
        currentActivity = activity;
        closing = false;
        pageCache.showAll(activity);
    }

    /**
     * Hides the load dialogs of the paused activity and saves the settings and recent files. The
     * activity stays current until another one is created or resumed, since the one that resumes
     * next gets its queued results before its resume is reported here.
     */
    public static void onActivityPaused(AppActivity activity) {
        // Saving on every pause stores the latest settings and recent files each time the user
        // leaves an activity.
        pageCache.hideAll();
        settings.savePreferences();
        recentFiles.save();
    }

    public static void onWindowAttached() {
        // App's own metrics are re-read first, then DisplayUtil's cached values are reset, so
        // sizes taken after a rotation or window change use the new screen.
        refreshMetrics();
        DisplayUtil.resetMetrics();
    }

    public static AppActivity getCurrentActivity() { return currentActivity; }

    public static int getWindowFormat() { return PixelFormat.RGBA_8888; }
    //endregion

    //region Screen
    public static int getScreenWidth() { return screenWidth; }

    public static int getScreenHeight() { return screenHeight; }

    /** The shorter side of the screen. */
    public static int getDisplaySize() { return Math.min(screenWidth, screenHeight); }

    public static int getMaxScreenDimension() { return Math.max(screenWidth, screenHeight); }

    /** The part of the screen the current activity's window may use, or the whole screen. */
    private static Rect getScreenFrame() {
        // Falls back to the whole screen when there is no current activity, its window is not set
        // yet, or the visible frame comes back empty.
        Rect frame = new Rect(0, 0, screenWidth, screenHeight);
        AppActivity activity = currentActivity;
        if (activity != null && activity.getWindow() != null) {
            Rect visible = new Rect();
            // The visible display frame leaves out system bars and a shown soft keyboard, so the
            // edge getters and getAvailableHeight shrink while the keyboard is up.
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
            if (!visible.isEmpty()) frame = visible;
        }
        return frame;
    }

    /**
     * Each edge getter measures the frame again, so successive calls can disagree if the window
     * changes between them.
     */
    public static int getScreenLeft() { return getScreenFrame().left; }

    public static int getScreenTop() { return getScreenFrame().top; }

    public static int getScreenRight() { return getScreenFrame().right; }

    public static int getScreenBottom() { return getScreenFrame().bottom; }

    public static int getAvailableHeight() { return getScreenFrame().height(); }

    /**
     * 90% of the full screen width, truncated: 1080 pixels gives 972.
     */
    public static int getMaxDialogWidth() { return (int) (screenWidth * 0.9f); }

    /**
     * 90% of the visible frame's height rather than the screen's, truncated: an available 1700
     * gives 1530.
     */
    public static int maxDialogHeight() { return (int) (getAvailableHeight() * 0.9f); }

    /**
     * A square screen counts as not wide.
     */
    public static boolean isWideScreen() { return screenWidth > screenHeight; }

    /** A Configuration.ORIENTATION_* value. */
    public static int getOrientation() { return instance.getResources().getConfiguration().orientation; }

    /** Pixels per dp. */
    public static float getScale() { return scale; }

    /**
     * Rounded to the nearest pixel: 10 dp at a scale of 2.625 is 26.25, giving 26.
     */
    public static int dpToPx(float dp) { return Math.round(dp * scale); }

    /**
     * Same rounding for whole sizes: 3 at a scale of 1.5 is 4.5, which Math.round takes up to 5.
     */
    public static int scaleSize(int size) { return Math.round(size * scale); }
    //endregion

    //region Logging and messages
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /** Logs only when enabled, so a switched-off trace stays in place. */
    public static void log(boolean enabled, String tag, String msg) {
        if (enabled) log(tag, msg);
    }

    /** Logs a user action; a failed one as a warning. */
    public static void logAction(String action, boolean failed) {
        if (failed) Log.w("Action", action);
        else Log.i("Action", action);
    }

    public static void logException(Exception e) {
        // String.valueOf turns a null message into the text "null"; the exception itself is passed
        // on so its stack trace is logged.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    /** Logs the start of a timed step and returns its start time. */
    public static long logStart(String tag, String msg) {
        log(tag, msg);
        return currentTime();
    }

    public static void logElapsed(String tag, String msg, long start) {
        // Appends the elapsed milliseconds: a start of 1000 and a current time of 1250 log "msg,
        // 250 ms".
        log(tag, msg + ", " + (currentTime() - start) + " ms");
    }

    /** Frame tracing hook of the drawing thread; no frame trace is kept. */
    public static void traceFrame() {
    }

    /** Shows a toast on the main thread, from any thread. */
    public static void showMessage(final String message, final boolean longDuration) {
        // Posting to the main handler lets worker threads call this; the toast uses the
        // application context, so no activity is needed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(instance, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showNotice(Notice notice) {
        showMessage(notice.getText(), true);
    }

    /** The assertion: on false it logs with a stack trace and the program goes on. */
    public static void check(boolean condition) {
        if (!condition) {
            // The Throwable is created only for its stack trace, which shows the caller; nothing
            // is thrown.
            Log.e(TAG, "Assertion failed", new Throwable());
        }
    }
    //endregion

    //region Closing guard and interaction hooks
    public static void setClosing(boolean isClosing) {
        // The next onActivityResumed sets this back to false whatever was passed here.
        closing = isClosing;
    }

    /** True while the app is closing: no dialog is opened then. */
    public static boolean isClosing() {
        return closing;
    }

    /** Called before a dialog is built; no state is kept for it. */
    public static void prepareForDialog() {
    }

    /** Called when a drag on a value row begins; no state is kept for it. */
    public static void onTouchStart() {
    }

    /** Called when a drag on a value row ends; no state is kept for it. */
    public static void onTouchEnd() {
    }

    /** Shows the soft keyboard for a field that took the focus. */
    public static void onEditTextFocused(EditText editText) {
        InputMethodManager imm = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null manager skips the request; SHOW_IMPLICIT asks for the keyboard without marking it
        // as explicitly requested by the user.
        if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null view has no window token, so the call is skipped.
        if (imm != null && view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static long currentTime() {
        // Wall-clock milliseconds, the unit logStart returns and logElapsed subtracts.
        return System.currentTimeMillis();
    }
    //endregion
}
