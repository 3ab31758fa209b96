// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (the ads service,
// which is not rebuilt here): the app only receives it.
package com.google.android.gms.ads.initialization;

/**
 * The state of the ads SDK after it started.
 */
public class InitializationStatus {
}
