// Stand-in for the Google Mobile Ads (AdMob) SDK (not the real SDK): only what this app calls.
package com.google.android.gms.ads;

public class AdRequest {
    /** The code every load fails with here: there is no ad network. */
    static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
