/*
 * Drives the editor activity through Robolectric on a generated 300×400 photo and checks its
 * controls: undo and redo over finished tool steps, the Before button, save and share through the
 * media store, the back paths to the gallery, restoring from saved state, pinch zoom against brush
 * size, and ads. Most tests build steps with a Sharpen stroke followed by Done, then wait for that
 * step's main_N.png, because the app writes its files on its own threads. The Editor helpers do
 * the looper idling and polling. The restore helper edits the files folder before it recreates the
 * activity from a hand-made Bundle.
 */
package com.talrirel.facetuneeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Jobs 8-15: the editor's own controls. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * The fixed Random seed in Editor.photo gives the same pixels on every call, so each test
     * starts from the same picture.
     */
    private static MainActivity editor() throws Exception {
        return Editor.open(Editor.photo("editor.jpg", 300, 400));
    }

    /** Adds an editor step: a Sharpen stroke along y, then Done. */
    private static Bitmap step(MainActivity activity, int y) {
        // openTool waits until Done has a listener and loading is hidden, so the stroke is
        // dispatched only once the tool is ready.
        Editor.openTool(activity, R.id.mHomeSharpen);
        // The points are bitmap coordinates from x 40 to 260 at row y. Every call waits on brush
        // step 1, since each call opens the tool anew and makes a single stroke in it.
        Editor.brush(activity, 1, 40, y, 260, y);
        Editor.click(activity, R.id.mDoneButton);
        // The file name is built from mIdCurrent after Done: 1 after the first step and 2 after
        // the second, as the undo test expects.
        Editor.waitForFile(activity, "main_" + activity.mIdCurrent + ".png");
        // An immutable copy keeps this step's pixels for later sameAs checks, whatever the
        // activity does with mCurrentBitmap afterwards.
        return activity.mCurrentBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Polls mIdCurrent rather than asserting right after the click, so it holds whether or not the
     * change completes within the click. waitFor fails with an AssertionError after 20 seconds.
     */
    private static void undoRedo(MainActivity activity, int id, int expected) {
        Editor.click(activity, id);
        Editor.waitFor(() -> activity.mIdCurrent == expected);
    }

    /**
     * Two steps at y 100 and 300 get ids 1 and 2. Undo walks 2, then 1, then 0, and at each id the
     * shown bitmap must equal the snapshot taken for it. Redo then climbs back to 2.
     */
    @Test
    public void undoAndRedoWalkTheDoneSteps() throws Exception {
        MainActivity activity = editor();
        Bitmap original = activity.mCurrentBitmap.copy(Bitmap.Config.ARGB_8888, false);
        Bitmap first = step(activity, 100);
        Bitmap second = step(activity, 300);
        undoRedo(activity, R.id.mUndoButton, 1);
        assertTrue(first.sameAs(Editor.shown(activity)));
        undoRedo(activity, R.id.mUndoButton, 0);
        assertTrue(original.sameAs(Editor.shown(activity)));
        // Undo at the original does nothing.
        Editor.click(activity, R.id.mUndoButton);
        // At id 0 there is no id change to wait for, so settle idles the looper for thirty rounds
        // instead, and mIdRequisite must still be 0.
        Editor.settle();
        assertEquals(0, activity.mIdRequisite);
        undoRedo(activity, R.id.mRedoButton, 1);
        undoRedo(activity, R.id.mRedoButton, 2);
        assertTrue(second.sameAs(Editor.shown(activity)));
        // The view must show the very mCurrentBitmap object, not merely an equal copy.
        assertSame(activity.mCurrentBitmap, Editor.shown(activity));
    }

    @Test
    public void holdingBeforeShowsTheOriginal() throws Exception {
        MainActivity activity = editor();
        // press sends one event at view point (5, 5). While Before is held, the view shows the
        // mOriginalBitmap object itself.
        Editor.press(activity.mBefore, MotionEvent.ACTION_DOWN);
        assertSame(activity.mOriginalBitmap, Editor.shown(activity));
        Editor.press(activity.mBefore, MotionEvent.ACTION_UP);
        assertSame(activity.mCurrentBitmap, Editor.shown(activity));
    }

    /**
     * Opens the overflow menu and calls its item listener directly with the item found by id, as a
     * tap on that item would.
     */
    private static void menuItem(MainActivity activity, int item) {
        Editor.click(activity, R.id.imgMore);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /**
     * The tests take the first insert into the images collection to come back as this uri.
     */
    private static final Uri FIRST_INSERT = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");

    @Test
    public void saveWritesAJpegIntoTheGallery() throws Exception {
        MainActivity activity = editor();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Registered before the menu action, so the bytes the app writes to that uri land in jpeg.
        shadowOf(activity.getContentResolver()).registerOutputStream(FIRST_INSERT, jpeg);
        menuItem(activity, R.id.item_save);

        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertTrue(values.getAsString(MediaStore.Images.Media.TITLE).startsWith("FACETUNE_"));
        // Decoding the captured bytes shows a whole image was written, and width 300 matches the
        // source photo.
        Bitmap saved = BitmapFactory.decodeStream(new ByteArrayInputStream(jpeg.toByteArray()));
        assertEquals(300, saved.getWidth());
        assertEquals(activity.getString(R.string.photo_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedSaveShowsTheErrorAndRemovesTheItem() throws Exception {
        MainActivity activity = editor();
        // A stream that throws on every byte makes the save fail at its first write.
        shadowOf(activity.getContentResolver()).registerOutputStream(FIRST_INSERT, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        // Share saves first, so the failed write must show the error toast, delete the inserted
        // uri and start no activity.
        menuItem(activity, R.id.item_share);
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertEquals(FIRST_INSERT, shadowOf(activity.getContentResolver()).getDeletedUris().get(0));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareSavesThenOffersTheImage() throws Exception {
        MainActivity activity = editor();
        // Share wraps an ACTION_SEND in a chooser, and the stream it sends is the uri the insert
        // returned.
        menuItem(activity, R.id.item_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(FIRST_INSERT, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backArrowAndBackKeyOpenTheGallery() throws Exception {
        MainActivity activity = editor();
        Editor.click(activity, R.id.mBack);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        // Tested with a bit mask, since other flags may be set alongside CLEAR_TOP.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Leaves the files as a killed process leaves them, then recreates the editor from saved state. */
    private static MainActivity restore(boolean withOriginal, boolean withStep) throws Exception {
        // Makes one real step so that original.png and main_1.png exist, then deletes the ones the
        // arguments exclude. It also leaves empty tool_1.jpg and tool_2.png behind, which the
        // recreated editor must remove.
        MainActivity first = editor();
        Bitmap edited = step(first, 200);
        Editor.waitForFile(first, "original.png");
        File dir = first.getFilesDir();
        if (!withOriginal) new File(dir, "original.png").delete();
        if (!withStep) new File(dir, "main_1.png").delete();
        new FileOutputStream(new File(dir, "tool_1.jpg")).close();
        new FileOutputStream(new File(dir, "tool_2.png")).close();
        Bundle state = new Bundle();
        // The saved state names step 1 as both current and last, matching the single Done step
        // above.
        state.putInt("mIdCurrent", 1);
        state.putInt("mIdLast", 1);
        // The path names no file, so the picture can only come from the files folder.
        Intent intent = new Intent(first, MainActivity.class).putExtra("path", "/nowhere.jpg");
        // create(state) hands the Bundle in as saved instance state.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).create(state).start().resume().visible().get();
        Editor.waitFor(() -> activity.mLoading != null || activity.isFinishing());
        assertFalse(new File(dir, "tool_1.jpg").exists() || new File(dir, "tool_2.png").exists());
        // Only when both files are kept must the restored picture match step 1 pixel for pixel.
        if (withOriginal && withStep) assertTrue(edited.sameAs(activity.mCurrentBitmap));
        return activity;
    }

    @Test
    public void restoreShowsTheLastStepAndGoesOn() throws Exception {
        // After restoring at step 1, a new step takes id 2 and writes main_2.png. Undo then goes
        // through 1 to 0, where the view shows the original read back from original.png.
        MainActivity activity = restore(true, true);
        step(activity, 100);
        assertTrue(new File(activity.getFilesDir(), "main_2.png").exists());
        undoRedo(activity, R.id.mUndoButton, 1);
        undoRedo(activity, R.id.mUndoButton, 0);
        assertTrue(activity.mOriginalBitmap.sameAs(Editor.shown(activity)));
    }

    @Test
    public void restoreFallsBackToTheOriginalOrCloses() throws Exception {
        // Without main_1.png the editor falls back to step 0 and the original. Without
        // original.png the activity finishes.
        MainActivity activity = restore(true, false);
        assertEquals(0, activity.mIdCurrent);
        assertTrue(activity.mOriginalBitmap.sameAs(activity.mCurrentBitmap));
        assertTrue(restore(false, true).isFinishing());
    }

    @Test
    public void recreatingForAConfigurationChangeKeepsTheSteps() throws Exception {
        ActivityController<MainActivity> controller = Editor.launch(Editor.photo("editor.jpg", 300, 400));
        Bitmap edited = step(controller.get(), 200);
        // Waiting for original.png as well as main_1.png puts both files on disk before the old
        // activity is torn down.
        Editor.waitForFile(controller.get(), "original.png");
        // recreate() saves instance state and builds a new activity. The new activity must show
        // the step made before it.
        MainActivity activity = controller.recreate().get();
        Editor.waitFor(() -> activity.mLoading != null || activity.isFinishing());
        assertTrue(edited.sameAs(activity.mCurrentBitmap));
    }

    /**
     * Builds a multi-touch event from x,y pairs with pointer ids 0 to count-1; four floats, for
     * example, give two pointers. The trailing arguments set meta state, buttons, device, edge
     * flags, source and flags to 0 and both precisions to 1.
     */
    private static MotionEvent pointers(long down, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Width in pixels of the band that a Sharpen stroke along y = 200 changed in column 150. */
    private static int strokeWidth(boolean zoomed) throws Exception {
        // A fresh editor on each call, so the zoomed and unzoomed runs start from the same photo
        // and fit scale.
        MainActivity activity = editor();
        Bitmap before = activity.mCurrentBitmap.copy(Bitmap.Config.ARGB_8888, false);
        Editor.openTool(activity, R.id.mHomeSharpen);
        ScaleImage view = activity.findViewById(R.id.mScaleImage);
        if (zoomed) {
            // The pinch places two fingers 80 px apart at the view centre and spreads them to 160
            // px, doubling their distance, so the scale should end at twice the fit scale.
            float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_DOWN, cx - 40, cy));
            // The pointer index 1, shifted into the action's index bits, marks the second finger
            // going down.
            view.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 40, cy, cx + 40, cy));
            view.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_MOVE, cx - 80, cy, cx + 80, cy));
            view.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 80, cy, cx + 80, cy));
            view.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_UP, cx - 80, cy));
            float[] values = new float[9];
            view.getImageMatrix().getValues(values);
            // values[0] is the matrix's x scale. It must be twice the view's minimum scale, within
            // 0.01.
            assertEquals(2 * view.getCalculatedMinScale(), values[0], 0.01);
        }
        // Editor.stroke maps these bitmap points through the image matrix, so when zoomed the
        // stroke is twice as long on screen.
        Editor.brush(activity, 1, 120, 200, 180, 200);
        Editor.click(activity, R.id.mDoneButton);
        int changed = 0;
        // Counts the changed pixels in column 150, rows 150 to 249, which the stroke at y 200
        // crosses.
        for (int y = 150; y < 250; y++) {
            if (before.getPixel(150, y) != activity.mCurrentBitmap.getPixel(150, y)) changed++;
        }
        return changed;
    }

    @Test
    public void pinchZoomsAndBrushesKeepTheirSizeOnScreen() throws Exception {
        int atFit = strokeWidth(false);
        int zoomed = strokeWidth(true);
        // A brush of fixed screen size covers half as many bitmap pixels at double zoom; for
        // example, 20 at fit means about 10 when zoomed. The tolerance of 4 absorbs edge rounding,
        // and zoomed > 0 rules out a stroke that changed nothing.
        assertTrue(atFit + " then " + zoomed, zoomed > 0 && Math.abs(atFit - 2 * zoomed) <= 4);
    }

    @Test
    public void bannerFillsTheWidthAndToolsCountForInterstitials() throws Exception {
        MainActivity activity = editor();
        FrameLayout container = activity.findViewById(R.id.ad_view_container);
        AdView banner = (AdView) container.getChildAt(0);
        assertNotNull(banner);
        // AdSize widths are in dp.
        assertEquals(320, banner.getAdSize().getWidth());
        // adCounter is static, so it carries over between tests. Comparing against the value read
        // just before the tool opens avoids depending on test order.
        int opened = AdUtils.adCounter;
        Editor.openTool(activity, R.id.mHomeSharpen);
        assertEquals(opened + 1, AdUtils.adCounter);
    }
}
