// Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services, which is
// not rebuilt here): the availability check answers that the services are available.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

/**
 * Play services availability check; this stand-in always finds the services usable.
 */
public class GoogleApiAvailability {

    /** The result code meaning the services are available. */
    private static final int SUCCESS = 0;

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    /** No error is one the user can resolve, since none is ever reported. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** Shows nothing: there is no error dialog without Play services. */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        return false;
    }
}
