/*
 * Lets the user brush a precomputed effect bitmap onto the original, erase it, undo and redo
 * strokes, and then merge or discard the result. Three stacked layers show the original, a stroke
 * bitmap painted with the effect through a shader, and a red mask that flashes when the tool
 * changes. Each finished stroke writes an encoded tool_N.jpg on a worker thread. Undo and redo
 * reload these asynchronously through loadResponse. Done merges the strokes into the original and
 * records main_N.png in the activity's history. Cancel, Done and back all end in close, which
 * restores the activity's listeners.
 */
package com.talrirel.facetuneeditor.effects.drawing;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.talrirel.facetuneeditor.CapturePhotoUtils;
import com.talrirel.facetuneeditor.MainActivity;
import com.talrirel.facetuneeditor.R;
import com.talrirel.facetuneeditor.ScaleImage;

import java.io.FileOutputStream;
import java.util.Locale;

public class GeneralClass implements ScaleImage.TouchInterface, View.OnClickListener, CapturePhotoUtils.PhotoLoadResponse {
    public MainActivity mActivity;
    public ScaleImage mScaleImage;
    public Bitmap mOriginalBitmap;
    private Bitmap mEffect;
    /**
     * Index 0 is the original, 1 the painted strokes and 2 the red mask overlay. LayerDrawable
     * draws them in that order.
     */
    public BitmapDrawable mLayers[] = new BitmapDrawable[3];
    private Canvas mCanvas, mMaskCanvas;
    private Paint mDrawPaint, mEraserPaint, mCurrentPaint, mDecodePaint, mRedPaint;
    public Paint mEncodePaint;
    private Paint mSimplePaint = new Paint();
    private float lastX, lastY;
    private boolean isMoved, isDrawing;
    private LinearLayout mToolDraw, mToolErase, mToolMenu;
    private ConstraintLayout mBottomUtils;
    private FrameLayout mCancelButton, mDoneButton;
    /**
     * Per-tool history: mIdCurrent is the snapshot shown on the canvas and mIdLast the newest one
     * written. mIdRequisite is the one undo or redo asked for, which can run ahead of mIdCurrent
     * while a load is pending.
     */
    private int mIdLast, mIdRequisite, maxSizeOfBitmap;
    public int mIdCurrent;
    private ObjectAnimator mAlphaAnim;
    private SeekBar mSeekBar;
    /**
     * MAX_ALPHA is the stroke layer's opacity at 100 on the seek bar. alpha is the current value,
     * used again on release of the before button and when saving.
     */
    public int alpha, MAX_ALPHA;
    public Bitmap mCurrentBitmap;
    private String mNameOfTool;

    GeneralClass(Bitmap originBitmap, Bitmap effectBitmap, MainActivity mainActivity, ScaleImage scaleImage, int alpha,
                 LinearLayout layoutDraw, LinearLayout layoutErase, LinearLayout layoutMenu) {
        mOriginalBitmap = originBitmap;
        mEffect = effectBitmap;
        mActivity = mainActivity;
        mScaleImage = scaleImage;
        MAX_ALPHA = alpha;
        this.alpha = alpha;
        mToolDraw = layoutDraw;
        mToolErase = layoutErase;
        mToolMenu = layoutMenu;
        init();
    }

