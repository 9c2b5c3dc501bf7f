// Stand-in for the Facebook Audience Network SDK (not the real SDK): only what this app calls.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** The AdChoices slot; empty, as no ad is ever shown. */
public class AdOptionsView extends FrameLayout {
    public AdOptionsView(Context context, NativeAd ad, NativeAdLayout layout) {
        super(context);
    }
}
