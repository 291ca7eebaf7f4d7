/*
 * Photo view driven by its own matrix. fit scales the bitmap to fit the padded area and centres it
 * once both a drawable and a size exist, so it runs from whichever of setImageDrawable or
 * onSizeChanged comes last. onTouchEvent keeps isStroke from the first finger until it lifts or a
 * second lands, and isPinching from the second finger until the last lifts. Strokes go out through
 * the inverse matrix in bitmap pixels; pinches scale mMatrix about the fingers' midpoint and
 * follow its moves.
 */
package com.talrirel.facetuneeditor;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows the photo fit-centred. One finger is handed to the TouchInterface in bitmap pixels, two
 * fingers pinch-zoom and move the photo.
 */
public class ScaleImage extends AppCompatImageView {

    public interface TouchInterface {
        // action: 0 - press, 1 - move, 2 - release; scale is the zoom relative to the fit
        void touch(int action, float x, float y, float scale);
    }

    private TouchInterface mTouchInterface;
    private final Matrix mMatrix = new Matrix();
    private final float[] mPoint = new float[2];
    private float mMinScale;
    /**
     * Size of the drawable last fitted, compared in setImageDrawable to decide whether to refit.
     */
    private int mImageWidth, mImageHeight;
    private boolean isPinching, isStroke;
    private float lastSpan, lastFocusX, lastFocusY;

    public ScaleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setOnTouchInterface(TouchInterface touchInterface) {
        mTouchInterface = touchInterface;
    }

    /**
     * Screen pixels per bitmap pixel when the photo fits the view.
     */
    public float getCalculatedMinScale() {
        return mMinScale;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A photo of another size starts again at the fit; the same size keeps the zoom.
        if (drawable != null && (drawable.getIntrinsicWidth() != mImageWidth || drawable.getIntrinsicHeight() != mImageHeight)) {
            fit();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || width <= 0 || height <= 0) return;
        mImageWidth = drawable.getIntrinsicWidth();
        mImageHeight = drawable.getIntrinsicHeight();
        // A 1080 x 1500 area and a 300 x 400 photo give min(3.6, 3.75) = 3.6, so the picture is
        // drawn at 1080 x 1440.
        mMinScale = Math.min((float) width / mImageWidth, (float) height / mImageHeight);
        mMatrix.setScale(mMinScale, mMinScale);
        // Centres the leftover space: (1080 - 1080) / 2 = 0 across and (1500 - 1440) / 2 = 30
        // down.
        mMatrix.postTranslate((width - mImageWidth * mMinScale) / 2, (height - mImageHeight * mMinScale) / 2);
        setImageMatrix(mMatrix);
    }

    private float currentScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        // mMatrix is only ever scaled evenly on both axes, so the X scale is the zoom.
        return values[Matrix.MSCALE_X];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isPinching = false;
                isStroke = true;
                report(0, event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends the stroke and starts a pinch.
                if (isStroke && mTouchInterface != null) {
                    // -1, -1 is a signal a listener can tell from a real point; Refine drops the
                    // drag on it.
                    mTouchInterface.touch(2, -1, -1, 0);
                }
                isStroke = false;
                isPinching = true;
                lastSpan = span(event);
                lastFocusX = (event.getX(0) + event.getX(1)) / 2;
                lastFocusY = (event.getY(0) + event.getY(1)) / 2;
                break;
            case MotionEvent.ACTION_MOVE:
                // After one of two fingers lifts, isPinching stays set and isStroke is false, so
                // the remaining finger's moves do nothing until it lifts.
                if (isPinching && event.getPointerCount() > 1) {
                    pinch(event);
                } else if (isStroke) {
                    report(1, event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isStroke) {
                    report(2, event);
                }
                isStroke = false;
                isPinching = false;
                break;
        }
        return true;
    }

    private void report(int action, MotionEvent event) {
        if (mTouchInterface == null) return;
        Matrix inverse = new Matrix();
        mMatrix.invert(inverse);
        mPoint[0] = event.getX() - getPaddingLeft();
        mPoint[1] = event.getY() - getPaddingTop();
        // With the fit above, a touch at (540, 750) maps to ((540 - 0) / 3.6, (750 - 30) / 3.6) =
        // (150, 200) in the bitmap.
        inverse.mapPoints(mPoint);
        mTouchInterface.touch(action, mPoint[0], mPoint[1], currentScale() / mMinScale);
    }

    private float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private void pinch(MotionEvent event) {
        float span = span(event);
        float focusX = (event.getX(0) + event.getX(1)) / 2;
        float focusY = (event.getY(0) + event.getY(1)) / 2;
        // Fingers at one point give a span of 0; a factor of 1 avoids dividing by it.
        float factor = lastSpan > 0 ? span / lastSpan : 1;
        // Never smaller than the fit.
        if (currentScale() * factor < mMinScale) {
            // At min 3.6 and current 4, a factor of 0.8 would reach 3.2, so it becomes 3.6 / 4 =
            // 0.9.
            factor = mMinScale / currentScale();
        }
        mMatrix.postScale(factor, factor, focusX - getPaddingLeft(), focusY - getPaddingTop());
        // The picture moves with the midpoint, so a two-finger drag pans.
        mMatrix.postTranslate(focusX - lastFocusX, focusY - lastFocusY);
        setImageMatrix(mMatrix);
        lastSpan = span;
        lastFocusX = focusX;
        lastFocusY = focusY;
    }
}
