// Stand-in for the Android-only part of OpenCV (org.opencv.android), which no registry here serves;
// it bridges to the served OpenCV Java API (org.openpnp:opencv) and its native library.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.nio.ByteBuffer;

public class Utils {

    /**
     * Copies an ARGB_8888 bitmap into mat as 4-channel RGBA.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        // Takes 4 bytes per pixel, so an RGB_565 bitmap, which OpenCV's accepts, gives wrong
        // colours here.
        byte[] pixels = new byte[bmp.getWidth() * bmp.getHeight() * 4];
        bmp.copyPixelsToBuffer(ByteBuffer.wrap(pixels));
        mat.create(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC4);
        mat.put(0, 0, pixels);
    }

    /**
     * Copies an RGBA, RGB or gray mat of the bitmap's size into the ARGB_8888 bitmap.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (mat.rows() != bmp.getHeight() || mat.cols() != bmp.getWidth()) {
            throw new IllegalArgumentException("Mat and Bitmap differ in size");
        }
        Mat rgba = mat;
        if (mat.channels() == 3) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        } else if (mat.channels() == 1) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        }
        byte[] pixels = new byte[bmp.getWidth() * bmp.getHeight() * 4];
        rgba.get(0, 0, pixels);
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        if (rgba != mat) rgba.release();
    }
}
