/*
 * Runs the whole app on the photo named by the photo system property. It opens the gallery,
 * answers its pick with a content uri that serves that file, and starts the editor from the intent
 * the gallery sends on. After letting the editor's threads finish, it draws the window's decor
 * view into target/screenshot.png. Nothing is asserted, so a failure shows only as an exception.
 */
package com.talrirel.facetuneeditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Runs the app in its host: mvn -q test -Dtest=Launcher -Dphoto=FILE. Starts the gallery, picks
 * FILE as Android's picker would, opens the editor and writes a screenshot of its window.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        // With no property set, the path is empty and the FileInputStream below throws.
        File photo = new File(System.getProperty("photo", ""));
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        gallery.findViewById(R.id.mGallery).performClick();

        Uri picked = Uri.parse("content://media/external/images/media/1");
        // The shadow resolver serves the file's bytes for this uri, so the gallery reads the photo
        // as it would from the media store.
        shadowOf(gallery.getContentResolver()).registerInputStream(picked, new FileInputStream(photo));
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        MainActivity editor = Editor.start(shadowOf(gallery).getNextStartedActivity()).get();
        // settle gives the editor's threads time to finish loading before the window is drawn.
        Editor.settle();

        View window = editor.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        File out = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out);
    }
}
