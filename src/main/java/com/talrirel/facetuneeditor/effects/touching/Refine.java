/*
 * Refine tool working on three bitmaps of one size. mOriginalBitmap is the photo as opened,
 * mCurrentBitmap is shown and drawn into, and mLastBitmap holds the picture before the drag under
 * way. ScaleImage's touches arrive in touch: a press fixes the start and radius, each move redraws
 * mCurrentBitmap from mLastBitmap with the whole offset so far, and a release records a
 * RefineHistory and bakes it into both bitmaps through apply. Undo redraws the original and
 * replays the applied drags; redo applies the next one. init takes over the activity's buttons,
 * close hands them back, and save writes the result to a new main history file.
 */
package com.talrirel.facetuneeditor.effects.touching;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.talrirel.facetuneeditor.MainActivity;
import com.talrirel.facetuneeditor.R;
import com.talrirel.facetuneeditor.ScaleImage;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reshapes the photo: a drag pushes the picture along it inside a round brush centred where the
 * drag began, through a mesh warp. Each drag is one step of the tool's undo and redo.
 */
public class Refine implements MainActivity.BackPressed, View.OnClickListener, ScaleImage.TouchInterface {

    // Cells of the warp mesh along each side of the photo.
    private static final int MESH = 100;

    public Bitmap mOriginalBitmap, mCurrentBitmap, mLastBitmap;
    public MainActivity mActivity;
    public ScaleImage mScaleImage;
    private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG), mSimplePaint = new Paint();
    private Canvas mCanvas, mLastCanvas;
    private FrameLayout mCancelButton, mDoneButton;
    private ConstraintLayout mBottomUtils;
    private View mMenuRefine;
    /**
     * Every recorded drag in order; the first mCountOfDrags are applied and the rest are the redo
     * tail.
     */
    private List<RefineHistory> mRefineHistory = new ArrayList<>();
    private int mCountOfDrags;
    private float mBrushRadius;
    private float startX, startY, radius;
    /**
     * isMoved stays false for a tap, so a press and release with no move records nothing.
     */
    private boolean isDragging, isMoved;
    /**
     * 101 x 101 mesh points at two floats each gives 20402 values, refilled by each warp.
     */
    private float[] mVerts = new float[(MESH + 1) * (MESH + 1) * 2];

    public Refine(Bitmap bitmap, MainActivity activity, ScaleImage scaleImage) {
        mOriginalBitmap = bitmap;
        mActivity = activity;
        mScaleImage = scaleImage;
        init();
    }

    private void init() {
        mActivity.sendEvent("Refine - open");
        mActivity.sendEvent("Tool - open");
        mBottomUtils = mActivity.findViewById(R.id.mBottomUtils);
        mCancelButton = mActivity.findViewById(R.id.mCancelButton);
        mDoneButton = mActivity.findViewById(R.id.mDoneButton);
        mMenuRefine = mActivity.findViewById(R.id.menuRefine);

        // The brush radius in bitmap pixels at the minimum zoom.
        mBrushRadius = mActivity.getResources().getDimensionPixelSize(R.dimen.refine_brush) / mScaleImage.getCalculatedMinScale();

        // All edits go to this copy; mLastBitmap holds the picture before the current drag.
        mCurrentBitmap = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Both copies start equal to the photo, so the first drag warps from the unedited picture.
        mLastBitmap = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        mCanvas = new Canvas(mCurrentBitmap);
        // These canvases draw straight into the two copies, so every draw through them changes
        // those bitmaps in place.
        mLastCanvas = new Canvas(mLastBitmap);

        ((TextView) mActivity.findViewById(R.id.nameOfTool)).setText(mActivity.getResources().getString(R.string.refine));

        mScaleImage.setOnTouchInterface(this);

        mActivity.mUndoButton.setOnClickListener(this);
        mActivity.mRedoButton.setOnClickListener(this);

        mCancelButton.setOnClickListener(this);
        mDoneButton.setOnClickListener(this);

        // Holding the before button shows the photo as it was when Refine opened.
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

        mMenuRefine.setVisibility(View.VISIBLE);

        mScaleImage.setImageBitmap(mCurrentBitmap);

        mActivity.imgMore.setOnClickListener(null);
        mActivity.mBack.setOnClickListener(null);
        // Home actions are switched off while the tool is open; close restores them.
        mActivity.mTopUtils.setVisibility(View.GONE);
        mActivity.findViewById(R.id.menuHome).setVisibility(View.GONE);
        mActivity.findViewById(R.id.saveCloseContainer).setVisibility(View.VISIBLE);

        mActivity.isBlocked = false;
    }

    private void close(boolean saved) {
        if (saved) {
            mActivity.sendEvent("Tool - V");
            mActivity.sendEvent("Refine - V");
        } else {
            mActivity.sendEvent("Tool - X");
            mActivity.sendEvent("Refine - X");
        }
        // Only the two working copies are recycled; mOriginalBitmap is shown again below.
        mCurrentBitmap.recycle();
        mLastBitmap.recycle();
        mRefineHistory.clear();

        mScaleImage.setOnTouchInterface(null);
        mActivity.mUndoButton.setOnClickListener(mActivity);
        mActivity.mRedoButton.setOnClickListener(mActivity);

        mCancelButton.setOnClickListener(null);
        mDoneButton.setOnClickListener(null);

        mActivity.imgMore.setOnClickListener(mActivity);
        mActivity.mBack.setOnClickListener(mActivity);
        mActivity.mBefore.setOnTouchListener(mActivity);

        mScaleImage.setImageBitmap(mOriginalBitmap);

        mActivity.mTopUtils.setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.saveCloseContainer).setVisibility(View.GONE);
        mActivity.findViewById(R.id.menuHome).setVisibility(View.VISIBLE);

        mMenuRefine.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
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
                // Blocked mid-drag, because mLastBitmap is that drag's baseline and a replay would
                // overwrite it.
                if (mCountOfDrags != 0 && !isDragging) {
                    mActivity.sendEvent("Tool - Back");
                    mActivity.sendEvent("Refine - Back");
                    mCountOfDrags--;
                    // Rebuilds from the photo as it was opened, replaying the drags still applied.
                    mLastCanvas.drawBitmap(mOriginalBitmap, 0, 0, mSimplePaint);
                    mCanvas.drawBitmap(mOriginalBitmap, 0, 0, mSimplePaint);
                    // Going from 3 drags to 2 draws the original, then replays drags 0 and 1, each
                    // starting from the previous one's result.
                    for (int i = 0; i < mCountOfDrags; i++) {
                        apply(mRefineHistory.get(i));
                    }
                    mScaleImage.invalidate();
                }
                break;
            case R.id.mRedoButton:
                if (mCountOfDrags < mRefineHistory.size() && !isDragging) {
                    mActivity.sendEvent("Tool - Forward");
                    mActivity.sendEvent("Refine - Forward");
                    // mLastBitmap already holds the picture after mCountOfDrags drags, so the next
                    // entry continues from it.
                    apply(mRefineHistory.get(mCountOfDrags));
                    mCountOfDrags++;
                    mScaleImage.invalidate();
                }
                break;
        }
    }

    /**
     * Starts a new main history step, as Acne's save does, with the reshaped photo drawn into
     * mOriginalBitmap.
     */
    private void save() {
        mActivity.mIdCurrent++;
        // A save after main undos drops the steps ahead: mIdCurrent 2 and mIdLast 4 become 3,
        // main_3.png and main_4.png are deleted, then main_3.png is written anew.
        if (mActivity.mIdCurrent <= mActivity.mIdLast) {
            for (int i = mActivity.mIdCurrent; i <= mActivity.mIdLast; i++) {
                mActivity.deleteFile("main_" + i + ".png");
            }
        }
        mActivity.mIdLast = mActivity.mIdCurrent;
        mActivity.mIdRequisite = mActivity.mIdCurrent;

        // mOriginalBitmap is overwritten in place with the reshaped picture, and the PNG is
        // written from it.
        Canvas tempCanvas = new Canvas(mOriginalBitmap);
        tempCanvas.drawBitmap(mCurrentBitmap, 0, 0, mSimplePaint);

        final String str = "main_" + mActivity.mIdCurrent + ".png";
        // The thread reads mOriginalBitmap, not mCurrentBitmap, which close recycles right after
        // the thread starts.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileOutputStream fos = mActivity.openFileOutput(str, Context.MODE_PRIVATE);
                    // PNG is lossless, so the quality value of 100 has no effect.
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
    public void touch(int action, float x, float y, float scale) {
        if (action == 0) {
            // Dividing by the zoom keeps the brush the same size on screen.
            radius = mBrushRadius / scale;
            // The start point is in bitmap pixels. With a 216 px brush and a min scale of 3.6,
            // mBrushRadius is 60, and at twice the zoom the radius is 30.
            startX = x;
            startY = y;
            isDragging = true;
            isMoved = false;
            // The bottom tools are hidden while the finger is down and shown again on release.
            mBottomUtils.setVisibility(View.INVISIBLE);
        } else if (action == 1) {
            if (isDragging) {
                isMoved = true;
                // Each move warps from mLastBitmap with the offset from the press, so moves never
                // stack; this preview is not recorded.
                warp(new RefineHistory(startX, startY, x, y, radius));
                mScaleImage.invalidate();
            }
        } else if (action == 2) {
            if (isDragging && isMoved) {
                // ScaleImage sends -1, -1 when a second finger lands mid-drag.
                if (x == -1) {
                    // A second finger ends the drag without a step: the picture goes back.
                    mCanvas.drawBitmap(mLastBitmap, 0, 0, mSimplePaint);
                } else {
                    // A new drag drops the redo tail.
                    while (mRefineHistory.size() > mCountOfDrags) {
                        // With 5 entries and 3 applied, indices 3 and 4 are removed.
                        mRefineHistory.remove(mCountOfDrags);
                    }
                    RefineHistory refineHistory = new RefineHistory(startX, startY, x, y, radius);
                    mRefineHistory.add(refineHistory);
                    // apply warps again with the release point and copies the result into
                    // mLastBitmap, the baseline for the next drag.
                    apply(refineHistory);
                    mCountOfDrags++;
                }
                mScaleImage.invalidate();
            }
            isDragging = false;
            mBottomUtils.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Warps mLastBitmap into mCurrentBitmap and keeps the result as the new mLastBitmap.
     */
    private void apply(RefineHistory refineHistory) {
        warp(refineHistory);
        mLastCanvas.drawBitmap(mCurrentBitmap, 0, 0, mSimplePaint);
    }

    /**
     * Draws mLastBitmap into mCurrentBitmap through a mesh whose points inside the brush move
     * along the drag, fully at the centre and not at all at the brush's edge.
     */
    private void warp(RefineHistory h) {
        int width = mLastBitmap.getWidth();
        int height = mLastBitmap.getHeight();
        float dx = h.toX - h.x, dy = h.toY - h.y;
        int i = 0;
        for (int row = 0; row <= MESH; row++) {
            for (int column = 0; column <= MESH; column++) {
                // Mesh points lie on an even grid: for a 300-pixel width, every 3 pixels.
                float px = (float) width * column / MESH;
                float py = (float) height * row / MESH;
                float distance = (float) Math.hypot(px - h.x, py - h.y);
                // The push falls off with the square of the distance: at radius 60, a point 30
                // away gets (1 - 0.5)^2 = 0.25 of the drag, and the centre gets all of it.
                float weight = distance < h.radius ? (1 - distance / h.radius) * (1 - distance / h.radius) : 0;
                mVerts[i++] = px + dx * weight;
                mVerts[i++] = py + dy * weight;
            }
        }
        // The unwarped picture stays beneath, where mesh points at the photo's edge moved away.
        mCanvas.drawBitmap(mLastBitmap, 0, 0, mSimplePaint);
        // MESH by MESH cells need (MESH + 1)^2 points, the size of mVerts; mPaint filters so the
        // stretched picture is smooth.
        mCanvas.drawBitmapMesh(mLastBitmap, MESH, MESH, mVerts, 0, null, 0, mPaint);
    }

    /**
     * Start, end and radius in bitmap pixels, which is all a replay needs.
     */
    private class RefineHistory {
        float x, y, toX, toY, radius;

        RefineHistory(float x, float y, float toX, float toY, float radius) {
            this.x = x;
            this.y = y;
            this.toX = toX;
            this.toY = toY;
            this.radius = radius;
        }
    }
}
