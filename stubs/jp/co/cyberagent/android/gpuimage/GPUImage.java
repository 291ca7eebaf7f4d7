// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage): no registry here serves that
// layout and OpenGL cannot run here, so the filters the app uses are computed on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
    private Bitmap mCurrentBitmap;
    private GPUImageFilter mFilter = new GPUImageFilter();

    /**
     * Context is ignored: there is no OpenGL ES 2.0 check, which GPUImage makes and throws on.
     */
    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        mCurrentBitmap = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        mFilter = filter;
    }

    /**
     * A new bitmap: the image with the filter applied. The image itself is left as it was.
     */
    public Bitmap getBitmapWithFilterApplied() {
        int width = mCurrentBitmap.getWidth();
        int height = mCurrentBitmap.getHeight();
        int[] pixels = new int[width * height];
        mCurrentBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(mFilter.apply(pixels, width, height), 0, width, 0, 0, width, height);
        return result;
    }

    public void deleteImage() {
        mCurrentBitmap = null;
    }
}
