/*
 * Builds a sharpened copy of the image off the UI thread, then hands the original and the copy to
 * GeneralClass so the user can brush the sharpened pixels onto the picture. The constructor shows
 * the loading view and queues createEffect. createEffect starts a worker that runs
 * createEffectDetails, and the worker posts the result back through the handler.
 */
package com.talrirel.facetuneeditor.effects.drawing;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrirel.facetuneeditor.MainActivity;
import com.talrirel.facetuneeditor.R;
import com.talrirel.facetuneeditor.ScaleImage;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class Details implements MainActivity.BackPressed {
    public MainActivity mActivity;
    public ScaleImage mScaleImage;
    /**
     * Bound to the looper of the thread that builds this object, so createEffectDetails can build
     * GeneralClass and touch views off the worker thread.
     */
    private Handler handler = new Handler();
    public Bitmap mOriginalBitmap, effect;
    public GeneralClass mGeneralClass;

    public LinearLayout mDetailsDraw, mDetailsErase, mDetailsMenu;

    public Details(Bitmap bitmap, MainActivity mainActivity, ScaleImage scaleImage) {
        mOriginalBitmap = bitmap;
        mActivity = mainActivity;
        mScaleImage = scaleImage;

        mDetailsDraw = mActivity.findViewById(R.id.mDetailsDraw);
        mDetailsErase = mActivity.findViewById(R.id.mDetailsErase);
        mDetailsMenu = mActivity.findViewById(R.id.menuDetails);

        mActivity.mLoading.setVisibility(View.VISIBLE);
        ((TextView) mActivity.findViewById(R.id.nameOfTool)).setText(mActivity.getResources().getString(R.string.details));

        // Posting lets the loading view and the tool name be drawn before the copy and the worker
        // start.
        mActivity.mLoading.post(new Runnable() {
            @Override
            public void run() {
                createEffect();
            }
        });
    }

    public void createEffect() {
        // The copy is mutable ARGB_8888 and the same size as the original, which matToBitmap needs
        // as a target.
        effect = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                createEffectDetails();
            }
        }).start();
    }

    public void createEffectDetails() {
        Mat src = new Mat();
        Mat dst = new Mat();

        Utils.bitmapToMat(mOriginalBitmap, src);

        //detail enhance
        int horizontalSize = 15;
        Imgproc.GaussianBlur(src, dst, new Size(horizontalSize, horizontalSize), 10);
        // Unsharp mask: 2.5·src − 1.5·blur pushes each pixel away from its blurred neighbourhood.
        // A value of 100 beside a blur of 80 becomes 250 − 120 = 130, and 8-bit results clamp to
        // 0..255.
        Core.addWeighted(src, 2.5, dst, -1.5, 0, src);

        Utils.matToBitmap(src, effect);
        src.release();
        dst.release();

        if (!Thread.currentThread().isInterrupted()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mGeneralClass = new GeneralClass(mOriginalBitmap, effect, mActivity, mScaleImage, 220,
                            mDetailsDraw, mDetailsErase, mDetailsMenu);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Before the worker has posted its result there is nothing to close, so back is ignored.
        if (mGeneralClass != null) {
            mGeneralClass.onBackPressed();
        }
    }
}
