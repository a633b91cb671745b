/*
 * Stand-in for Google Mobile Ads' AdRequest (play-services-ads, not served by Maven Central):
 * only the members the app calls.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        /** The news list's test device; requests carry nothing further here. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
