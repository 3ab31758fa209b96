/*
 * Chooses between a banner view placed through a BannerAdHost and a single process-wide
 * interstitial controller, based on ad-free status and the interstitial setting. updateBanner is
 * where the choice is made; resumeBanner calls it after resuming the loader. Because isAdEnabled
 * returns false, refreshInterstitial does nothing and updateBanner's branch for users who are not
 * ad-free always releases the interstitial and tries the banner.
 */
package com.pelretix.vectordraw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.pelretix.vectordraw.ads.AdLifecycle;
import com.pelretix.vectordraw.ads.AdManager;

public class BannerAdController {
  public interface BannerAdHost {
    AppActivity getHostActivity();

    boolean attachView(View view);

    boolean detachView(View view);
  }

  /**
   * Keeps at most one interstitial, created from the current activity; refresh loads it when the
   * setting is on, drops it when the setting is off, and resumes it at most once per intervalMs.
   */
  public static class InterstitialAdController {
    private AdLifecycle interstitialAd = null;
    private long intervalMs = 5 * 60 * 1000; // 5 minutes
    private long lastShownTime = 0;

    InterstitialAdController() {
      // Starting the clock at construction makes the first resume also wait a full interval.
      lastShownTime = App.currentTime();
    }

    private synchronized void loadInterstitial() {
      if (interstitialAd != null) {
        return;
      }

      AppActivity appActivity = App.getCurrentActivity();
      if (appActivity != null) {
        interstitialAd = new AdLifecycle();
        interstitialAd.load(appActivity, new AdLifecycle.Callback() {
        }, "YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitialAd.onCreate(appActivity);
      }
    }

    private synchronized void releaseInterstitial() {
      if (interstitialAd != null) {
        interstitialAd.onPause();
        interstitialAd = null;
      }
    }

    public synchronized void refresh() {
      if (interstitialAd != null) {
        if (App.getSettings().isInterstitialAds()) {
          long curTime = App.currentTime();
          // Strict comparison: with lastShownTime 1000, a curTime of 301000 does not pass and
          // 301001 does.
          if (lastShownTime + intervalMs < curTime) {
            interstitialAd.onResume();
            lastShownTime = curTime;
          }
        } else {
          releaseInterstitial();
        }
      } else {
        if (App.getSettings().isInterstitialAds()) {
          loadInterstitial();
        }
      }
    }
  }

  /**
   * Shared by all controllers; the delay before adLoader.reset after a failed load.
   */
  private static long retryDelayMs = 240000;
  private final AdManager adLoader;
  private final BannerAdHost bannerAdHost;
  private View bannerView = null;
  private static InterstitialAdController interstitialController = new InterstitialAdController();

  public BannerAdController(Context context, BannerAdHost bannerAdHost) {
    adLoader = new AdManager();
    this.bannerAdHost = bannerAdHost;
    initAds(context);
  }

  private static void initAds(Context context) {
    AdManager.initialize(context, false, "YOUR_APP_KEY");
  }

  public static boolean isAdEnabled() {
    return false;
  }

  @SuppressLint("NewApi")
  private synchronized void loadBanner() {
    if (bannerView != null) {
      // Already shown
      return;
    }

    if (isAdFree()) {
      // Ad free mode active
      return;
    }

    // On a failed load the reset is posted retryDelayMs later on App's handler rather than run at
    // once.
    bannerView = adLoader.createBanner(bannerAdHost.getHostActivity(), new AdManager.BannerListener() {
      @Override
      public void onAdFailed(String error) {
        App.log("AppAdvert", "onAdFailedToLoad," + error);
        App.getHandler().postDelayed(new Runnable() {
          @Override
          public void run() {
            adLoader.reset();
          }
        }, retryDelayMs);
      }

      @Override
      public void onAdLoaded() {
      }
    }, "YOUR_BANNER_AD_UNIT_ID");

    if (bannerView != null) {
      // The software layer is set only on API 11 and up, where setLayerType exists.
      if (Build.VERSION.SDK_INT >= 11) {
        bannerView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      }
      // The loader is reset only when the host accepts the view; bannerView stays set either way,
      // so loadBanner will not build another.
      if (bannerAdHost.attachView(bannerView)) {
        adLoader.reset();
      }
    }
  }

  private synchronized void removeBanner() {
    if (bannerView != null) {
      adLoader.destroy();

      bannerAdHost.detachView(bannerView);
      // Clearing the field lets a later loadBanner create a new banner.
      bannerView = null;
    }
  }

  public static void refreshInterstitial() {
    if (isAdEnabled()) {
      interstitialController.refresh();
    }
  }

  public synchronized boolean isAdFree() {
    return App.getVersionManager().adFree.isAvailable();
  }

  /**
   * Ad-free removes both kinds of ad; otherwise interstitial mode replaces the banner and banner
   * mode replaces the interstitial.
   */
  public synchronized void updateBanner() {
    if (isAdFree()) {
      removeBanner();
      interstitialController.releaseInterstitial();
    } else {
      final AppSettings appSettings = App.getSettings();

      if (isAdEnabled() && appSettings.isInterstitialAds()) {
        removeBanner();
        interstitialController.loadInterstitial();
      } else {
        interstitialController.releaseInterstitial();
        loadBanner();
      }
    }
  }

  public synchronized void pauseBanner() {
    adLoader.pause();
  }

  public synchronized void resumeBanner() {
    adLoader.resume();
    updateBanner();
  }
}
