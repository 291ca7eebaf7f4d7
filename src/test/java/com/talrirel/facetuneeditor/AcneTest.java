/*
 * Robolectric tests of the Acne tool, driven through the Editor helpers. The first presses and
 * releases at bitmap point (150, 200). It checks that the page's last child shows only while the
 * finger is down, that the spot ends up brighter, and that Done writes main_1.png with the patch
 * kept and a far area untouched. The second records the shown picture before and after each of 16
 * patches and undoes and redoes across them. It then checks that an edge patch changes nothing and
 * that Cancel leaves the photo as it was.
 */
package com.talrirel.facetuneeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 6: Acne patches the spot under a released touch. */
@RunWith(RobolectricTestRunner.class)
public class AcneTest {

    @Test
    public void releasedTouchPatchesTheSpotWithAPreviewWhileTouching() throws Exception {
        MainActivity activity = Editor.open(Editor.photo("acne.jpg", 300, 400));
        Bitmap before = activity.mCurrentBitmap.copy(Bitmap.Config.ARGB_8888, false);
        Editor.click(activity, R.id.mHomeAcne);
        ConstraintLayout page = activity.findViewById(R.id.page);
        // Relies on the preview being the page's last child.
        View preview = page.getChildAt(page.getChildCount() - 1);

        ScaleImage view = activity.findViewById(R.id.mScaleImage);
        float[] spot = {150, 200};
        // ScaleImage reports bitmap pixels, so the spot is mapped forward through the image matrix
        // to find where to touch.
        view.getImageMatrix().mapPoints(spot);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, spot[0], spot[1], 0));
        // Runs the main looper 60 ms ahead, so anything the press posts has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(View.VISIBLE, preview.getVisibility());
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, spot[0], spot[1], 0));
        assertEquals(View.GONE, preview.getVisibility());
        assertTrue(Editor.brightness(Editor.shown(activity), 150, 200, 3) > Editor.brightness(before, 150, 200, 3) + 40);

        Editor.click(activity, R.id.mDoneButton);
        Editor.waitForFile(activity, "main_1.png");
        assertEquals(1, activity.mIdCurrent);
        assertTrue(Editor.brightness(activity.mCurrentBitmap, 150, 200, 3) > Editor.brightness(before, 150, 200, 3) + 40);
        // Row 60 is far from the spot, so its roughness must match within 0.01.
        assertEquals(Editor.roughness(before, 150, 60, 6), Editor.roughness(activity.mCurrentBitmap, 150, 60, 6), 0.01);
    }

    @Test
    public void undoAndRedoAcrossTheSnapshotsEveryFivePatches() throws Exception {
        MainActivity activity = Editor.open(Editor.photo("acne.jpg", 300, 400));
        Editor.click(activity, R.id.mHomeAcne);
        List<Bitmap> states = new ArrayList<>();
        states.add(Editor.shown(activity).copy(Bitmap.Config.ARGB_8888, false));
        for (int i = 0; i < 16; i++) {
            // A 4 x 4 grid with x at 70, 120, 170, 220 and y at 80, 150, 220, 290; patch 5 lands
            // at (120, 150).
            Editor.stroke(activity, 70 + (i % 4) * 50, 80 + (i / 4) * 70);
            states.add(Editor.shown(activity).copy(Bitmap.Config.ARGB_8888, false));
        }
        Editor.waitForFile(activity, "tool_3.png");
        // The last patch changed the picture, so the later comparisons can tell states apart.
        assertFalse(states.get(15).sameAs(states.get(16)));
        // states.get(count) is the picture after count patches; 13 undos walk from 16 back to 3.
        for (int count = 15; count >= 3; count--) {
            Editor.click(activity, R.id.mUndoButton);
            Editor.settle();
            assertTrue("undo to " + count, states.get(count).sameAs(Editor.shown(activity)));
        }
        for (int count = 4; count <= 16; count++) {
            Editor.click(activity, R.id.mRedoButton);
            assertTrue("redo to " + count, states.get(count).sameAs(Editor.shown(activity)));
        }
        // A patch too near the edge for its neighbours changes nothing.
        Editor.stroke(activity, 10, 10);
        assertTrue(states.get(16).sameAs(Editor.shown(activity)));

        Editor.click(activity, R.id.mCancelButton);
        assertTrue(states.get(0).sameAs(activity.mCurrentBitmap));
        assertFalse(new File(activity.getFilesDir(), "tool_1.png").exists());
    }
}
