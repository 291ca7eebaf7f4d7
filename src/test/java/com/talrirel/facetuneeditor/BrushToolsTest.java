/*
 * Robolectric tests of the smooth, whiten, sharpen and details brushes. paintAndDone is shared by
 * four tests: it opens a 300 x 400 photo, keeps a copy in before, strokes along y = 300, presses
 * Done and checks the saved step. Each of those tests then compares brightness or roughness at
 * (150, 300) with before. The other tests stay inside a tool and read the alpha of the painted
 * layer to follow undo, redo, erase, the intensity bar, the before button and back.
 */
package com.talrirel.facetuneeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Jobs 2-5: the brush tools through GeneralClass. */
@RunWith(RobolectricTestRunner.class)
public class BrushToolsTest {

    private MainActivity activity;
    /**
     * Set by paintAndDone so the calling test can compare against the unedited photo.
     */
    private Bitmap before;

    /** Paints a stroke along y = 300 with the tool and presses Done. */
    private Bitmap paintAndDone(int tool) throws Exception {
        activity = Editor.open(Editor.photo("brush.jpg", 300, 400));
        before = activity.mCurrentBitmap.copy(Bitmap.Config.ARGB_8888, false);
        Editor.openTool(activity, tool);
        Editor.brush(activity, 1, 40, 300, 150, 300, 260, 300);
        Editor.click(activity, R.id.mDoneButton);
        Editor.waitForFile(activity, "main_1.png");
        assertEquals(1, activity.mIdCurrent);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuHome).getVisibility());
        // Far from the stroke the photo stays as it was.
        assertEquals(Editor.roughness(before, 150, 100, 6), Editor.roughness(activity.mCurrentBitmap, 150, 100, 6), 0.01);
        return activity.mCurrentBitmap;
    }

    @Test
    public void smoothSoftensUnderTheStroke() throws Exception {
        Bitmap after = paintAndDone(R.id.mHomeSmooth);
        assertTrue(Editor.roughness(after, 150, 300, 6) < Editor.roughness(before, 150, 300, 6) * 0.75);
    }

    @Test
    public void whitenBrightensUnderTheStroke() throws Exception {
        Bitmap after = paintAndDone(R.id.mHomeWhiten);
        assertTrue(Editor.brightness(after, 150, 300, 6) > Editor.brightness(before, 150, 300, 6) + 20);
    }

    @Test
    public void sharpenRoughensUnderTheStroke() throws Exception {
        Bitmap after = paintAndDone(R.id.mHomeSharpen);
        assertTrue(Editor.roughness(after, 150, 300, 6) > Editor.roughness(before, 150, 300, 6) * 1.5);
    }

    @Test
    public void detailsRoughensUnderTheStroke() throws Exception {
        Bitmap after = paintAndDone(R.id.mHomeDetails);
        assertTrue(Editor.roughness(after, 150, 300, 6) > Editor.roughness(before, 150, 300, 6) * 1.5);
    }

    private static int painted(MainActivity activity, int x, int y) {
        LayerDrawable layers = (LayerDrawable) ((ScaleImage) activity.findViewById(R.id.mScaleImage)).getDrawable();
        // Layer 1 is read as the painted mask; >>> 24 keeps the alpha byte unsigned, so 0xCC112233
        // gives 204 rather than a negative number.
        return ((BitmapDrawable) layers.getDrawable(1)).getBitmap().getPixel(x, y) >>> 24;
    }

    @Test
    public void undoAndRedoInsideTheTool() throws Exception {
        MainActivity activity = Editor.open(Editor.photo("brush.jpg", 300, 400));
        Editor.openTool(activity, R.id.mHomeSharpen);
        Editor.brush(activity, 1, 40, 100, 260, 100);
        Editor.brush(activity, 2, 40, 200, 260, 200);
        Editor.brush(activity, 3, 40, 300, 260, 300);
        Editor.click(activity, R.id.mUndoButton);
        // Below 30 counts as cleared and above 200 as painted; the first undo removes only the
        // third stroke.
        Editor.waitFor(() -> painted(activity, 150, 300) < 30);
        assertTrue(painted(activity, 150, 200) > 200);
        Editor.click(activity, R.id.mUndoButton);
        Editor.waitFor(() -> painted(activity, 150, 200) < 30);
        assertTrue(painted(activity, 150, 100) > 200);
        Editor.click(activity, R.id.mRedoButton);
        // Redo brings back the second stroke at y = 200.
        Editor.waitFor(() -> painted(activity, 150, 200) > 200);
        Editor.click(activity, R.id.mUndoButton);
        Editor.waitFor(() -> painted(activity, 150, 200) < 30);

        // A new stroke is the step after the current one, and undo goes back past it.
        Editor.brush(activity, 2, 40, 250, 260, 250);
        // With one stroke left applied, the new stroke takes the second place, so nothing is
        // stored as a third.
        assertFalse(new File(activity.getFilesDir(), "tool_3.jpg").exists());
        Editor.click(activity, R.id.mUndoButton);
        Editor.waitFor(() -> painted(activity, 150, 250) < 30);
        assertTrue(painted(activity, 150, 100) > 200);
        Editor.click(activity, R.id.mUndoButton);
        // The last undo is checked at once, without waitFor.
        assertTrue(painted(activity, 150, 100) < 30);
    }

    @Test
    public void eraseIntensityBeforeAndBack() throws Exception {
        MainActivity activity = Editor.open(Editor.photo("brush.jpg", 300, 400));
        Bitmap photo = activity.mCurrentBitmap.copy(Bitmap.Config.ARGB_8888, false);
        Editor.openTool(activity, R.id.mHomeDetails);
        Editor.brush(activity, 1, 40, 300, 260, 300);
        Editor.click(activity, R.id.mDetailsErase);
        Editor.brush(activity, 2, 40, 300, 150, 300);
        // The erase stroke covers x 40 to 150, so 80 is cleared while 220 keeps the paint.
        assertEquals(0, painted(activity, 80, 300));
        assertTrue(painted(activity, 220, 300) > 200);

        SeekBar seekBar = activity.findViewById(R.id.mSeekBar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
        LayerDrawable layers = (LayerDrawable) ((ScaleImage) activity.findViewById(R.id.mScaleImage)).getDrawable();
        assertEquals(110, layers.getDrawable(1).getAlpha());
        // Holding the before button hides the layer with alpha 0, and releasing it restores the
        // intensity set by the bar.
        Editor.press(activity.mBefore, MotionEvent.ACTION_DOWN);
        assertEquals(0, layers.getDrawable(1).getAlpha());
        Editor.press(activity.mBefore, MotionEvent.ACTION_UP);
        assertEquals(110, layers.getDrawable(1).getAlpha());

        // Back leaves the tool without saving: the photo, step 0 and the home screen return.
        activity.onBackPressed();
        assertTrue(photo.sameAs(activity.mCurrentBitmap));
        assertEquals(0, activity.mIdCurrent);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuHome).getVisibility());
        assertEquals(View.VISIBLE, activity.mTopUtils.getVisibility());
    }
}
