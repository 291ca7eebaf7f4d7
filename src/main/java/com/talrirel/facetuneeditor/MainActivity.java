/*
 * Opens an image picked elsewhere, decodes it on a background thread, rotates it upright from its
 * EXIF tag, caps its longest side, and keeps two bitmaps: the untouched original and the current
 * edit. A handler then runs onCreated on the main thread, which binds the views, clears isBlocked
 * and hands the current bitmap to whichever tool button is tapped. Undo and redo move between
 * numbered files named main_N.png in the app's files directory; CapturePhotoUtils loads them
 * asynchronously and replies through loadResponse. After recreation, the saved indices and
 * original.png let init2 and RestoreSessionRunnable rebuild the session instead of decoding the
 * source again.
 */
package com.talrirel.facetuneeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.exifinterface.media.ExifInterface;

import com.talrirel.facetuneeditor.effects.drawing.Details;
import com.talrirel.facetuneeditor.effects.drawing.Sharpen;
import com.talrirel.facetuneeditor.effects.drawing.Smooth;
import com.talrirel.facetuneeditor.effects.drawing.Whiten;
import com.talrirel.facetuneeditor.effects.touching.Acne;
import com.talrirel.facetuneeditor.effects.touching.Refine;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, CapturePhotoUtils.PhotoLoadResponse, PopupMenu.OnMenuItemClickListener {

    /**
     * Tool opened last from the home menu; back presses go to it whenever the home menu is hidden.
     */
    private BackPressed mCurrentInterface;
    private ScaleImage mScaleImage;
    private LinearLayout
            mHomeSmooth, mHomeWhiten, mHomeSharpen, mHomeDetails, mHomeAcne, mHomeRefine, mMenuHome;
    public FrameLayout mLoading, mBefore;
    public ConstraintLayout mTopUtils;
    /**
     * Upper bound in pixels for the longer side of the working image; larger images are scaled
     * down in init.
     */
    final float MAX_LENGTH_OF_IMAGE = 1500;
    public ImageView imgMore, mBack, mUndoButton, mRedoButton;
    /**
     * Index of the step file now shown in mScaleImage; 0 means the unedited original.
     */
    public int mIdCurrent;
    /**
     * Highest step index in use; it limits redo and sets how many main_N.png files onDestroy
     * removes.
     */
    public int mIdLast;
    /**
     * Step index last asked for by undo or redo; it runs ahead of mIdCurrent while a disk load is
     * pending and is rolled back if the load fails.
     */
    public int mIdRequisite;
    Bitmap mCurrentBitmap;
    Bitmap mOriginalBitmap;

    private Bundle bundle;

    public interface BackPressed {
        void onBackPressed();
    }

    private String mImagePath;

    private Handler handler = new Handler();

    private String uri;
    /**
     * Starts true so back and the back button do nothing until onCreated has bound the views;
     * opening most tools sets it again.
     */
    public boolean isBlocked = true;
    private AdView adView;
    private FrameLayout adContainerView;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Both items go through saveImage, since sharing needs the content URI produced by saving;
        // returning true marks the click as handled.
        switch (item.getItemId()) {
            case R.id.item_save:
                saveImage(false);
                break;
            case R.id.item_share:
                saveImage(true);
                break;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Banner
        adContainerView = findViewById(R.id.ad_view_container);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_banner_id));
        adContainerView.addView(adView);

        AdUtils.initAd(this);
        AdUtils.loadAdaptiveBanner(this, adView);
        AdUtils.loadInterAd(this);

        bundle = new Bundle();
        // Adjust width
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Makes the menu container at least one screen wide, so its buttons can't shrink below the
        // display width.
        findViewById(R.id.containerAllMenu).setMinimumWidth(size.x);

        // A fresh launch removes leftover .jpg and .png files from a previous session before
        // loading; a recreation keeps them, since init2 reloads from them.
        if (savedInstanceState == null) {
            for (String s : getFilesDir().list())
                if (s.endsWith(".jpg") || s.endsWith(".png"))
                    deleteFile(s);

            // Get image path
            mImagePath = getIntent().getStringExtra("path");
            // Decoding and scaling run off the main thread; init posts onCreated back through
            // handler once bitmaps are ready.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            }).start();
        } else {
            mIdLast = savedInstanceState.getInt("mIdLast");
            // Restarting with no pending load, so the requested step equals the shown step.
            mIdRequisite = mIdCurrent = savedInstanceState.getInt("mIdCurrent");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        init2();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public void init() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoded mutable so the tools can draw into the bitmap without an extra copy in the
        // common case.
        options.inMutable = true;
        try {
            File imageFile = new File(mImagePath);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            int angle = 0;

            // Only the three pure rotations are handled; mirrored orientations and missing tags
            // keep angle 0.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                angle = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                angle = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                angle = 270;
            }


            Bitmap decoded = BitmapFactory.decodeFile(mImagePath, options);
            if (decoded == null) {
                finish();
                return;
            }
            int w = decoded.getWidth();
            int h = decoded.getHeight();


            // Example: a 4000x3000 image gives scale 0.375, so w becomes 1500 and h 1125; the int
            // compound assignment drops any fraction.
            if (Math.max(w, h) > MAX_LENGTH_OF_IMAGE) {
                float scale = MAX_LENGTH_OF_IMAGE / Math.max(w, h);
                w *= scale;
                h *= scale;
                mOriginalBitmap = Bitmap.createScaledBitmap(decoded, w, h, true);
                decoded.recycle();
            } else {
                mOriginalBitmap = decoded;
            }

            if (angle != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                // Uses the scaled w and h, so the whole bitmap is rotated; for 90 or 270 the
                // result has width and height swapped.
                Bitmap newImage = Bitmap.createBitmap(mOriginalBitmap, 0, 0, w, h, matrix, true);
                mOriginalBitmap.recycle();
                mOriginalBitmap = newImage;
            }

            if (mOriginalBitmap == null) {
                finish();
                return;
            }

            // createScaledBitmap and createBitmap can return immutable bitmaps, so one is copied
            // into a mutable ARGB_8888 bitmap before the tools use it.
            if (!mOriginalBitmap.isMutable()) {
                Bitmap bmp = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                mOriginalBitmap.recycle();
                mOriginalBitmap = bmp;
            }

            File f = new File(mImagePath);

            // Only a file inside the app's external Pictures directory is deleted; images
            // elsewhere are left in place.
            if (f.getParentFile().equals(getExternalFilesDir(Environment.DIRECTORY_PICTURES))) {
                if (f.delete()) {
                    sendEvent("Camera - Tap");
                }
            }

            // The current bitmap is a separate copy, so edits never touch the original used by
            // undo and the before button.
            mCurrentBitmap = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FileOutputStream fop = openFileOutput("original.png", MODE_PRIVATE);
                        // The data is JPEG-compressed despite the .png name; init2 reads it back
                        // with BitmapFactory, which decodes by content, not by name.
                        mOriginalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fop);
                        fop.close();
                    } catch (Exception e) {
                        Log.d("My", "Error (save Original): " + e.getMessage());
                    }
                }
            }).start();
            // View work must happen on the main thread; handler was created there with the
            // activity, so onCreated runs on it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onCreated();
                }
            });

        } catch (IOException e) {
            // An unreadable EXIF header or file ends the activity instead of showing an empty
            // editor.
            finish();
        }
    }

    public void init2() throws FileNotFoundException {
        int i = 0;
        try {
            // Deletes tool_1, tool_2 and so on in order, stopping at the first index where neither
            // a .jpg nor a .png file exists, so numbering must have no gaps.
            while (true) {
                ++i;
                if (!deleteFile("tool_" + i + ".jpg") && !deleteFile("tool_" + i + ".png"))
                    break;
            }
            FileInputStream in = openFileInput("original.png");
            Bitmap original = BitmapFactory.decodeStream(in);
            in.close();
            if (original == null)
                throw new IOException("original.png can't be decoded");
            // The bitmap is handed to the main thread, where RestoreSessionRunnable loads step
            // mIdCurrent and calls onCreated.
            handler.post(new RestoreSessionRunnable(this, original));
        } catch (Exception e) {
            e.printStackTrace();

            // Any failure here, including a missing original.png, closes the editor from the main
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the indices are saved; bitmaps are rebuilt from files in init2.
        outState.putInt("mIdCurrent", mIdCurrent);
        outState.putInt("mIdLast", mIdLast);
    }

    public void onCreated() {
        // Anhxa
        mScaleImage = findViewById(R.id.mScaleImage);
        mLoading = findViewById(R.id.loading);
        mTopUtils = findViewById(R.id.mTopUtils);
        imgMore = findViewById(R.id.imgMore);
        mBack = findViewById(R.id.mBack);
        mHomeSmooth = findViewById(R.id.mHomeSmooth);
        mHomeWhiten = findViewById(R.id.mHomeWhiten);
        mHomeSharpen = findViewById(R.id.mHomeSharpen);
        mHomeDetails = findViewById(R.id.mHomeDetails);
        mHomeAcne = findViewById(R.id.mHomeAcne);
        mHomeRefine = findViewById(R.id.mHomeRefine);
        mBefore = findViewById(R.id.mBefore);
        mMenuHome = findViewById(R.id.menuHome);
        mUndoButton = findViewById(R.id.mUndoButton);
        mRedoButton = findViewById(R.id.mRedoButton);

        // mCurrentBitmap must already be set by init or RestoreSessionRunnable before this runs.
        mScaleImage.setImageBitmap(mCurrentBitmap);

        mLoading.setVisibility(View.GONE);
        isBlocked = false;

        mHomeSmooth.setOnClickListener(this);
        mHomeSharpen.setOnClickListener(this);
        mHomeWhiten.setOnClickListener(this);
        mHomeDetails.setOnClickListener(this);
        mHomeAcne.setOnClickListener(this);
        mHomeRefine.setOnClickListener(this);
        imgMore.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mUndoButton.setOnClickListener(this);
        mRedoButton.setOnClickListener(this);
        // The before control uses touch rather than click so the original can be shown for as long
        // as the finger stays down.
        mBefore.setOnTouchListener(this);

        sendEvent("Page - Edit zone");
    }

    public void sendEvent(String event) {
        // Records the event name as both key and value in the activity's bundle; repeated events
        // overwrite the same key.
        bundle.putString(event, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Drops input events queued before resuming, on API 19 and above where the method
            // exists.
            findViewById(R.id.page).onCancelPendingInputEvents();
        }
        // Tries the bundled OpenCV libraries first; only when that fails does it ask the OpenCV
        // manager for version 3.0.0 asynchronously.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("3.0.0", this, mLoaderCallback);
        } else {
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }

    }

    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            // Success needs no action; other statuses go to the base callback's default handling.
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    break;
                default:
                    super.onManagerConnected(status);
                    break;
            }
        }
    };

    public void saveImage(final boolean isShare) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String filepath = dateFormat.format(new Date());

        // The title combines the date-time pattern with a random number from 0 to 99 to lower the
        // chance of a clash within one second.
        uri = CapturePhotoUtils.insertImage(getContentResolver(), mCurrentBitmap, "FACETUNE_" + filepath + "_" + (int) (Math.random() * 100), "");
        if (uri != null) {
            if (isShare) {
                share();
            } else {
                sendEvent("Photo saved");
                Toast.makeText(MainActivity.this, getResources().getString(R.string.photo_saved), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    public void share() {
        sendEvent("Share buttons - tap");

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        // Shares the content URI returned by insertImage, so saveImage must succeed first.
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        startActivity(Intent.createChooser(share, "Share to"));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.mBack:
                if (isBlocked) {
                    return;
                }
                navigateToGallery();
                break;
            case R.id.imgMore: {
                // The popup anchors to the tapped view and reports choices to onMenuItemClick.
                PopupMenu popup = new PopupMenu(this, v);
                popup.setOnMenuItemClickListener(this);
                popup.inflate(R.menu.menu_more);
                try {
                    // Force the popup helper to show menu icons
                    Field mPopup = PopupMenu.class.getDeclaredField("mPopup");
                    mPopup.setAccessible(true);
                    Object menuPopupHelper = mPopup.get(popup);
                    Method setForceShowIcon = menuPopupHelper.getClass().getDeclaredMethod("setForceShowIcon", boolean.class);
                    setForceShowIcon.invoke(menuPopupHelper, true);
                    popup.show();
                } catch (Exception e) {
                    // If the hidden field or method is absent, the menu still opens, only without
                    // icons.
                    popup.show();
                }
                break;
            }
            case R.id.mHomeSmooth:
                // Each tool open counts toward AdUtils.adCounter before the interstitial check.
                AdUtils.adCounter++;
                AdUtils.showInterAd(this);

                isBlocked = true;
                // The tool receives the same mCurrentBitmap object rather than a copy.
                mCurrentInterface = new Smooth(mCurrentBitmap, this, mScaleImage);
                break;
            case R.id.mHomeSharpen:
                AdUtils.adCounter++;
                AdUtils.showInterAd(this);

                isBlocked = true;
                mCurrentInterface = new Sharpen(mCurrentBitmap, this, mScaleImage);
                break;
            case R.id.mHomeWhiten:
                AdUtils.adCounter++;
                AdUtils.showInterAd(this);

                isBlocked = true;
                mCurrentInterface = new Whiten(mCurrentBitmap, this, mScaleImage);
                break;
            case R.id.mHomeDetails:
                AdUtils.adCounter++;
                AdUtils.showInterAd(this);

                isBlocked = true;
                mCurrentInterface = new Details(mCurrentBitmap, this, mScaleImage);
                break;
            case R.id.mHomeAcne:
                AdUtils.adCounter++;
                AdUtils.showInterAd(this);

                mCurrentInterface = new Acne(mCurrentBitmap, this, mScaleImage);
                break;
            case R.id.mHomeRefine:
                AdUtils.adCounter++;
                AdUtils.showInterAd(this);

                isBlocked = true;
                mCurrentInterface = new Refine(mCurrentBitmap, this, mScaleImage);
                break;
            case R.id.mUndoButton:
                // At step 0 there is nothing to undo.
                if (mIdRequisite < 1) {
                    break;
                }
                sendEvent("Tool - Back");

                if (mIdRequisite > 1) {
                    // Arguments are evaluated left to right: with mIdRequisite 3 this passes 3,
                    // then 2, then "main_2.png", loading the previous step.
                    CapturePhotoUtils.getBitmapFromDisk(mIdRequisite, --mIdRequisite, "main_" + mIdRequisite + ".png", this, this);
                    break;
                }
                // Undo from step 1 returns to the original without reading disk, by copying
                // mOriginalBitmap.
                mIdRequisite = 0;
                mIdCurrent = 0;

                // The old current bitmap is recycled before it is replaced, so nothing may still
                // draw from it.
                mCurrentBitmap.recycle();
                mCurrentBitmap = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                mScaleImage.setImageBitmap(mCurrentBitmap);

                break;
            case R.id.mRedoButton:
                if (mIdRequisite < mIdLast) {
                    // Example: with mIdRequisite 2 and mIdLast 4 this passes 2, 3 and
                    // "main_3.png".
                    CapturePhotoUtils.getBitmapFromDisk(mIdRequisite, ++mIdRequisite, "main_" + mIdRequisite + ".png", this, this);

                    sendEvent("Tool - Forward");
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Step files main_0 through main_mIdLast and the original copy are removed together with
        // the bitmaps, unless the editor is recreated for a configuration change and reloads them.
        if (!isChangingConfigurations()) {
            // Indices run from 0 through mIdLast inclusive, matching every step number undo and
            // redo can ask for.
            for (int i = 0; i <= mIdLast; ++i)
                deleteFile("main_" + i + ".png");
            deleteFile("original.png");
        }

        if (mOriginalBitmap != null)
            mOriginalBitmap.recycle();
        if (mCurrentBitmap != null)
            mCurrentBitmap.recycle();
    }

    @Override
    public void onBackPressed() {
        if (isBlocked)
            return;

        // On the home menu, back uses the default behaviour; inside a tool, the tool decides what
        // back does.
        if (mMenuHome.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
            return;
        }

        if (mCurrentInterface != null) {
            mCurrentInterface.onBackPressed();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();

        // The original is shown only while the finger is down; lifting or cancelling restores the
        // current edit.
        if (action == MotionEvent.ACTION_DOWN)
            mScaleImage.setImageBitmap(mOriginalBitmap);
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            mScaleImage.setImageBitmap(mCurrentBitmap);
        // Returning true keeps delivering the gesture's later events, including the ACTION_UP that
        // restores the edit.
        return true;
    }

    @Override
    public void loadResponse(Bitmap bitmap, int index, int currentIndex) {
        // A failed load puts the requested index back to the step the request started from.
        if (bitmap == null) {
            mIdRequisite = index;
        } else if (currentIndex > index && this.mIdCurrent < currentIndex || currentIndex < index && currentIndex < this.mIdCurrent) {
            mCurrentBitmap.recycle();
            mCurrentBitmap = bitmap;
            mScaleImage.setImageBitmap(mCurrentBitmap);
            mIdRequisite = mIdCurrent = currentIndex;
        }
    }

    private void navigateToGallery() {
        Intent intent = new Intent(this, GalleryActivity.class);
        // If GalleryActivity is already in the task, the activities above it, this one included,
        // are closed instead of stacking a new gallery.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key always opens the gallery and is consumed here, without checking
                // isBlocked.
                navigateToGallery();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
