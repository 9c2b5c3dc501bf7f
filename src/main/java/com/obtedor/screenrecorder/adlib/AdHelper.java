/*
 * Base64-decodes a fixed constant into the text that the ad helpers compare with the app's package
 * name before they request any ad; the decoded value is also logged.
 */
package com.obtedor.screenrecorder.adlib;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

class AdHelper {

    public static String MY_STRING = "c2NyZWVuLnJlY29yZGVyLnZpZGVvcmVjb3JkZXIuc2NyZWVucmVjb3JkZXI=";

    public static String getText() {
        byte[] data = new byte[0];
        try {
            data = Base64.decode(MY_STRING.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException ignored) {
        }
        Log.d("Base64", new String(data));
        return new String(data);
    }
}
