// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage): no registry here serves that
// layout and OpenGL cannot run here, so the filters the app uses are computed on the CPU.
package jp.co.cyberagent.android.gpuimage;

/**
 * Inside the radius (a fraction of the image width) around the centre, an output pixel p samples
 * the input at centre + (p - centre) * f^2, f = 1 - scale * (r - d) / r, d its distance to the
 * centre. A positive scale bulges the centre out, a negative one pulls the surroundings in.
 */
public class GPUImageBulgeDistortionFilter extends GPUImageFilter {
    private float mRadius = 0.25f;
    private float mScale = 0.5f;

    public void setRadius(float radius) {
        mRadius = radius;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    @Override
    int[] apply(int[] pixels, int width, int height) {
        int[] result = pixels.clone();
        float centerX = width / 2f, centerY = height / 2f;
        float radius = mRadius * width;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float dx = x + 0.5f - centerX, dy = y + 0.5f - centerY;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                if (d >= radius) continue;
                float f = 1 - mScale * (radius - d) / radius;
                // Takes the nearest pixel, where GPUImage's texture lookup blends neighbours
                // linearly.
                int sx = clamp((int) (centerX + dx * f * f), width);
                int sy = clamp((int) (centerY + dy * f * f), height);
                result[y * width + x] = pixels[sy * width + sx];
            }
        }
        return result;
    }

    private static int clamp(int v, int size) {
        return Math.max(0, Math.min(size - 1, v));
    }
}
