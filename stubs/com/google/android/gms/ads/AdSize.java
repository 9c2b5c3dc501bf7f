// Stand-in for the Google Mobile Ads (AdMob) SDK (not the real SDK): only what this app calls.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
