/*
 * Provides a FragmentActivity base that keeps one screen-orientation lock shared by all its
 * activities, stores it in the "GlobalData" preferences and requests it again in onCreate. An
 * activity can carry a named ActivityRequest, which is registered with a static TagDispatcher from
 * onResumeFragments until onPause or onDestroy, so a request resolves to the instance that is
 * currently live. Subclasses plug in through setupContent, pauseContent, resumeContent,
 * saveExtraState and getExtraState, which the final onCreate, onPause and
 * onRetainCustomNonConfigurationInstance call. A picker flow stores one pending AppTag and request
 * code, launches with request code 500 and routes the resolved result back in onActivityResult,
 * saving the pending request across recreation.
 */
package com.pelretix.vectordraw;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelretix.vectordraw.util.IntentUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Application "root" activity. Contains a few features and helpful things like persistent orientation.
 */
public abstract class AppActivity extends FragmentActivity implements ResultReceiver {
  /**
   * Each code is an ActivityInfo screen-orientation value, so fromCode can take the result of
   * computeRequestedOrientation directly; Normal's 2 is SCREEN_ORIENTATION_USER. On API 8 and
   * below the reverse entries reuse 0 and 1.
   */
  public enum ScreenOrientation {
    Normal(2),
    Landscape(0),
    Portrait(1),
    ReverseLandscape(Build.VERSION.SDK_INT > 8 ? 8 : 0),
    ReversePortrait(Build.VERSION.SDK_INT > 8 ? 9 : 1);

    int code;

    ScreenOrientation(final int code) {
      this.code = code;
    }

    /**
     * Checks run in the order shown, so a code shared by two entries resolves to the first: on API
     * 8 and below code 0 gives Landscape, not ReverseLandscape. Any unmatched code, such as -1,
     * gives Normal.
     */
    public static ScreenOrientation fromCode(final int code) {
      if (code == Landscape.code) {
        return Landscape;
      }
      if (code == Portrait.code) {
        return Portrait;
      }
      if (code == ReverseLandscape.code) {
        return ReverseLandscape;
      }
      if (code == ReversePortrait.code) {
        return ReversePortrait;
      }
      return Normal;
    }
  }

  /**
   * Holds the one orientation shared by every AppActivity as static state; each access takes
   * orientationLock, so a read, change and save happen as one step.
   */
  public static class OrientationManager {
    private final static Object orientationLock = new Object();

    /**
     * Stays Normal, meaning unlocked, until loadOrientation reads the saved value or an activity
     * adopts its current orientation.
     */
    private static ScreenOrientation currentOrientation = ScreenOrientation.Normal;

    public static boolean isLocked()
    {
      synchronized (orientationLock)
      {
        return currentOrientation != ScreenOrientation.Normal;
      }
    }

    /**
     * Reads the code written by saveOrientation; a missing key falls back to Normal's code.
     */
    public static void loadOrientation() {
      synchronized (orientationLock) {
        final SharedPreferences pref = App.getContext().getSharedPreferences("GlobalData", MODE_PRIVATE);

        currentOrientation =
          ScreenOrientation.fromCode(pref.getInt("GlobalOrientation", ScreenOrientation.Normal.code));
      }
    }

    /**
     * Derives the lock from how the given activity is showing right now, saves it only when it
     * differs, then requests it on that activity. Example: a device held upside down in portrait
     * gives ReversePortrait, code 9 on API 9 and up, which is saved and applied.
     */
    static void updateOrientation(AppActivity activity) {
      synchronized (orientationLock) {
        final ScreenOrientation newOrientation = activity.getScreenOrientation();

        if (currentOrientation != newOrientation) {
          currentOrientation = newOrientation;
          saveOrientation();
        }

        activity.setScreenOrientation(currentOrientation);
      }
    }

    static void applyCurrent(AppActivity activity) {
      synchronized (orientationLock) {
        activity.setScreenOrientation(currentOrientation);
      }
    }

    /**
     * Clears the lock, saves Normal and hands the activity code 2, so the user's rotation setting
     * applies again.
     */
    static void resetToNormal(AppActivity activity) {
      synchronized (orientationLock) {
        currentOrientation = ScreenOrientation.Normal;
        saveOrientation();
        activity.setScreenOrientation(currentOrientation);
      }
    }


    static void saveOrientation() {
      synchronized (orientationLock) {
        final SharedPreferences pref = App.getContext().getSharedPreferences("GlobalData", MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = pref.edit();

        preferencesEditor.putInt("GlobalOrientation", currentOrientation.code);
        // commit writes synchronously while the lock is held, so the stored value matches
        // currentOrientation when this returns.
        preferencesEditor.commit();
      }
    }
  }

