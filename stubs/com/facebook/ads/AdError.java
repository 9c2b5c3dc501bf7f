// Stand-in for the Facebook Audience Network SDK (not the real SDK): only what this app calls.
package com.facebook.ads;

/** The error given to listeners; there is no ad network here, so every load fails with one. */
public class AdError {
    AdError() {
    }
}
