/*
 * Checks the Refine tool on the generated 300×400 photo, using its dark centre spot as a marker
 * that a drag moves. One test drags the spot down 20 pixels and checks that far pixels stay put,
 * that Before shows the picture as Refine found it, and that Done makes step 1, which undo
 * reverts. The other test checks that undo and redo move through each drag inside the tool and
 * that Cancel drops them all.
 */
package com.talrirel.facetuneeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: Refine pushes the picture along a drag. */
@RunWith(RobolectricTestRunner.class)
public class RefineTest {

    /** The dark spot at the photo's centre (150, 200) is dark at (150, y). */
    private static boolean spotAt(Bitmap bitmap, int y) {
        // The spot's colour (30, 15, 15) averages 20, while every background channel mean is above
        // 70. A 4×4 square averaging under 50 therefore means the spot is there.
        return Editor.brightness(bitmap, 150, y, 2) < 50;
    }

    @Test
    public void dragMovesThePictureAndDoneAddsAStep() throws Exception {
        MainActivity activity = Editor.open(Editor.photo("refine.jpg", 300, 400));
        Bitmap before = activity.mCurrentBitmap.copy(Bitmap.Config.ARGB_8888, false);
        Editor.click(activity, R.id.mHomeRefine);
        // Refine is not blocked after the click, so strokes follow without openTool's wait.
        assertFalse(activity.isBlocked);
        assertEquals(activity.getString(R.string.refine), ((TextView) activity.findViewById(R.id.nameOfTool)).getText());
        // A drag in bitmap coordinates from (150, 200) to (150, 220) should carry the spot 20
        // pixels down. Pixels at (20, 20) and (150, 350), far from the drag, must stay exactly
        // equal.
        Editor.stroke(activity, 150, 200, 150, 210, 150, 220);
        assertTrue(spotAt(Editor.shown(activity), 220));
        assertFalse(spotAt(Editor.shown(activity), 200));
        assertEquals(before.getPixel(20, 20), Editor.shown(activity).getPixel(20, 20));
        assertEquals(before.getPixel(150, 350), Editor.shown(activity).getPixel(150, 350));

        // Before shows the photo as Refine opened it.
        Editor.press(activity.mBefore, MotionEvent.ACTION_DOWN);
        assertTrue(spotAt(Editor.shown(activity), 200));
        Editor.press(activity.mBefore, MotionEvent.ACTION_UP);

        Editor.click(activity, R.id.mDoneButton);
        // Done writes main_1.png on another thread. Waiting for it lets the step id and bitmap
        // settle before they are checked.
        Editor.waitForFile(activity, "main_1.png");
        assertEquals(1, activity.mIdCurrent);
        assertTrue(spotAt(activity.mCurrentBitmap, 220));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuHome).getVisibility());
        Editor.click(activity, R.id.mUndoButton);
        assertTrue(before.sameAs(Editor.shown(activity)));
    }

    @Test
    public void undoRedoStepThroughTheDragsAndCancelDiscards() throws Exception {
        MainActivity activity = Editor.open(Editor.photo("refine.jpg", 300, 400));
        Bitmap before = activity.mCurrentBitmap.copy(Bitmap.Config.ARGB_8888, false);
        Editor.click(activity, R.id.mHomeRefine);
        Editor.stroke(activity, 150, 200, 150, 220);
        Bitmap one = Editor.shown(activity).copy(Bitmap.Config.ARGB_8888, false);
        // The second drag starts where the first left the spot and goes 20 pixels right, so each
        // drag becomes its own undo entry inside the tool.
        Editor.stroke(activity, 150, 220, 170, 220);
        Bitmap two = Editor.shown(activity).copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(one.sameAs(two));

        Editor.click(activity, R.id.mUndoButton);
        assertTrue(one.sameAs(Editor.shown(activity)));
        Editor.click(activity, R.id.mUndoButton);
        assertTrue(before.sameAs(Editor.shown(activity)));
        Editor.click(activity, R.id.mRedoButton);
        Editor.click(activity, R.id.mRedoButton);
        assertTrue(two.sameAs(Editor.shown(activity)));

        // Cancel leaves no step behind: the id returns to 0, the picture is the one from before
        // Refine, and the Refine menu is hidden.
        Editor.click(activity, R.id.mCancelButton);
        assertEquals(0, activity.mIdCurrent);
        assertTrue(before.sameAs(activity.mCurrentBitmap));
        assertEquals(View.GONE, activity.findViewById(R.id.menuRefine).getVisibility());
    }
}
