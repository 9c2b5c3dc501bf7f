// Stand-in for the Facebook Audience Network SDK (not the real SDK): only what this app calls.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A plain FrameLayout, as the SDK's NativeAdLayout is. */
public class NativeAdLayout extends FrameLayout {
    public NativeAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
