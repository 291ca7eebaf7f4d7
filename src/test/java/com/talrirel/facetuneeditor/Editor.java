package com.talrirel.facetuneeditor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.Callable;

/** Opens the editor on a made photo and drives it as a user would. */
public class Editor {

    /** A noisy photo with a colour gradient and a dark spot at its centre, written as JPEG into the cache folder. */
    public static File photo(String name, int width, int height) throws Exception {
        // A fixed seed makes every call draw the same photo, so two editors opened in one test
        // start from identical pixels.
        Random random = new Random(7);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int n = random.nextInt(60);
                // The spot has a radius of 6 around the centre, found by integer division: (150,
                // 200) for a 300×400 photo.
                if (Math.hypot(x - width / 2, y - height / 2) < 6) {
                    bitmap.setPixel(x, y, Color.rgb(30, 15, 15));
                    continue;
                }
                // No channel passes 255: red tops out at 90 + 59 + 59 = 208. Red rises with x and
                // blue with y, so the photo's orientation can be read from colour.
                bitmap.setPixel(x, y, Color.rgb(90 + n + 60 * x / width, 70 + n, 60 + n + 60 * y / height));
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy, so decoded pixels differ slightly from those set here. Checks on this
            // photo compare against thresholds, not exact colours.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // setup() returns before the photo has loaded. Also stopping on isFinishing keeps tests of
        // unreadable photos from timing out.
        waitFor(() -> controller.get().mLoading != null || controller.get().isFinishing());
        return controller;
    }

    public static MainActivity open(File photo) {
        return launch(photo).get();
    }

    public static ActivityController<MainActivity> launch(File photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        return start(intent.putExtra("path", photo.getAbsolutePath()));
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static void waitFor(Callable<Boolean> condition) {
        // The limit is in wall-clock time, because the app's own threads run in real time.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
                // Runs tasks posted to the main looper, including results that background threads
                // post back. The sleep gives those threads time to run.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // One more pass runs tasks posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's thread has written the whole image file: it decodes and has stopped growing. */
    public static void waitForFile(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        // Held in an array so the lambda can update it. The -1 means the first poll never counts
        // as a stable length.
        long[] length = {-1};
        waitFor(() -> {
            long last = length[0];
            length[0] = file.length();
            Thread.sleep(30);
            // Done only when two polls 30 ms apart see the same non-zero length and the file
            // decodes. A half-written file fails one of these.
            return length[0] > 0 && length[0] == last && BitmapFactory.decodeFile(file.getAbsolutePath()) != null;
        });
    }

    /** Lets the app's threads finish the work they were given. */
    public static void settle() {
        // A fixed number of rounds with no condition. Work that takes longer than these rounds is
        // not waited for.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until a tool has opened (its Done button listens) and the loading view is gone. */
    public static void openTool(MainActivity activity, int id) {
        click(activity, id);
        waitFor(() -> activity.findViewById(R.id.mDoneButton).hasOnClickListeners()
                && activity.mLoading.getVisibility() == View.GONE);
    }

    public static void press(View view, int action) {
        // Touches the view at (5, 5) with a down time of 0. Only the action matters to callers.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, 5, 0);
        view.dispatchTouchEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One finger along the given bitmap points: press at the first, move through, release at the last. */
    public static void stroke(MainActivity activity, float... points) {
        ScaleImage view = activity.findViewById(R.id.mScaleImage);
        // The points are in bitmap pixels. The image matrix maps them to view coordinates, so a
        // stroke hits the same pixels at any zoom.
        Matrix matrix = view.getImageMatrix();
        long down = SystemClock.uptimeMillis();
        // Points come in x, y pairs. An odd count throws on the missing y.
        for (int i = 0; i < points.length; i += 2) {
            float[] p = {points[i], points[i + 1]};
            matrix.mapPoints(p);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p[0], p[1], 0));
            // UP is sent at the last point. A single point gives DOWN followed by UP at the same
            // place.
            if (i + 2 == points.length) {
                view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0], p[1], 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bitmap that the photo view shows. */
    public static Bitmap shown(MainActivity activity) {
        return ((BitmapDrawable) ((ScaleImage) activity.findViewById(R.id.mScaleImage)).getDrawable()).getBitmap();
    }

    /** A brush stroke; waits until its tool_N.jpg is written, before which the tool must not close. */
    public static void brush(MainActivity activity, int step, float... points) {
        stroke(activity, points);
        // The step number is part of the file name, e.g. step 1 waits for tool_1.jpg.
        waitForFile(activity, "tool_" + step + ".jpg");
    }

    /** Mean brightness of a square of the bitmap. */
    public static double brightness(Bitmap bitmap, int cx, int cy, int half) {
        double sum = 0;
        // The square is 2·half pixels wide, from cx − half to cx + half − 1, with no bounds check.
        for (int y = cy - half; y < cy + half; y++) {
            for (int x = cx - half; x < cx + half; x++) {
                int c = bitmap.getPixel(x, y);
                sum += Color.red(c) + Color.green(c) + Color.blue(c);
            }
        }
        // The divisor is 3 channels × (2·half)² pixels. With half = 2 that is 48, giving a mean
        // from 0 to 255.
        return sum / (3.0 * 4 * half * half);
    }

    /** Mean absolute difference between neighbouring pixels of a square: how rough it is. */
    public static double roughness(Bitmap bitmap, int cx, int cy, int half) {
        double sum = 0;
        for (int y = cy - half; y < cy + half; y++) {
            for (int x = cx - half; x < cx + half; x++) {
                // Only green is compared, with the right-hand neighbour. So x + 1 reaches cx +
                // half, which must lie inside the bitmap.
                sum += Math.abs(Color.green(bitmap.getPixel(x, y)) - Color.green(bitmap.getPixel(x + 1, y)));
            }
        }
        // The divisor is one difference per pixel of the square: (2·half)².
        return sum / (4.0 * half * half);
    }
}
