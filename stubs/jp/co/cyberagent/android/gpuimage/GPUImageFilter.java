// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage): no registry here serves that
// layout and OpenGL cannot run here, so the filters the app uses are computed on the CPU.
package jp.co.cyberagent.android.gpuimage;

/**
 * The base filter, which leaves the image as it is.
 */
public class GPUImageFilter {
    int[] apply(int[] pixels, int width, int height) {
        return pixels;
    }
}
