/*
 * Builds a whitened copy of the photo by applying a colour lookup table on the GPU for a
 * brush-style tool. The constructor looks up the tool's draw, erase and menu layouts, shows the
 * loading view, sets the tool name and posts createEffect to the UI queue. createEffect runs the
 * lookup filter on a worker thread. It then gives the original and filtered bitmaps to a
 * GeneralClass on the handler's thread, and back presses are forwarded there once that object
 * exists.
 */
package com.talrirel.facetuneeditor.effects.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrirel.facetuneeditor.MainActivity;
import com.talrirel.facetuneeditor.R;
import com.talrirel.facetuneeditor.ScaleImage;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class Whiten implements MainActivity.BackPressed {

    public Bitmap mOriginalBitmap;
    public Bitmap effect;
    public MainActivity mActivity;
    public ScaleImage mScaleImage;
    public GeneralClass mGeneralClass;
    public LinearLayout mWhitenDraw;
    public LinearLayout mWhitenErase;
    public LinearLayout mWhitenMenu;
    public Handler handler = new Handler();

    public Whiten(Bitmap bitmap, MainActivity activity, ScaleImage scale){
        mOriginalBitmap = bitmap;
        mActivity = activity;
        mScaleImage = scale;
        mWhitenDraw = mActivity.findViewById(R.id.mWhitenDraw);
        mWhitenErase = mActivity.findViewById(R.id.mWhitenErase);
        mWhitenMenu = mActivity.findViewById(R.id.menuWhiten);

        mActivity.mLoading.setVisibility(View.VISIBLE);
        TextView nameOfTool = mActivity.findViewById(R.id.nameOfTool);
        nameOfTool.setText(mActivity.getResources().getString(R.string.whiten));
        // Posting defers the work until after the constructor returns, so the loading view can
        // show first.
        mActivity.mLoading.post(new Runnable() {
            @Override
            public void run() {
                createEffect();
            }
        });
    }

    public void createEffect(){
        // Mutable ARGB_8888 copy used as the GPU input; the field is replaced by the filtered
        // result below.
        effect = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                GPUImage image = new GPUImage(mActivity);
                image.setImage(effect);
                GPUImageLookupFilter filter = new GPUImageLookupFilter();
                // The decoded lookup-table image maps each input colour to an output colour, so
                // its pixels alone decide how the photo is whitened.
                filter.setBitmap(BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.whiten_lut));
                image.setFilter(filter);
                // Returns a new bitmap, so effect is reassigned rather than changed in place.
                effect = image.getBitmapWithFilterApplied();

                if(!Thread.currentThread().isInterrupted()){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs only after the filtered bitmap has been assigned, and passes
                            // 220 where the sharpen and smooth tools pass 255.
                            mGeneralClass = new GeneralClass(mOriginalBitmap, effect, mActivity, mScaleImage, 220, mWhitenDraw, mWhitenErase, mWhitenMenu);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    @Override
    public void onBackPressed(){
        // Stays null until the filtered result has been posted, so back presses made earlier do
        // nothing.
        if(mGeneralClass != null)
            mGeneralClass.onBackPressed();
    }
}