    private void init() {
        mNameOfTool = ((TextView) mActivity.findViewById(R.id.nameOfTool)).getText().toString();
        mActivity.sendEvent("Tool - open");
        mActivity.sendEvent(String.format(Locale.ENGLISH, "%s %s", mNameOfTool, "- open"));

        mSeekBar = mActivity.findViewById(R.id.mSeekBar);
        mBottomUtils = mActivity.findViewById(R.id.mBottomUtils);
        mCancelButton = mActivity.findViewById(R.id.mCancelButton);
        mDoneButton = mActivity.findViewById(R.id.mDoneButton);

        //Настройки для рисования
        mDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The brush paints effect pixels instead of a colour. With an effect the size of the
        // original, each stroke reveals the effect at the same position.
        mDrawPaint.setShader(new BitmapShader(mEffect, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        mDrawPaint.setStyle(Paint.Style.STROKE);
        mDrawPaint.setStrokeJoin(Paint.Join.ROUND);
        mDrawPaint.setStrokeCap(Paint.Cap.ROUND);

        //Настройки для ластика
        mEraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLEAR turns stroke pixels transparent, so erasing lets the original layer show through.
        mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mEraserPaint.setStyle(Paint.Style.STROKE);
        mEraserPaint.setStrokeJoin(Paint.Join.ROUND);
        mEraserPaint.setStrokeCap(Paint.Cap.ROUND);

        //Color filter
        mRedPaint = new Paint();
        // Output red is fixed at 255, green and blue at 0, and alpha is kept. Painted areas
        // therefore show as solid red with the stroke's own coverage.
        mRedPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                0, 0, 0, 0, 255,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 1, 0
        })));

        //decode
        mDecodePaint = new Paint();
        mDecodePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Sets RGB to 255 and takes the new alpha from the source's red channel. With DST_IN, the
        // effect already on the canvas survives only where the stored snapshot was bright.
        mDecodePaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                0, 0, 0, 0, 255,
                0, 0, 0, 0, 255,
                0, 0, 0, 0, 255,
                1, 0, 0, 0, 0,
        })));

        //encode
        mEncodePaint = new Paint();
        // Copies alpha into each colour channel and makes the pixel opaque, because JPEG keeps no
        // alpha. A stroke pixel at alpha 128 is stored as grey 128,128,128, which the decode paint
        // turns back into alpha 128.
        mEncodePaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                0, 0, 0, 1, 0,
                0, 0, 0, 1, 0,
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 255
        })));

        mCurrentPaint = mDrawPaint;

        //Инициализация слоёв
        mCurrentBitmap = Bitmap.createBitmap(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap maskBitmap = Bitmap.createBitmap(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // Used in touch so the brush width follows the image size.
        maxSizeOfBitmap = Math.max(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
        mCanvas = new Canvas(mCurrentBitmap);
        mMaskCanvas = new Canvas(maskBitmap);

        mLayers[0] = new BitmapDrawable(mActivity.getResources(), mOriginalBitmap);
        mLayers[1] = new BitmapDrawable(mActivity.getResources(), mCurrentBitmap);
        mLayers[2] = new BitmapDrawable(mActivity.getResources(), maskBitmap);

        // The three bitmaps share the image's size, so the layers line up pixel for pixel.
        mScaleImage.setImageDrawable(new LayerDrawable(mLayers));

        //Интерфесы
        mScaleImage.setOnTouchInterface(this);
        mActivity.mUndoButton.setOnClickListener(this);
        mActivity.mRedoButton.setOnClickListener(this);
        mToolErase.setOnClickListener(this);
        mToolDraw.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mDoneButton.setOnClickListener(this);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The multiply is done in int before dividing by 100F. With MAX_ALPHA 220,
                    // progress 50 gives 11000 / 100 = 110.
                    alpha = Math.round(progress * MAX_ALPHA / 100F);
                    mLayers[1].setAlpha(alpha);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // While the before button is held the stroke layer is hidden. Returning true keeps the
        // later UP and CANCEL events coming here, so the current alpha is restored.
        mActivity.mBefore.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    mLayers[1].setAlpha(0);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mLayers[1].setAlpha(alpha);
                }
                return true;
            }
        });

        // Fades the mask in to 70 over 200 ms. The listener waits 200 ms more and then fades it
        // back to 0.
        mAlphaAnim = ObjectAnimator.ofInt(mLayers[2], "alpha", 70).setDuration(200);
        mAlphaAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mScaleImage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ObjectAnimator.ofInt(mLayers[2], "alpha", 0).setDuration(200).start();
                    }
                }, 200);
            }
        });

        //Установка изначального состояния
        mToolDraw.setSelected(true);
        mToolErase.setSelected(false);
        // These activity listeners are removed while the tool is open; close puts them back.
        mActivity.imgMore.setOnClickListener(null);
        mActivity.mBack.setOnClickListener(null);
        mActivity.mTopUtils.setVisibility(View.GONE);
        mLayers[1].setAlpha(MAX_ALPHA);
        mLayers[2].setAlpha(0);
        mSeekBar.setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.menuHome).setVisibility(View.GONE);
        mActivity.findViewById(R.id.saveCloseContainer).setVisibility(View.VISIBLE);
        mToolMenu.setVisibility(View.VISIBLE);

        mActivity.isBlocked = false;
        mActivity.mLoading.setVisibility(View.GONE);
    }

    /**
     * Ends the tool. Afterwards the stroke and mask bitmaps are recycled, so this object must not
     * be used again.
     */
    private void close(boolean isSave) {
        for (int i = 0; i <= mIdLast; i++) {
            mActivity.deleteFile("tool_" + i + ".jpg");
        }
        // A stroke save still running sees -1 and deletes its own file, which this loop may have
        // run before that file existed.
        mIdCurrent = -1;

        mCurrentBitmap.recycle();
        mLayers[2].getBitmap().recycle();

        mToolDraw.setOnClickListener(null);
        mToolErase.setOnClickListener(null);
        mScaleImage.setOnTouchInterface(null);
        mActivity.mUndoButton.setOnClickListener(mActivity);
        mActivity.mRedoButton.setOnClickListener(mActivity);
        mCancelButton.setOnClickListener(null);
        mDoneButton.setOnClickListener(null);
        mSeekBar.setOnSeekBarChangeListener(null);
        mActivity.imgMore.setOnClickListener(mActivity);
        mActivity.mBack.setOnClickListener(mActivity);
        mActivity.mBefore.setOnTouchListener(mActivity);

        // After save this shows the original with the strokes already merged into it.
        mScaleImage.setImageBitmap(mOriginalBitmap);

        mSeekBar.setVisibility(View.GONE);
        // Resets the seek bar for the next tool, since alpha is derived from its progress.
        mSeekBar.setProgress(100);
        mActivity.mTopUtils.setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.saveCloseContainer).setVisibility(View.GONE);
        mToolMenu.setVisibility(View.GONE);
        mActivity.findViewById(R.id.menuHome).setVisibility(View.VISIBLE);

        if (isSave) {
            mActivity.sendEvent("Tool - V");
            mActivity.sendEvent(String.format(Locale.ENGLISH, "%s %s", mNameOfTool, " - V"));
        } else {
            mActivity.sendEvent("Tool - X");
            mActivity.sendEvent(String.format(Locale.ENGLISH, "%s %s", mNameOfTool, " - X"));
        }
    }

    private void save() {
        // Works on the activity's history, not the tool's. If an undo left the activity at 2 with
        // 4 as the newest entry, the id becomes 3, main_3 and main_4 are deleted, and 3 becomes
        // the newest entry.
        mActivity.mIdCurrent++;
        if (mActivity.mIdCurrent <= mActivity.mIdLast) {
            for (int i = mActivity.mIdCurrent; i <= mActivity.mIdLast; i++) {
                mActivity.deleteFile("main_" + i + ".png");
            }
        }
        mActivity.mIdLast = mActivity.mIdCurrent;
        mActivity.mIdRequisite = mActivity.mIdCurrent;

        mSimplePaint.setAlpha(alpha);
        Canvas original = new Canvas(mOriginalBitmap);
        // Merges the strokes at the seek bar's opacity. The Canvas constructor needs
        // mOriginalBitmap to be mutable.
        original.drawBitmap(mCurrentBitmap, 0, 0, mSimplePaint);

        final String fileName = "main_" + mActivity.mIdCurrent + ".png";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileOutputStream fileOutputStream = mActivity.openFileOutput(fileName, Context.MODE_PRIVATE);
                    mOriginalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.close();
                } catch (Exception e) {
                    Log.d("My", "Error (save Bitmap): " + e.getMessage());
                }
            }
        }).start();

        close(true);
    }

    // action: 0 - press, 1 - move, 2 - release
    @Override
    public void touch(int action, float x, float y, float scale) {
        if (action == 0) {
            // The brush covers a twentieth of the larger image side at any zoom. For a 2000 px
            // side at scale 2 the width is 50 and the blur radius 25. The mask filter is rebuilt
            // only when the width changes.
            float a = maxSizeOfBitmap / (scale * 20);
            if (a != mCurrentPaint.getStrokeWidth()) {
                mCurrentPaint.setStrokeWidth(a);
                mCurrentPaint.setMaskFilter(new BlurMaskFilter(a / 2, BlurMaskFilter.Blur.SOLID));
            }
            mBottomUtils.setVisibility(View.INVISIBLE);
            lastX = x;
            lastY = y;
            isDrawing = true;
            isMoved = false;
        } else if (action == 1) {
            // Moves that come without a press are ignored.
            if (isDrawing) {
                isMoved = true;
                mCanvas.drawLine(lastX, lastY, x, y, mCurrentPaint);
                lastX = x;
                lastY = y;
                mLayers[1].invalidateSelf();
            }
        } else if (action == 2) {
            // A tap without movement draws nothing and adds no history entry.
            if (isMoved) {
                mIdCurrent++;
                // A new stroke after undos drops the redo branch. From 2 with 5 as the newest
                // snapshot, the id becomes 3, tool_3 to tool_5 are deleted and 3 becomes the
                // newest.
                for (int i = mIdCurrent; i <= mIdLast; i++) {
                    mActivity.deleteFile("tool_" + i + ".jpg");
                }
                mIdLast = mIdCurrent;
                mIdRequisite = mIdCurrent;

                // The snapshot is encoded here into a fresh bitmap, so the next stroke can't reach
                // it, then written on a worker thread and recycled back on the UI thread.
                final Bitmap bitmap = Bitmap.createBitmap(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                new Canvas(bitmap).drawBitmap(mCurrentBitmap, 0, 0, mEncodePaint);
                final String fileName = "tool_" + mIdCurrent + ".jpg";

                final Handler handler = new Handler();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FileOutputStream fileOutputStream = mActivity.openFileOutput(fileName, Context.MODE_PRIVATE);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                            fileOutputStream.close();

                            if (mIdCurrent == -1) {
                                mActivity.deleteFile(fileName);
                            }

                        } catch (Exception e) {
                            Log.d("My", "Error (save Bitmap): " + e.getMessage());
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                bitmap.recycle();
                            }
                        });
                    }
                }).start();
            }
            // The bottom controls hidden at press come back on every release, even one without
            // movement.
            mBottomUtils.setVisibility(View.VISIBLE);
            isDrawing = false;
        }
    }

    private void showMask() {
        // The mask is rebuilt from scratch so that erased areas no longer show red.
        mMaskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mMaskCanvas.drawBitmap(mCurrentBitmap, 0, 0, mRedPaint);
        mLayers[2].invalidateSelf();
        if (!mAlphaAnim.isStarted()) mAlphaAnim.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mCancelButton:
                close(false);
                break;
            case R.id.mDoneButton:
                save();
                break;
            case R.id.mRedoButton:
                // Redo only while a newer snapshot exists. The target index moves at once and the
                // canvas changes later, when loadResponse gets the file.
                if (mIdRequisite < mIdLast) {
                    int previousIdRequisite = mIdRequisite;
                    mIdRequisite = mIdRequisite + 1;
                    CapturePhotoUtils.getBitmapFromDisk(previousIdRequisite, mIdRequisite, "tool_" + mIdRequisite + ".jpg", this, mActivity);
                    mActivity.sendEvent("Tool - Forward");
                    mActivity.sendEvent(String.format(Locale.ENGLISH, "%s %s", mNameOfTool, "- Forward"));
                }
                break;
            case R.id.mUndoButton:
                if (mIdRequisite >= 1) {
                    mActivity.sendEvent("Tool - Back");
                    mActivity.sendEvent(String.format(Locale.ENGLISH, "%s %s", mNameOfTool, "- Back"));
                    // Snapshot 0 is the empty canvas and has no file, so undo to it clears the
                    // canvas directly instead of loading.
                    if (mIdRequisite > 1) {
                        mIdRequisite = mIdRequisite - 1;
                        CapturePhotoUtils.getBitmapFromDisk(mIdRequisite + 1, mIdRequisite, "tool_" + mIdRequisite + ".jpg", this, mActivity);
                    } else {
                        mIdRequisite = 0;
                        mIdCurrent = 0;
                        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        mLayers[1].invalidateSelf();
                    }
                }
                break;
            default:
                // Only the draw and erase layouts reach this branch. Any view other than mToolDraw
                // selects the eraser.
                if (view.equals(mToolDraw)) {
                    mCurrentPaint = mDrawPaint;
                    mToolErase.setSelected(false);
                    mToolDraw.setSelected(true);
                } else {
                    mCurrentPaint = mEraserPaint;
                    mToolDraw.setSelected(false);
                    mToolErase.setSelected(true);
                }
                showMask();
        }
    }

    /**
     * Back acts as cancel, so the strokes are discarded.
     */
    public void onBackPressed() {
        close(false);
    }

    @Override
    public void loadResponse(Bitmap bitmap, int idRequisite, int idCurrent) {
        if (bitmap != null) {
            // Applies a load only if the canvas is still on the far side of the target, which
            // drops stale out-of-order results. From 3, two quick undos ask for 2 and then 1. If 1
            // arrives first, the canvas goes to 1, and the later result for 2 fails the check
            // because 2 is not below 1.
            if ((idCurrent > idRequisite && mIdCurrent < idCurrent) || (idCurrent < idRequisite && idCurrent < mIdCurrent)) {
                // The full effect is drawn first so that the decode paint can cut it down to the
                // snapshot's shape.
                mCanvas.drawBitmap(mEffect, 0, 0, mSimplePaint);
                mCanvas.drawBitmap(bitmap, 0, 0, mDecodePaint);
                mLayers[1].invalidateSelf();
                mIdCurrent = idCurrent;
                mIdRequisite = idCurrent;
            }
            bitmap.recycle();
        } else {
            // A failed load sets the target back to the index the request started from.
            mIdRequisite = idRequisite;
        }
    }
}
