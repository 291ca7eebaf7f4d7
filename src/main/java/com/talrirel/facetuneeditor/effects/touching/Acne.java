/*
 * Runs an interactive blemish-removal tool over a bitmap. Each touch release smooths a round spot
 * with a GPUImage bulge filter, then covers it with whichever neighbouring patch (left, right,
 * below or above) looks most like the smoothed result. Edits are painted in place on
 * mCurrentBitmap, a copy of mOriginalBitmap, while a magnified round preview follows the finger.
 * Every removal is logged as an AcneHistory entry, and every fifth state is kept as an in-memory
 * snapshot and a tool_N.png file, so undo redraws from the nearest snapshot and replays the few
 * entries after it, while redo replays the next entry. Saving paints the result onto
 * mOriginalBitmap and writes it as main_N.png, and both save and cancel go through close, which
 * frees the bitmaps, deletes the tool files and gives the shared controls back to MainActivity.
 */
package com.talrirel.facetuneeditor.effects.touching;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.talrirel.facetuneeditor.CapturePhotoUtils;
import com.talrirel.facetuneeditor.MainActivity;
import com.talrirel.facetuneeditor.R;
import com.talrirel.facetuneeditor.ScaleImage;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Serves as the activity's back handler, the click listener for cancel, done, undo and redo, the
 * touch receiver of the ScaleImage, and the receiver of snapshots read from disk.
 */
public class Acne implements MainActivity.BackPressed, View.OnClickListener, ScaleImage.TouchInterface, CapturePhotoUtils.PhotoLoadResponse {

    /**
     * mCurrentBitmap is the working image that every removal draws on through mCanvas; mLastBitmap
     * holds the state after the latest multiple of five removals, is blank until the fifth, and is
     * the base undo redraws from.
     */
    public Bitmap mOriginalBitmap, mCurrentBitmap, mLastBitmap;
    public MainActivity mActivity;
    public ScaleImage mScaleImage;
    private Paint mPaint, mSimplePaint;
    private Canvas mCanvas;
    private FrameLayout mCancelButton , mDoneButton;
    private ConstraintLayout mParent , mBottomUtils;
    private TextView mMenuAcne;
    private ImageView mPreview;
    /**
     * Every removal in order; entries at index mCountOfRemovedAcne and beyond are only reachable
     * by redo and are dropped when a new removal is made.
     */
    private List<AcneHistory> mAcneHistory = new ArrayList<>();
    /**
     * Number of history entries now applied to mCurrentBitmap; close sets it to -1 so a snapshot
     * that finishes loading after closing is ignored.
     */
    private int mCountOfRemovedAcne;
    /**
     * Snapshot five removals older than mLastBitmap; undo does nothing while it is null, which is
     * the case while that snapshot is still being read from disk.
     */
    private Bitmap mPreLastBitmap;
    /**
     * Blemish mask whose alpha shapes each pasted patch after removeAcne scales it to the spot.
     */
    private Bitmap mMaskBitmap;
    private GPUImage mGpuImage;
    private GPUImageBulgeDistortionFilter mBulgeFilter;
    private Handler handler = new Handler();
    private BitmapDrawable[] mPreviewLayers = new BitmapDrawable[2];
    private int mPreviewSize;
    private Canvas mPreviewCanvas;
    private int mPreviewBG;
    /**
     * Starts as half the preview side minus the padding on both sides, e.g. a 120 px preview with
     * 10 px padding gives (120 - 20) / 2 = 50; createPreview then divides it by mMinScale.
     */
    private int mPreviewCircleRadius;
    private float mMinScale;
    /**
     * True from a press until its release is handled; showPreview and the removal on release do
     * nothing without it.
     */
    private boolean isTouching;
    /**
     * Kept so that a release can cancel the delayed preview of its press before it runs.
     */
    private Runnable showPreviewRunnable;

    public Acne(Bitmap bitmap, MainActivity activity, ScaleImage scaleImage) {
        mOriginalBitmap = bitmap;
        mActivity = activity;
        mScaleImage = scaleImage;
        init();
    }

