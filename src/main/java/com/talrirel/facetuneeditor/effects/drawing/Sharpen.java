/*
 * Builds a sharpened copy of the photo for a brush-style tool. The constructor looks up the tool's
 * draw, erase and menu layouts, shows the loading view, logs an event, sets the tool name and then
 * posts createEffect to the UI queue. createEffect convolves the image with a 3x3 sharpening
 * kernel on a worker thread. It then passes the original and sharpened bitmaps to a new
 * GeneralClass on the handler's thread, and back presses are forwarded to that object once it
 * exists.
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
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Sharpen implements MainActivity.BackPressed {

    public Bitmap mOriginalBitmap;
    public Bitmap effect;
    public MainActivity mActivity;
    public ScaleImage mScaleImage;
    public GeneralClass mGeneralClass;
    public LinearLayout mSharpenDraw;
    public LinearLayout mSharpenErase;
    public LinearLayout mSharpenMenu;
    /**
     * Created on the constructor's thread, so runnables posted here from the worker run on the
     * thread that built this object.
     */
    public Handler handler = new Handler();

    public Sharpen(Bitmap bitmap, MainActivity activity, ScaleImage scale){
        mOriginalBitmap = bitmap;
        mActivity = activity;
        mScaleImage = scale;
        mSharpenDraw = mActivity.findViewById(R.id.mSharpenDraw);
        mSharpenErase = mActivity.findViewById(R.id.mSharpenErase);
        mSharpenMenu = mActivity.findViewById(R.id.menuSharpen);
        mActivity.mLoading.setVisibility(View.VISIBLE);
        mActivity.sendEvent("Sharpen - open");
        TextView nameOfTool = mActivity.findViewById(R.id.nameOfTool);
        nameOfTool.setText(mActivity.getResources().getString(R.string.sharpen));
        // View.post runs createEffect on a later pass of the UI message queue, so the constructor
        // returns and the loading view can be drawn before any work starts.
        mActivity.mLoading.post(new Runnable() {
            @Override
            public void run() {
                createEffect();
            }
        });
    }
    public void createEffect(){
        // Same width and height as the source in ARGB_8888, because Utils.matToBitmap writes into
        // an existing bitmap whose size must match the matrix.
        effect = Bitmap.createBitmap(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                Mat imageData = new Mat();
                Utils.bitmapToMat(mOriginalBitmap, imageData);

                Mat result = imageData.clone();

                // Every cell of the ones matrix is overwritten below. The weights sum to 1, so
                // flat areas keep their value: a channel of 100 surrounded by 100 gives
                // 5*100-4*100=100, while 120 among 100s gives 200. Results clip to 0..255, and a
                // uniform alpha of 255 stays 255.
                Mat kernel = Mat.ones(3, 3, CvType.CV_32FC1);
                double[] kernelData = { 0, -1, 0, -1, 5, -1, 0, -1, 0};
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        kernel.put(i, j, new double[] { kernelData[i * 3 + j] });
                    }
                }
                // apply kernel filters on this image
                Imgproc.filter2D(imageData, result, -1, kernel);

                // convert mat to bitmap
                Utils.matToBitmap(result, effect);
                // The native buffers are freed explicitly; effect already holds its own copy of
                // the pixels.
                imageData.release();
                result.release();
                kernel.release();

                // When the thread is interrupted no GeneralClass is created, and back presses stay
                // no-ops.
                if(!Thread.currentThread().isInterrupted()){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mGeneralClass = new GeneralClass(mOriginalBitmap, effect, mActivity, mScaleImage, 255, mSharpenDraw, mSharpenErase, mSharpenMenu);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    @Override
    public void onBackPressed(){
        // Null until the worker's result has been posted, so a back press during processing does
        // nothing here.
        if(mGeneralClass != null)
            mGeneralClass.onBackPressed();
    }
}