  /**
   * Keyed by each activity's ActivityRequest; activities are added in onResumeFragments and
   * removed in onPause and onDestroy, so findItem only finds an activity between resume and pause.
   */
  private static TagDispatcher<AppActivity> requestTracker = new TagDispatcher<AppActivity>() {

    @Override
    public AppTag tagOf(AppActivity o) {
      return o.getActivityRequest();
    }
  };

  /**
   * A named tag that finds its AppActivity through requestTracker instead of holding a reference,
   * so it can be stored in a Bundle and still reach whichever instance is registered after
   * recreation.
   */
  public static class ActivityRequest extends AppTag {
    public ActivityRequest(String tag, int requestCode) {
      super(tag, requestCode);
    }

    public ActivityRequest(String tag) {
      super(tag);
    }

    @Override
    public FragmentManager createFragment() {
      AppActivity activity = getActivity();
      // Null when no matching activity is registered, for example while it is paused.
      return activity != null ? activity.getSupportFragmentManager() : null;
    }

    @Override
    public void deliverResult(int requestCode, Object result) {
      // Hands the result to requestTracker.deliverOrQueue with this tag rather than calling the
      // activity directly.
      requestTracker.deliverOrQueue(this, requestCode, result);
    }

    public AppActivity getActivity() {
      return requestTracker.findItem(this);
    }
  }

  private final static AtomicInteger viewIdCounter = new AtomicInteger(1);

  /**
   * Returns a fresh view id; API 17 and up delegate to View.generateViewId.
   */
  @SuppressLint("NewApi")
  public static int newViewId() {
    if (Build.VERSION.SDK_INT < 17) {
      // Old way
      for (; ; ) {
        final int result = viewIdCounter.get();
        // aapt-generated IDs have the high byte 0; clamp to [1..0xFFFFFF]
        int newValue = result + 1;
        if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
        // compareAndSet fails and the loop retries if another thread moved the counter in between,
        // so no two callers get the same value. Example: a caller reading 0x00FFFFFF receives
        // 0x00FFFFFF and leaves the counter at 1.
        if (viewIdCounter.compareAndSet(result, newValue)) {
          return result;
        }
      }
    } else {
      // New way
      return View.generateViewId();
    }
  }

  /**
   * Stays null when the activity is built without a name; tagOf then returns null for it.
   */
  private ActivityRequest activityRequest = null;
  /**
   * Target and code for the result of the picker started by startResultActivity; kept across
   * recreation in the "TAG_REQUEST" bundle and cleared once request 500 returns.
   */
  private AppTag pendingResult = null;
  private int pendingRequestCode = -1;
  /**
   * Last code passed to setRequestedOrientation through setScreenOrientation.
   */
  int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

  private void clearPendingResult() {
    pendingResult = null;
    pendingRequestCode = -1;
  }

  public final ActivityRequest getActivityRequest() {
    return activityRequest;
  }

  /**
   * Returns what onRetainCustomNonConfigurationInstance stored from getExtraState before the last
   * configuration change.
   */
  protected final Object getRetainedObject() {
    return super.getLastCustomNonConfigurationInstance();
  }

  public AppActivity() {

  }

  protected AppActivity(String requestName) {
    this(requestName, BannerAdController.isAdEnabled());
  }

  protected AppActivity(String requestName, boolean useAds) {
    // A null requestName leaves activityRequest null.
    if (requestName != null) {
      activityRequest = new ActivityRequest(requestName);
    }
  }

  protected void setupContent(Bundle savedInstanceState) {

  }

  protected void pauseContent() {

  }

  protected void resumeContent() {

  }

  protected Object getExtraState() {
    return null;
  }

  protected void saveExtraState(Bundle outState) {

  }

  public void applyGlobalOrientation() {
    OrientationManager.applyCurrent(this);
  }

