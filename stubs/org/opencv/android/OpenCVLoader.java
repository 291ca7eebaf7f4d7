// Stand-in for the Android-only part of OpenCV (org.opencv.android), which no registry here serves;
// it bridges to the served OpenCV Java API (org.openpnp:opencv) and its native library.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {
    private static boolean loaded;

    /**
     * Loads the native library that the served package carries; true when it is loaded.
     */
    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                Log.e("OpenCV", "Native library not loaded: " + e);
            }
        }
        return loaded;
    }

    /**
     * No OpenCV Manager app exists here: the callback hears INIT_FAILED.
     */
    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        // Answers at once, before initAsync returns, where OpenCV's answers later from its
        // service.
        callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
        return false;
    }
}
