/*
 * Checks how the editor gets its photo: from the gallery's picker, from the camera, from a large
 * photo with an EXIF rotation, and from a broken or missing file. The picker and camera tests
 * press GalleryActivity's buttons and answer the intent it starts through Robolectric's shadow.
 * They then start MainActivity with the intent the gallery sends on, whose path extra names the
 * file to load.
 */
package com.talrirel.facetuneeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Job 1: the gallery starts the editor, which loads the photo by its rules. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void galleryPickOpensTheEditor() throws Exception {
        File photo = Editor.photo("pick.jpg", 200, 300);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        gallery.findViewById(R.id.mGallery).performClick();
        // The for-result queue yields the picker intent, and the cancel check below expects it to
        // still be in the plain started queue as well.
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // A cancelled pick stays on the gallery: the picker is all it started.
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(gallery).getNextStartedActivity().getAction());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked uri serves the photo's bytes, and the file named by the path extra must hold
        // exactly those bytes.
        shadowOf(gallery.getContentResolver()).registerInputStream(picked, new FileInputStream(photo));
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(open.getStringExtra("path")).toPath()));

        MainActivity editor = Editor.start(open).get();
        assertEquals(200, editor.mCurrentBitmap.getWidth());
        assertEquals(300, editor.mCurrentBitmap.getHeight());
        // original.png appears once the editor has stored its copy. The picked source file must
        // still exist afterwards.
        Editor.waitFor(() -> new File(editor.getFilesDir(), "original.png").exists());
        assertTrue(photo.exists());
    }

    @Test
    public void cameraShotOpensTheEditorAndIsDeletedOnceLoaded() throws Exception {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        gallery.findViewById(R.id.mCamera).performClick();
        Intent capture = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera is asked to write to this uri, and its last segment names the file in the
        // app's pictures folder.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // The camera app writes its shot where the uri points.
        File shot = new File(gallery.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        Files.copy(Editor.photo("shot.jpg", 120, 80).toPath(), shot.toPath());
        // RESULT_OK carries no data here, because the shot is already at the EXTRA_OUTPUT
        // location.
        shadowOf(gallery).receiveResult(capture, Activity.RESULT_OK, null);
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(shot.getAbsolutePath(), open.getStringExtra("path"));

        MainActivity editor = Editor.start(open).get();
        assertEquals(120, editor.mCurrentBitmap.getWidth());
        assertFalse(shot.exists());
    }

    @Test
    public void largePhotoIsShrunkThenRotatedByExif() throws Exception {
        File photo = Editor.photo("large.jpg", 2000, 1000);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        MainActivity editor = Editor.open(photo);
        // The expected sizes show that the 2000×1000 photo is shrunk to 1500×750, keeping its 2:1
        // ratio, before the quarter turn swaps width and height.
        assertEquals(750, editor.mCurrentBitmap.getWidth());
        assertEquals(1500, editor.mCurrentBitmap.getHeight());
        // Turned clockwise: the photo's left edge (less red) is now at the top.
        assertTrue(Color.red(editor.mCurrentBitmap.getPixel(375, 20)) < Color.red(editor.mCurrentBitmap.getPixel(375, 1480)));
        assertTrue(editor.mCurrentBitmap.isMutable());
    }

    @Test
    public void unreadableOrMissingPhotoClosesTheEditor() throws Exception {
        // broken.jpg sits in the same cache folder as x.jpg and holds plain text, so the file
        // exists but cannot be decoded.
        File broken = new File(Editor.photo("x.jpg", 10, 10).getParentFile(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a photo".getBytes());
        }
        assertTrue(open(broken).isFinishing());
        // missing.jpg is never written, so this path names no file.
        assertTrue(open(new File(broken.getParentFile(), "missing.jpg")).isFinishing());
    }

    /**
     * Each failed load must leave mCurrentBitmap null as well as finish the activity.
     */
    private static MainActivity open(File file) {
        MainActivity editor = Editor.open(file);
        assertNull(editor.mCurrentBitmap);
        return editor;
    }
}
