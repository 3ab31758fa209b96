// Stand-in for com.google.android.gms.ads.AdRequest (the ads service, which is not rebuilt here):
// a request for the placeholder banner; its options have nothing to steer.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A request for one ad.
 */
public class AdRequest {

    private AdRequest() {
    }

    /** No ad network knows this device, so it is never one of the named test devices. */
    public boolean isTestDevice(Context context) {
        return false;
    }

    /** Collects the options of a request. */
    public static class Builder {

        /**
         * Drops the id; the ads SDK keeps it so that device gets test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
