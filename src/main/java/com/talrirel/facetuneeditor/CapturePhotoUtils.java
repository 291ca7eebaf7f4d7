package com.talrirel.facetuneeditor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileInputStream;
import java.io.OutputStream;

/**
 * Writes the edited photo into the phone's gallery and reads history steps back from internal
 * storage.
 */
public class CapturePhotoUtils {

    /**
     * index and currentIndex come back unchanged, so the caller can match a late answer to its
     * request.
     */
    public interface PhotoLoadResponse {
        void loadResponse(Bitmap bitmap, int index, int currentIndex);
    }

    /**
     * Adds a JPEG image to MediaStore and returns its uri as a String, or null when anything
     * fails, in which case a half-made item is removed again.
     */
    public static String insertImage(ContentResolver cr, Bitmap source, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // DATE_ADDED is in seconds and DATE_TAKEN is in milliseconds, so only DATE_ADDED is
        // divided.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        Uri url = null;
        try {
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream imageOut = cr.openOutputStream(url);
            try {
                // Quality 100 is the JPEG maximum. A false return becomes an exception so that the
                // catch removes the half-made item.
                if (!source.compress(Bitmap.CompressFormat.JPEG, 100, imageOut)) {
                    throw new IllegalStateException("JPEG not written");
                }
            } finally {
                // The stream is closed before the uri is returned, so the bytes are flushed first.
                imageOut.close();
            }
            return url.toString();
        } catch (Exception e) {
            Log.d("My", "Error (insert Image): " + e.getMessage());
            // A row is deleted only if insert got far enough to create one.
            if (url != null) {
                cr.delete(url, null, null);
            }
            return null;
        }
    }

    /**
     * Decodes fileName from internal storage on a worker thread as a mutable bitmap and hands it,
     * or null when it can't be read, with both indices to response on the main thread.
     */
    public static void getBitmapFromDisk(final int index, final int currentIndex, final String fileName,
                                         final PhotoLoadResponse response, final Context context) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The bitmap is mutable so that callers can draw on it. ARGB_8888 keeps full
                // colour and alpha.
                options.inMutable = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try (FileInputStream in = context.openFileInput(fileName)) {
                    // decodeStream returns null for data it can't decode, so a broken file also
                    // reaches the response as null.
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                } catch (Exception e) {
                    Log.d("My", "Error (load Bitmap): " + e.getMessage());
                }
                final Bitmap result = bitmap;
                // The response always runs on the main thread, even when the read failed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        response.loadResponse(result, index, currentIndex);
                    }
                });
            }
        }).start();
    }
}
