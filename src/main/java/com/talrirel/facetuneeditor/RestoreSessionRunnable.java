package com.talrirel.facetuneeditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

class RestoreSessionRunnable implements Runnable {

    final MainActivity activity;
    final Bitmap originalBitmap;

    RestoreSessionRunnable( MainActivity activity, Bitmap originalBitmap ) {
        this.activity = activity;
        this.originalBitmap = originalBitmap;
    }

    @Override
    public void run() {
        // This runs on the main thread, since it ends by calling onCreated, which touches views.
        activity.mOriginalBitmap = originalBitmap;
        try {
            final File dir = activity.getFilesDir();
            final File file = new File( dir, "main_" + activity.mIdCurrent + ".png" );
            // The saved step mIdCurrent is reloaded. If the file is missing or cannot be decoded,
            // the session falls back to a copy of the original, and both indices are reset to 0.
            // Decoded mutable, since the tools draw into the current bitmap.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            activity.mCurrentBitmap = BitmapFactory.decodeStream( new FileInputStream( file ), null, options );
            if ( activity.mCurrentBitmap == null ) {
                activity.mCurrentBitmap = activity.mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                activity.mIdCurrent = activity.mIdRequisite = 0;
            }

        } catch (FileNotFoundException e) {
            activity.mCurrentBitmap = activity.mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            activity.mIdCurrent = activity.mIdRequisite = 0;
            e.printStackTrace();
        }
        activity.onCreated();
    }
}
