/*
 * Builds an edge-preserving smoothed copy of the photo for a brush-style tool. The constructor
 * looks up the tool's draw, erase and menu layouts, shows the loading view, sets the tool name and
 * posts createEffect to the UI queue. On a worker thread, createEffect runs a bilateral filter on
 * an RGB version of the image. It then hands the original and smoothed bitmaps to a GeneralClass
 * on the handler's thread, which later receives back presses.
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
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Smooth implements MainActivity.BackPressed {

    public Bitmap mOriginalBitmap;
    public Bitmap effect;
    public MainActivity mActivity;
    public ScaleImage mScaleImage;
    public GeneralClass mGeneralClass;
    public LinearLayout mSmoothDraw;
    public LinearLayout mSmoothErase;
    public LinearLayout mSmoothMenu;
    public Handler handler = new Handler();

    public Smooth(Bitmap bitmap, MainActivity activity, ScaleImage scale){
        mOriginalBitmap = bitmap;
        mActivity = activity;
        mScaleImage = scale;
        mSmoothDraw = mActivity.findViewById(R.id.mSmoothDraw);
        mSmoothErase = mActivity.findViewById(R.id.mSmoothErase);
        mSmoothMenu = mActivity.findViewById(R.id.menuSmooth);

        mActivity.mLoading.setVisibility(View.VISIBLE);
        TextView nameOfTool = mActivity.findViewById(R.id.nameOfTool);
        nameOfTool.setText(mActivity.getResources().getString(R.string.smooth));
        // Deferring createEffect through the view's queue lets the constructor finish and the
        // loading view appear before filtering begins.
        mActivity.mLoading.post(new Runnable() {
            @Override
            public void run() {
                createEffect();
            }
        });
    }
    public void createEffect(){
        // Matches the source size, as Utils.matToBitmap requires a destination bitmap of the same
        // dimensions.
        effect = Bitmap.createBitmap(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Mat imageData = new Mat();
                // bitmapToMat fills a four-channel RGBA matrix, which the in-place conversion
                // below reduces to three channels.
                Utils.bitmapToMat(mOriginalBitmap, imageData);

                // bilateral filter needs a 3-channel image
                Imgproc.cvtColor(imageData, imageData, Imgproc.COLOR_RGBA2RGB);
                // bilateralFilter cannot write into its own input, so the output goes to a
                // separate matrix of the same size.
                Mat result = imageData.clone();
                // Neighbourhood diameter 15 pixels, with colour and space sigmas of 50: neighbours
                // whose colour differs strongly from the centre get little weight, so edges
                // survive while fine texture is flattened.
                Imgproc.bilateralFilter(imageData, result, 15, 50, 50);
                // Restores four channels with alpha at full opacity, so any transparency in the
                // source is not carried into effect.
                Imgproc.cvtColor(result, result, Imgproc.COLOR_RGB2RGBA);

                // convert mat to bitmap
                Utils.matToBitmap(result, effect);
                imageData.release();
                result.release();

                // If the thread was interrupted, no GeneralClass is built and onBackPressed stays
                // a no-op.
                if(!Thread.currentThread().isInterrupted()){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mGeneralClass = new GeneralClass(mOriginalBitmap, effect, mActivity, mScaleImage, 255, mSmoothDraw, mSmoothErase, mSmoothMenu);
                        }
                    });
                }
            }
        });
        thread.start();
    }
    @Override
    public void onBackPressed(){
        // Null while the filter is still running, so early back presses are ignored.
        if(mGeneralClass != null)
            mGeneralClass.onBackPressed();
    }
}
