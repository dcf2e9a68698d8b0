/*
 * Holds a single eagerly created instance whose construction loads the rtk_norviro_jni native
 * library once, logging rather than throwing if loading fails.
 */
package com.norviro.tv;

import android.util.Log;

public class Load {
    private static final String TAG = "Load";
    /**
     * Created during class initialisation, so the first getInstance call triggers the library
     * load.
     */
    private static final Load sLoad = new Load();

    private Load() {
        try {
            System.loadLibrary("rtk_norviro_jni");
        } catch (Error e) {
            Log.e("rtk_norviro_jni", "WARNING: Could not load norviro_framework_jni natives");
            Log.e("rtk_norviro_jni", e.getMessage());
            Log.e("rtk_norviro_jni", e.getCause() + "");
        }
    }

    public static Load getInstance() {
        return sLoad;
    }
}
