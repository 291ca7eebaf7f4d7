// Stand-in for the Android-only part of OpenCV (org.opencv.android), which no registry here serves;
// it bridges to the served OpenCV Java API (org.openpnp:opencv) and its native library.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    // There is no OpenCV Manager app to load the library from.
    int INIT_FAILED = 255;

    void onManagerConnected(int status);
}
