// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage): no registry here serves that
// layout and OpenGL cannot run here, so the filters the app uses are computed on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Maps each colour through a 512x512 table of 8x8 tiles of 64x64: blue picks the tile, blended
 * between the two nearest, red and green give the column and row inside it.
 */
public class GPUImageLookupFilter extends GPUImageFilter {
    private int[] mTable;

    public void setBitmap(Bitmap bitmap) {
        mTable = new int[512 * 512];
        bitmap.getPixels(mTable, 0, 512, 0, 0, 512, 512);
    }

    @Override
    int[] apply(int[] pixels, int width, int height) {
        int[] result = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            float blue = Color.blue(color) * 63 / 255f;
            // Red and green snap to the nearest table cell, where GPUImage's texture lookup
            // interpolates them.
            int red = Math.round(Color.red(color) * 63 / 255f);
            int green = Math.round(Color.green(color) * 63 / 255f);
            int low = mTable[index((int) Math.floor(blue), red, green)];
            int high = mTable[index((int) Math.ceil(blue), red, green)];
            float f = blue - (float) Math.floor(blue);
            result[i] = Color.argb(Color.alpha(color), mix(Color.red(low), Color.red(high), f),
                    mix(Color.green(low), Color.green(high), f), mix(Color.blue(low), Color.blue(high), f));
        }
        return result;
    }

    private static int index(int tile, int red, int green) {
        return ((tile / 8) * 64 + green) * 512 + (tile % 8) * 64 + red;
    }

    private static int mix(int a, int b, float f) {
        return Math.round(a + (b - a) * f);
    }
}
