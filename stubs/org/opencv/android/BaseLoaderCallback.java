// Stand-in for the Android-only part of OpenCV (org.opencv.android), which no registry here serves;
// it bridges to the served OpenCV Java API (org.openpnp:opencv) and its native library.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        // Only logs a failure, where OpenCV's version shows dialogs for some statuses.
        if (status != SUCCESS) {
            Log.e("OpenCV", "OpenCV could not be loaded, status " + status);
        }
    }
}
