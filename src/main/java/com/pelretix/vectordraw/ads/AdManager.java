/*
 * Owns at most one banner AdView per instance and forwards lifecycle calls to it. The static
 * initialize call records test mode and starts the Mobile Ads SDK; that shared static state is
 * guarded by the static lock, while instance methods synchronize on the manager itself.
 * createBanner replaces any earlier banner, builds a child-directed ad request and, in test mode,
 * registers this device as a test device by its hashed Android ID. Load results reach the caller
 * through BannerListener, and pause, resume and destroy act only while a banner exists.
 */
package com.pelretix.vectordraw.ads;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AdManager {

    private static final Object lock = new Object();

    private AdView adView = null;

    /**
     * Stays true until initialize sets it, so banners created before initialize use test requests.
     */
    private static boolean testMode = true;

    private static boolean initialized = false;

    /**
     * Returns the digest as 32 lowercase hex characters, or an empty string when the platform
     * lacks MD5; the bytes come from the platform default charset.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF stops negative bytes from sign-extending: byte -1 gives 255,
                // which prints as "ff" and not "ffffffff".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads single-digit values to two characters, so byte 10 becomes "0a" and every
                // byte adds exactly two characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void initialize(Context context, boolean testMode, String testDeviceId) {
        synchronized(lock) {
            AdManager.testMode = testMode;
            // initialized becomes true only when the SDK's completion callback runs, so a second
            // call made before that callback starts initialization again; test mode is updated on
            // every call.
            if(!initialized) {
                MobileAds.initialize(context,
                        initializationStatus -> {
                            synchronized (lock) {
                                initialized = true;
                            }
                        });
            }
        }
    }

    private static boolean isTestMode() {
        synchronized (lock) {
            return testMode;
        }
    }

    public synchronized void reset() {
    }

    public synchronized View createBanner(Activity activity, final BannerListener listener, String adUnitId) {
        // Destroying first keeps a single live AdView per manager.
        destroy();
        adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        if(isTestMode()){
            AdRequest.Builder builder = new AdRequest.Builder();
            // The test device id is the uppercased MD5 of the device's ANDROID_ID.
            String deviceId = md5(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)).toUpperCase(Locale.ENGLISH);
            builder.addTestDevice(deviceId);
            builder.tagForChildDirectedTreatment(true);
            AdRequest adRequest = builder.build();
            Log.v("Ads Test", "Admob Test Device ? " + deviceId + " " + adRequest.isTestDevice(activity));
            adView.loadAd(adRequest);
        }
        else{
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.tagForChildDirectedTreatment(true);
            AdRequest adRequest = builder.build();
            adView.loadAd(adRequest);
        }

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                listener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Only the numeric code is passed on, as text such as "errorCode = 3".
                listener.onAdFailed("errorCode = " + errorCode);
            }
        });
        return adView;
    }

    public synchronized void destroy() {
        if(adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    public synchronized void pause() {
        if(adView != null) {
            adView.pause();
        }
    }

    public synchronized void resume() {
        if(adView != null) {
            adView.resume();
        }
    }

    public interface BannerListener {
        public void onAdLoaded();
        public void onAdFailed(String errorCode);
    }
}