  /**
   * Combines display rotation with the configuration orientation. Rotations 0 and 1 give the plain
   * portrait or landscape code, 2 and 3 give the reversed one, which on API 8 and below falls back
   * to the plain code. Example: rotation 3 in landscape gives REVERSE_LANDSCAPE, code 8. Any other
   * combination returns USER, which fromCode turns into Normal.
   */
  public int computeRequestedOrientation() {
    final int orientation = getResources().getConfiguration().orientation;
    final int deviceRotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();

    final int SCREEN_ORIENTATION_REVERSE_LANDSCAPE2 =
      Build.VERSION.SDK_INT <= 8 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    final int SCREEN_ORIENTATION_REVERSE_PORTRAIT2 =
      Build.VERSION.SDK_INT <= 8 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

    if(deviceRotation == 0 || deviceRotation == 1)
    {
      if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      }
    }
    else if (deviceRotation == 2 || deviceRotation == 3)
    {
      if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        return SCREEN_ORIENTATION_REVERSE_PORTRAIT2;
      } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        return SCREEN_ORIENTATION_REVERSE_LANDSCAPE2;
      }
    }

    return ActivityInfo.SCREEN_ORIENTATION_USER;
  }

  public ScreenOrientation getScreenOrientation() {
    return ScreenOrientation.fromCode(computeRequestedOrientation());
  }

  public void adoptScreenOrientation() {
    OrientationManager.updateOrientation(this);
  }

  public void setScreenOrientation(ScreenOrientation orientation) {
    // Records the code in requestedOrientation before requesting it.
    setRequestedOrientation(requestedOrientation = orientation.code);
  }

  public void resetOrientation() {
    OrientationManager.resetToNormal(this);
  }

  /**
   * Stores the target before launching so onActivityResult can route the result; with no picker
   * intent nothing launches and the pending request stays set until a request 500 returns or
   * another call overwrites it.
   */
  public void startResultActivity(AppTag appTag, int requestCode) {
    setPendingRequest(appTag, requestCode);
    Intent intent = IntentUtils.createPickerIntent();
    if (intent != null) {
      startActivityForResult(intent, 500);
    }
  }

  private void setPendingRequest(AppTag appTag, int requestCode) {
    pendingResult = appTag;
    pendingRequestCode = requestCode;
  }

  @Override
  public void receiveResult(int requestCode, Object result) {

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // Only request code 500 belongs to the picker flow; the pending request is cleared after it
    // whether the result was delivered, cancelled or not resolvable.
    if (requestCode == 500) {
      if (resultCode == RESULT_OK && intent != null) {
        Object result = IntentUtils.resolveResult(intent);
        if (pendingResult != null && result != null) {
          pendingResult.deliverResult(pendingRequestCode, result);
        }
      }

      clearPendingResult();
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Turns on dithering and applies the window pixel format from App each time the window
    // attaches.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_DITHER,
            WindowManager.LayoutParams.FLAG_DITHER);

    getWindow().setFormat(App.getWindowFormat());

    App.onWindowAttached();
  }

  @SuppressLint("InlinedApi")
  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Restores this activity's own request tag and any pending picker request written by
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      AppTag tag = AppTag.fromBundle("AppActivity", savedInstanceState);
      if (tag instanceof ActivityRequest) {
        activityRequest = (ActivityRequest) tag;
      }

      Bundle requestBundle = savedInstanceState.getBundle("TAG_REQUEST");
      if (requestBundle != null) {
        pendingResult = AppTag.fromBundle("AppActivity", requestBundle);
        pendingRequestCode = AppTag.getRequestCode("AppActivity", requestBundle);
      }
    }

    // Request the adoption of the previously set orientation lock
    applyGlobalOrientation();

    // Runs after the tags are restored and the orientation is requested, so subclasses see
    // activityRequest and pendingResult already set.
    setupContent(savedInstanceState);

    App.onActivityCreated(this);
  }

  @Override
  protected final void onDestroy() {
    super.onDestroy();
    // Removes this activity from requestTracker; only onResumeFragments adds it back.
    requestTracker.unregister(this);
  }

  @Override
  protected final void onPause() {
    super.onPause();
    pauseContent();
    App.onActivityPaused(this);

    // Unregistered while paused and registered again on resume
    requestTracker.unregister(this);

  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    saveExtraState(outState);

    if (activityRequest != null) {
      // Written under the "AppActivity" key that onCreate reads back with AppTag.fromBundle.
      activityRequest.saveToBundle("AppActivity", outState);
    }

    if (pendingResult != null) {
      Bundle requestBundle = new Bundle();
      // Kept in a nested bundle so it does not clash with the activity's own request, saved above
      // under the same "AppActivity" key.
      pendingResult.putRequestCode("AppActivity", pendingRequestCode, requestBundle);
      outState.putBundle("TAG_REQUEST", requestBundle);
    }
  }

  @SuppressLint("NewApi")
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
  }

  @Override
  public final Object onRetainCustomNonConfigurationInstance() {
    // Whatever getExtraState returns survives a configuration change and is read back through
    // getRetainedObject.
    return getExtraState();
  }

  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();
    // Registers with requestTracker before resumeContent, so requests resolve to this activity
    // while subclass content resumes.
    requestTracker.register(this);
    App.onActivityResumed(this);
    resumeContent();
  }

}