    private void init() {
        mActivity.sendEvent("Acne - open");
        mActivity.sendEvent("Tool - open");
        mBottomUtils = mActivity.findViewById(R.id.mBottomUtils);
        mCancelButton = mActivity.findViewById(R.id.mCancelButton);
        mDoneButton = mActivity.findViewById(R.id.mDoneButton);
        mParent = mActivity.findViewById(R.id.page);

        mMenuAcne = mActivity.findViewById(R.id.menuAcne);

        mPreviewSize = mActivity.getResources().getDimensionPixelSize(R.dimen.acne_preview);
        mPreviewCircleRadius = (mPreviewSize - mActivity.getResources().getDimensionPixelSize(R.dimen.acne_preview_circle_padding) * 2) / 2;
        // Must be read before createPreview, which divides the circle radius by it; mParent is
        // also needed there, as the preview view is added to it.
        mMinScale = mScaleImage.getCalculatedMinScale();
        mPreviewBG = mActivity.getResources().getColor(R.color.imageBG);

        createPreview();

        mGpuImage = new GPUImage(mActivity);
        mBulgeFilter = new GPUImageBulgeDistortionFilter();
        mBulgeFilter.setRadius(0.25f);
        mBulgeFilter.setScale(-1.5f);

        mPaint = new Paint();
        // SRC_IN keeps the drawn pixels only where the destination has alpha, weighted by that
        // alpha, which clips an image to a mask shape.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mSimplePaint = new Paint();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        mMaskBitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.acne_mask, options);

        mCurrentBitmap = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // A blank transparent bitmap standing for the snapshot before the fifth removal;
        // mPreLastBitmap is copied from it so undo, which needs a non-null mPreLastBitmap, works
        // from the first removal.
        mLastBitmap = Bitmap.createBitmap(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        mPreLastBitmap = mLastBitmap.copy(Bitmap.Config.ARGB_8888, true);

        mCanvas = new Canvas(mCurrentBitmap);

        ((TextView) mActivity.findViewById(R.id.nameOfTool)).setText(mActivity.getResources().getString(R.string.acne));

        mScaleImage.setOnTouchInterface(this);

        mActivity.mUndoButton.setOnClickListener(this);
        mActivity.mRedoButton.setOnClickListener(this);

        mCancelButton.setOnClickListener(this);
        mDoneButton.setOnClickListener(this);

        // While the before button is held the untouched original is shown; release or cancel
        // brings back the working bitmap.
        mActivity.mBefore.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mScaleImage.setImageBitmap(mOriginalBitmap);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mScaleImage.setImageBitmap(mCurrentBitmap);
                        break;
                }
                return true;
            }
        });

        mMenuAcne.setVisibility(View.VISIBLE);

        mScaleImage.setImageBitmap(mCurrentBitmap);

        // Main-screen controls are detached and hidden while the tool is open; close restores them
        // in the reverse way.
        mActivity.imgMore.setOnClickListener(null);
        mActivity.mBack.setOnClickListener(null);
        mActivity.mTopUtils.setVisibility(View.GONE);
        mActivity.findViewById(R.id.menuHome).setVisibility(View.GONE);
        mActivity.findViewById(R.id.saveCloseContainer).setVisibility(View.VISIBLE);
    }

    /**
     * Adds a hidden square ImageView at the page's top-left corner with two layers: a mask bitmap
     * that showPreview repaints through mPreviewCanvas, and a fixed foreground drawn over it.
     */
    private void createPreview() {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(mPreviewSize, mPreviewSize);
        params.leftMargin = mActivity.getResources().getDimensionPixelSize(R.dimen._12dp);
        params.topMargin = mActivity.getResources().getDimensionPixelSize(R.dimen._12dp);

        params.leftToLeft = mParent.getId();
        params.topToTop = mParent.getId();

        mPreview = new ImageView(mActivity);
        mParent.addView(mPreview, params);
        mPreview.setVisibility(View.GONE);

        Drawable mask = mActivity.getResources().getDrawable(R.drawable.acne_preview_mask);
        Drawable foreground = mActivity.getResources().getDrawable(R.drawable.acne_preview_foreground);

        // Converts the radius to bitmap pixels at the minimum scale; touch divides it again by the
        // current scale to get the spot size.
        mPreviewCircleRadius = (int) (mPreviewCircleRadius / mMinScale);

        Bitmap maskTempBitmap = Bitmap.createBitmap(mPreviewSize, mPreviewSize, Bitmap.Config.ARGB_8888);
        mPreviewCanvas = new Canvas(maskTempBitmap);
        mask.setBounds(0, 0, mPreviewCanvas.getWidth(), mPreviewCanvas.getHeight());
        mask.draw(mPreviewCanvas);

        Bitmap previewForegroundTempBitmap = Bitmap.createBitmap(maskTempBitmap.getWidth(), maskTempBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(previewForegroundTempBitmap);
        foreground.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        foreground.draw(canvas);

        mPreviewLayers[0] = new BitmapDrawable(mActivity.getResources(), maskTempBitmap);
        mPreviewLayers[1] = new BitmapDrawable(mActivity.getResources(), previewForegroundTempBitmap);

        mPreview.setImageDrawable(new LayerDrawable(mPreviewLayers));
    }

    /**
     * Shared teardown for save and cancel: deletes the snapshot files, recycles every bitmap
     * created here and makes MainActivity the listener of the shared controls again.
     */
    private void close(boolean saved) {
        // One file index per five entries, e.g. 12 entries delete tool_0 to tool_2, covering
        // tool_1 and tool_2 written at removals 5 and 10.
        for (int i = 0; i <= mAcneHistory.size() / 5 ; i++) {
            mActivity.deleteFile("tool_" + i + ".png");
        }
        // Marks the tool closed so that loadResponse drops a snapshot still being loaded.
        mCountOfRemovedAcne = -1;

        if (saved) {
            mActivity.sendEvent("Tool - V");
            mActivity.sendEvent("Acne - V");
        } else {
            mActivity.sendEvent("Tool - X");
            mActivity.sendEvent("Acne - X");
        }
        mCurrentBitmap.recycle();
        mPreviewLayers[0].getBitmap().recycle();
        mPreviewLayers[1].getBitmap().recycle();

        mGpuImage.deleteImage();
        mLastBitmap.recycle();
        if (mPreLastBitmap != null) mPreLastBitmap.recycle();
        mMaskBitmap.recycle();
        mAcneHistory.clear();

        mParent.removeView(mPreview);

        mScaleImage.setOnTouchInterface(null);
        mActivity.mUndoButton.setOnClickListener(mActivity);
        mActivity.mRedoButton.setOnClickListener(mActivity);

        mCancelButton.setOnClickListener(null);
        mDoneButton.setOnClickListener(null);

        mActivity.imgMore.setOnClickListener(mActivity);
        mActivity.mBack.setOnClickListener(mActivity);
        mActivity.mBefore.setOnTouchListener(mActivity);

        // After a save this bitmap already holds the edits; after a cancel it is the unchanged
        // image.
        mScaleImage.setImageBitmap(mOriginalBitmap);

        mActivity.mTopUtils.setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.saveCloseContainer).setVisibility(View.GONE);
        mActivity.findViewById(R.id.menuHome).setVisibility(View.VISIBLE);

        mMenuAcne.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back discards the edits, the same as the cancel button.
        close(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mCancelButton:
                close(false);
                break;
            case R.id.mDoneButton:
                save();
                break;
            case R.id.mUndoButton:
                // Undo is possible whenever at least one removal is applied.
                if (mCountOfRemovedAcne != 0) {
                    mActivity.sendEvent("Tool - Back");
                    mActivity.sendEvent("Acne - Back");
                    undo();
                }
                break;
            case R.id.mRedoButton:
                if (mCountOfRemovedAcne < mAcneHistory.size()) {
                    mActivity.sendEvent("Tool - Forward");
                    mActivity.sendEvent("Acne - Forward");
                    AcneHistory acneHistory = mAcneHistory.get(mCountOfRemovedAcne);
                    // The stored spot size is reused, so the replay gives the same result as the
                    // first time.
                    removeAcne(acneHistory.x, acneHistory.y, acneHistory.size);
                    mCountOfRemovedAcne++;
                    // Crossing a multiple of five rotates the snapshots as touch does; the
                    // matching tool_N.png was written when this step was first made and remains
                    // while the history ahead of it stands.
                    if (mCountOfRemovedAcne % 5 == 0) {
                        if (mPreLastBitmap != null) {
                            mPreLastBitmap.recycle();
                        }
                        mPreLastBitmap = mLastBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        mLastBitmap.recycle();
                        mLastBitmap = mCurrentBitmap.copy(Bitmap.Config.ARGB_8888, true);

                    }
                    mScaleImage.invalidate();
                }
                break;
        }
    }

    private void save() {
        mActivity.mIdCurrent++;
        // Ids after the new one belong to undone main edits, so their files are deleted and this
        // step replaces that branch, e.g. current 3 and last 5 become current 4, main_4 and main_5
        // are deleted, and last becomes 4.
        if (mActivity.mIdCurrent <= mActivity.mIdLast) {
            for (int i = mActivity.mIdCurrent; i <= mActivity.mIdLast; i++) {
                mActivity.deleteFile("main_" + i + ".png");
            }
        }
        mActivity.mIdLast = mActivity.mIdCurrent;
        mActivity.mIdRequisite = mActivity.mIdCurrent;

        // A Canvas cannot wrap an immutable bitmap, so mOriginalBitmap must be mutable here.
        Canvas tempCanvas = new Canvas(mOriginalBitmap);
        tempCanvas.drawBitmap(mCurrentBitmap, 0, 0, mSimplePaint);

        final String fileName = "main_" + mActivity.mIdCurrent +".png";
        // The PNG is written off the UI thread and errors are only logged, so the id is advanced
        // even if the file is never written.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos;
                try {
                    fos = mActivity.openFileOutput(fileName, Context.MODE_PRIVATE);

                    mOriginalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                } catch (Exception e) {
                    Log.d("My", "Error (save Bitmap): " + e.getMessage());
                }
            }
        });
        thread.start();
        close(true);
    }

    // action: 0 - press, 1 - move, 2 - release
    @Override
    public void touch(final int action, final float x, final float y, final float scale) {
        // The preview appears only if the finger rests for 50 ms. A release cancels it, and the
        // bottom bar is hidden while the preview may cover the screen.
        if (action == 0) {
            // The runnable captures the press point and scale, so a preview it shows is centred on
            // the press.
            isTouching = true;
            showPreviewRunnable = new Runnable() {
                @Override
                public void run() {
                    showPreview(x, y, scale);
                }
            };

            mBottomUtils.setVisibility(View.INVISIBLE);
            handler.postDelayed(showPreviewRunnable, 50);
            return;
        } else if (action == 1) {
            // Moves only update the preview; nothing is removed until the release.
            showPreview(x, y, scale);
            return;
        } else if (action == 2) {
            handler.removeCallbacks(showPreviewRunnable);
            mBottomUtils.setVisibility(View.VISIBLE);
        } else {
            return;
        }

        // A release with x of -1, or one without a tracked press, only hides the preview.
        if (x == -1 || !isTouching) {
            isTouching = false;
            mPreview.setVisibility(View.GONE);
            return;
        }

        // Spot size in bitmap pixels, e.g. a radius of 50 at scale 2 gives 25, and removeAcne then
        // works on a 100 px square around the point.
        final int size = (int) (mPreviewCircleRadius / scale);

        // removeAcne crops 2·size on every side of the point, so a spot closer than that to an
        // edge is rejected with no change and no history entry.
        if (x - size * 2 < 0 || x + size * 2 > mCurrentBitmap.getWidth() || y - size * 2 < 0 || y + size * 2 > mCurrentBitmap.getHeight()) {
            mPreview.setVisibility(View.GONE);
            return;
        }

        removeAcne(x, y, size);

        // A removal after undo cuts the redo branch: snapshot files past the current point go
        // first, then the later entries, e.g. count 7 with 14 entries deletes tool_2 and keeps
        // entries 0 to 6.
        for (int i = mCountOfRemovedAcne / 5 + 1; i <= mAcneHistory.size() / 5; i++) {
            mActivity.deleteFile("tool_" + i + ".png");
        }
        while (mAcneHistory.size() > mCountOfRemovedAcne) {
            mAcneHistory.remove(mCountOfRemovedAcne);
        }
        mCountOfRemovedAcne++;
        mAcneHistory.add(new AcneHistory(x, y, size));
        mScaleImage.invalidate();
        // Every fifth removal a snapshot is kept in memory and written to disk for undo
        if (mCountOfRemovedAcne % 5 == 0) {
            if (mPreLastBitmap != null) {
                mPreLastBitmap.recycle();
            }
            // The previous current snapshot becomes the one five removals back, and the current
            // state becomes the new snapshot.
            mPreLastBitmap = mLastBitmap.copy(Bitmap.Config.ARGB_8888, true);
            mLastBitmap.recycle();
            mLastBitmap = mCurrentBitmap.copy(Bitmap.Config.ARGB_8888, true);
            // Removal 5 writes tool_1 and removal 10 writes tool_2, the index undo uses to read
            // them back.
            final String toolFileName = "tool_" + (mCountOfRemovedAcne / 5) + ".png";
            // The thread writes its own copy, since undo, the next snapshot or close may replace
            // or recycle mLastBitmap before it runs.
            final Bitmap toolBitmap = mLastBitmap.copy(Bitmap.Config.ARGB_8888, false);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    FileOutputStream fos;
                    try {
                        fos = mActivity.openFileOutput(toolFileName, Context.MODE_PRIVATE);
                        toolBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.close();
                    } catch (Exception e) {
                        Log.d("My", "Error (Acne save toolBitmap): " + e.getMessage());
                    }
                    toolBitmap.recycle();
                }
            });
            thread.start();
        }
        isTouching = false;
        mPreview.setVisibility(View.GONE);
    }

    /**
     * Paints a magnified square of the working bitmap around (x, y) into the preview's mask layer
     * and shows it.
     */
    public void showPreview(float x, float y, float scale) {
        if (!isTouching) return;

        float previewScale = scale * mMinScale;
        // E.g. a 300 px preview at previewScale 1.5 crops a 200 px square (halfSize 100) and
        // scales it back to 300 px.
        int newSize = (int) (mPreviewSize / previewScale);
        int halfSize = newSize / 2;
        int left = Math.max((int) x - halfSize, 0);
        int top = Math.max((int) y - halfSize, 0);
        // At the right and bottom edges the crop is cut short instead of moved, so width and
        // height can be less than newSize.
        int width = Math.min(newSize, mOriginalBitmap.getWidth() - left);
        int height = Math.min(newSize, mOriginalBitmap.getHeight() - top);
        if (width <= 0 || height <= 0) return;

        Bitmap previewBitmap = Bitmap.createBitmap(mCurrentBitmap, left, top, width, height);
        Bitmap scaledPreviewBitmap = Bitmap.createScaledBitmap(previewBitmap, (int) (width * previewScale), (int) (height * previewScale), true);
        // Recolours only the mask's opaque pixels with the background, wiping the previous preview
        // while keeping the mask's shape and alpha.
        mPreviewCanvas.drawColor(mPreviewBG, PorterDuff.Mode.SRC_IN);
        // When the crop was clamped at the left or top, the image is shifted so the touch point
        // still lands at the centre, e.g. halfSize 100 and x 30 shift it by 70 × previewScale.
        float addLeft = left == 0 ? (halfSize - (int) x) * previewScale : 0;
        float addTop = top == 0 ? (halfSize - (int) y) * previewScale : 0;
        mPreviewCanvas.drawBitmap(scaledPreviewBitmap, addLeft, addTop, mPaint);

        previewBitmap.recycle();
        scaledPreviewBitmap.recycle();

        // The layer drawable must be told its bitmap changed before the view redraws it.
        mPreviewLayers[0].invalidateSelf();
        mPreview.setVisibility(View.VISIBLE);
    }


    /**
     * Rebuilds mCurrentBitmap one removal earlier, starting from the nearest snapshot at or below
     * the new count and replaying the entries after it.
     */
    private void undo() {
        if (mPreLastBitmap != null) {
            // At a multiple of five, mLastBitmap holds the very state being undone, so the older
            // snapshot takes its place; at 5 this is skipped, since below five the original is the
            // base and redo replaces mLastBitmap on reaching 5.
            if (mCountOfRemovedAcne % 5 == 0 && mCountOfRemovedAcne != 5) {
                mLastBitmap.recycle();
                mLastBitmap = mPreLastBitmap.copy(Bitmap.Config.ARGB_8888, true);
                mPreLastBitmap.recycle();

                // At 10 the state before the new mLastBitmap is the original, which has no file;
                // above 10 it is read from tool_(count/5 - 2).png and stored by loadResponse, e.g.
                // at 15 tool_1 is loaded.
                if (mCountOfRemovedAcne != 10) {
                    mPreLastBitmap = null;
                    CapturePhotoUtils.getBitmapFromDisk(mCountOfRemovedAcne / 5 - 1, mCountOfRemovedAcne / 5 - 2, "tool_" + (mCountOfRemovedAcne / 5 - 2) + ".png", this, mActivity);
                }
            }
            mCountOfRemovedAcne--;
            mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

            if (mCountOfRemovedAcne < 5) {
                mCanvas.drawBitmap(mOriginalBitmap, 0, 0, mSimplePaint);
            } else {
                mCanvas.drawBitmap(mLastBitmap, 0, 0, mSimplePaint);
            }

            // E.g. a new count of 12 starts from the snapshot at 10 and replays entries 10 and 11,
            // while 4 starts from the original and replays entries 0 to 3.
            for (int i = mCountOfRemovedAcne - (mCountOfRemovedAcne % 5); i < mCountOfRemovedAcne; i++) {
                AcneHistory acneHistory = mAcneHistory.get(i);
                removeAcne(acneHistory.x, acneHistory.y, acneHistory.size);
            }

            mScaleImage.invalidate();
        }
    }


    /**
     * The caller must keep the 4·size square around (x, y) inside mCurrentBitmap, since every crop
     * here assumes it.
     */
    private void removeAcne(float x, float y, int size) {
        Bitmap tempBitmap = Bitmap.createBitmap(mCurrentBitmap, (int) x - size * 2, (int) y - size * 2, size * 4, size * 4);
        mGpuImage.setImage(tempBitmap);
        mGpuImage.setFilter(mBulgeFilter);
        Bitmap filteredBitmap = mGpuImage.getBitmapWithFilterApplied();
        tempBitmap.recycle();

        // Keeps the middle 2·size square of the filtered crop, starting size pixels in from each
        // side.
        tempBitmap = Bitmap.createBitmap(filteredBitmap, size, size, size * 2, size * 2);

        Bitmap grayBitmap = getGrayScaleBitmap(tempBitmap);
        tempBitmap.recycle();

        // Look left, right, below and above for the patch closest to the smoothed spot
        Bitmap temp = Bitmap.createBitmap(grayBitmap.getWidth(), grayBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // A patch wins only if its difference is below 1, the largest possible value; if none
        // does, temp stays transparent, SRC_IN then empties the mask, and only the filtered square
        // is pasted.
        double leastDifference = 1;

        // Each neighbour is a 2·size square beside the spot: left at x-3·size, right at x+size,
        // below at y+size and above at y-3·size; only one axis is checked, as the caller's 2·size
        // margin keeps the other inside.
        if (x - size * 3 >= 0) {
            Bitmap bmp = Bitmap.createBitmap(mCurrentBitmap, (int) x - size * 3, (int) y - size, grayBitmap.getWidth(), grayBitmap.getHeight());
            double difference = getPercentageDifference(grayBitmap, bmp);
            if (difference < leastDifference) {
                leastDifference = difference;
                if (temp != null) temp.recycle();
                temp = bmp;
            } else {
                bmp.recycle();
            }
        }

        if (x + size * 3 <= mCurrentBitmap.getWidth()) {
            Bitmap bmp = Bitmap.createBitmap(mCurrentBitmap, (int) x + size, (int) y - size, grayBitmap.getWidth(), grayBitmap.getHeight());
            double difference = getPercentageDifference(grayBitmap, bmp);
            if (difference < leastDifference) {
                leastDifference = difference;
                if (temp != null) temp.recycle();
                temp = bmp;
            } else {
                bmp.recycle();
            }
        }

        if (y + size * 3 <= mCurrentBitmap.getHeight()) {
            Bitmap bmp = Bitmap.createBitmap(mCurrentBitmap, (int) x - size, (int) y + size, grayBitmap.getWidth(), grayBitmap.getHeight());
            double difference = getPercentageDifference(grayBitmap, bmp);
            if (difference < leastDifference) {
                leastDifference = difference;
                if (temp != null) temp.recycle();
                temp = bmp;
            } else {
                bmp.recycle();
            }
        }

        if (y - size * 3 >= 0) {
            Bitmap bmp = Bitmap.createBitmap(mCurrentBitmap, (int) x - size, (int) y - size * 3, grayBitmap.getWidth(), grayBitmap.getHeight());
            double difference = getPercentageDifference(grayBitmap, bmp);
            if (difference < leastDifference) {
                leastDifference = difference;
                if (temp != null) temp.recycle();
                temp = bmp;
            } else {
                bmp.recycle();
            }
        }

        grayBitmap.recycle();


        // The mask covers the whole 4·size square and must be mutable to be drawn into.
        Bitmap maskTempBitmap = Bitmap.createScaledBitmap(mMaskBitmap, size * 4, size * 4, true);
        if (!maskTempBitmap.isMutable()) {
            Bitmap temp1 = maskTempBitmap.copy(Bitmap.Config.ARGB_8888, true);
            maskTempBitmap.recycle();
            maskTempBitmap = temp1;
        }
        // The chosen patch is stretched to the filtered square and drawn with SRC_IN, so it takes
        // the mask's shape and soft edges.
        Bitmap scaledTemp = Bitmap.createScaledBitmap(temp, filteredBitmap.getWidth(), filteredBitmap.getHeight(), true);
        Canvas canvas = new Canvas(maskTempBitmap);
        canvas.drawBitmap(scaledTemp, 0, 0, mPaint);

        scaledTemp.recycle();
        temp.recycle();

        // The filtered square goes down first and the masked patch on top, so outside the mask the
        // smoothed pixels remain.
        mCanvas.drawBitmap(filteredBitmap, (int) x - size * 2, (int) y - size * 2, mSimplePaint);
        mCanvas.drawBitmap(maskTempBitmap, (int) x - size * 2, (int) y - size * 2, mSimplePaint);
        filteredBitmap.recycle();
        maskTempBitmap.recycle();
    }

    /**
     * Works on a mutable copy, leaving the input as it is; the caller must recycle the result,
     * whose red channel carries the gray level.
     */
    private Bitmap getGrayScaleBitmap(Bitmap bitmap) {
        Bitmap grayBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Mat image = new Mat();
        Utils.bitmapToMat(grayBitmap, image);
        Imgproc.cvtColor(image, image, Imgproc.COLOR_RGB2GRAY);
        Utils.matToBitmap(image, grayBitmap);
        image.release();
        return grayBitmap;
    }

    /**
     * Mean absolute red-channel difference between image1, already gray, and a gray copy of image,
     * as a fraction from 0 to 1, e.g. an average gap of 51 levels gives 0.2; only image1's size is
     * read, so both must match.
     */
    private double getPercentageDifference(Bitmap image1, Bitmap image) {
        image = getGrayScaleBitmap(image);

        double sum = 0;
        int imgWidth = image1.getWidth();
        int imgHeight = image1.getHeight();

        int[] pixels1 = new int[imgWidth * imgHeight];
        int[] pixels2 = new int[image1.getWidth() * image1.getHeight()];
        image1.getPixels(pixels1, 0, image1.getWidth(), 0, 0, image1.getWidth(), image1.getHeight());
        image.getPixels(pixels2, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        image.recycle();

        for (int i = 0; i < imgWidth * imgHeight; i++) {

            int pixel1 = Color.red(pixels1[i]);

            int pixel2 = Color.red(pixels2[i]);

            sum += Math.abs(pixel1 - pixel2) / 255.0;

        }

        return sum / (imgWidth * imgHeight);
    }

    /**
     * One removal as stored for replay: the centre in bitmap coordinates and the spot size
     * computed at release.
     */
    private class AcneHistory {
        float x, y;
        int size;

        AcneHistory(float x, float y, int size) {
            this.x = x;
            this.y = y;
            this.size = size;
        }
    }


    @Override
    public void loadResponse(Bitmap bitmap, int index, int currentIndex) {
        // Keeps the loaded snapshot only while undo is still waiting for it and the tool has not
        // been closed.
        if (mPreLastBitmap == null && mCountOfRemovedAcne != -1) {
            mPreLastBitmap = bitmap;
        }
    }

}
