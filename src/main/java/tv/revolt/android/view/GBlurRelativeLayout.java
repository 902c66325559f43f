/*
 * A view that replaces its own drawing with a blurred snapshot of the whole window.
 * clearAndShowBlur() starts an asynchronous pass: onDraw() first draws one plain frame, then
 * captures the root view's drawing cache and blurs it on a BitmapWorkerTask, whose result onDraw()
 * draws from then on. buildBlur() does the same capture and blur synchronously, but only after a
 * plain draw since the last clear. clear() drops the blurred bitmap and restores the background,
 * and a BlurListener hears when building starts and finishes.
 */
package tv.revolt.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.npi.blureffect.Blur;

import tv.revolt.android.util.LogWrap;

public class GBlurRelativeLayout extends View {

    private static final String TAG = "GBlurRelativeLayout";
    
    private Paint mPaint;
        
    /**
     * Set by a plain, unblurred draw; buildBlur() captures only when it is true and resets it.
     */
    private boolean mDidDrawOnce;
    
    /**
     * Off in the layout editor and for one specific manufacturer string. When off, onDraw() always
     * draws normally and no task exists.
     */
    private boolean mEnabled = true;

    private BlurListener mListener;

    /**
     * Set if the next call to onDraw() should build a blurred image.
     */
    private boolean mReadyToBlur;
    
    /**
     * When true, the next call to onDraw() should not blur, but instead, this flag should be reset.
     */
    private boolean mWaitingForClearCanvas;
    
    private BitmapWorkerTask mBlurTask;
    private Bitmap mBlurredBitmap;

    /**
     * The background buildBlur removed, put back by clear().
     */
    private Drawable mBackground;
    
    public GBlurRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.GREEN);
        mPaint.setTextSize(40);
        
        if (!isInEditMode()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            mEnabled = false;
        }
        
        if (Build.MANUFACTURER.equalsIgnoreCase("Genymotion")) {
            mEnabled = false;
        }
        
        if (mEnabled)
            mBlurTask = new BitmapWorkerTask();
    }

    public void setListener(BlurListener listener) {
        mListener = listener;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        
        // Once a blurred bitmap exists, it is drawn at the top-left in place of the normal
        // drawing.
        if (mBlurredBitmap != null && mEnabled) {
            
            LogWrap.d(TAG, "Draw blurred background");

            canvas.drawBitmap(mBlurredBitmap, 0, 0, null);
        }
        else {
            
            LogWrap.d(TAG, "draw regular background");
            
            super.onDraw(canvas);
            
            if (mEnabled) {
                mDidDrawOnce = true;
                
                // The first plain frame after clearAndShowBlur() only arms mReadyToBlur and
                // redraws, so the capture on the following frame shows the screen without the old
                // blur.
                if (mWaitingForClearCanvas) {
                    
                    mWaitingForClearCanvas = false;
                    mReadyToBlur = true;
                    
                    invalidate();
                }
                else if (mReadyToBlur) {

                    getRootView().setDrawingCacheEnabled(true);
                    // The root's drawing cache may be null. In that case nothing is built and
                    // mReadyToBlur stays set, so the next plain draw tries again.
                    Bitmap bmp = getRootView().getRootView().getDrawingCache();

                    if (bmp == null)
                        LogWrap.d(TAG, "drawing cache is null");
                    else {
                        
                        if (mListener != null) 
                            mListener.onViewBlurBuilding();
                        
                        // A task cancelled by clearAndShowBlur or already finished is replaced
                        // before executing, since an AsyncTask instance runs only once. A running
                        // one is left to finish.
                        if (mBlurTask.isCancelled() || mBlurTask.getStatus() == AsyncTask.Status.FINISHED)
                            mBlurTask = new BitmapWorkerTask();
                       
                        if (mBlurTask.getStatus() == AsyncTask.Status.PENDING)
                            mBlurTask.execute(bmp);
                    }
                        
                }
            }
        }
    }
    
    /**
     * Recycles before dropping the reference and puts back the background that buildBlur removed,
     * so the plain background shows on the next draw.
     */
    public void clear() {
        if (mBlurredBitmap != null) {
            mBlurredBitmap.recycle();
            mBlurredBitmap = null;
        }
        if (mBackground != null) {
            setBackgroundDrawable(mBackground);
            mBackground = null;
        }
        
        // With this reset, buildBlur() does nothing until a plain frame has been drawn again.
        mDidDrawOnce = false;
    }
    
    public void clearAndShowBlur() {
        
        // Cancelling keeps a pending result from arriving, since AsyncTask skips onPostExecute for
        // a cancelled task.
        if (mBlurTask != null)
            mBlurTask.cancel(true);
        
        // Picked up by the next onDraw(), which starts the two-frame capture sequence.
        mWaitingForClearCanvas = true;
        
        if (mBlurredBitmap != null) {
            mBlurredBitmap.recycle();
            mBlurredBitmap = null;
        }
        
        mDidDrawOnce = false;
        
        invalidate();
    }
    
    /**
     * Builds a blurry bitmap based on all views currently on screen.
     */
    public void buildBlur() {
        if (mEnabled) {
            if (mBlurredBitmap != null) {
                mBlurredBitmap.recycle();
                mBlurredBitmap = null;
            }
            
            LogWrap.l("didDrawOnce: " + mDidDrawOnce);
            // Requires a plain draw since the last clear or build; otherwise nothing happens, and
            // the old bitmap is already gone.
            if (mDidDrawOnce) {
                mDidDrawOnce = false;
                
                getRootView().setDrawingCacheEnabled(true);

                Bitmap bmp = getRootView().getRootView().getDrawingCache();

                if (bmp == null) {
                    LogWrap.d(TAG, "drawing cache is null");
                }
                else {
                    // The cache bitmap is copied first, and the copy is blurred with radius 25.
                    mBlurredBitmap = Bitmap.createBitmap( bmp );

                    mBlurredBitmap = Blur.fastblur(getContext(), mBlurredBitmap, 25);
                    
                    LogWrap.d(TAG, "built blurred bitmap");
    
                    invalidate();
                    
                    // Unlike the asynchronous path, this one turns the drawing cache off after
                    // use.
                    getRootView().setDrawingCacheEnabled(false);
                    // The background is removed once the blurred bitmap is in place, since onDraw
                    // then skips super.onDraw. clear() puts it back.
                    if (getBackground() != null)
                        mBackground = getBackground();
                    setBackgroundDrawable(null);
                }
            }
        }
    }
    
    /**
     * Blurs a copy of the captured bitmap off the main thread. onPostExecute() runs on the main
     * thread, stores the result and redraws.
     */
    class BitmapWorkerTask extends AsyncTask<Bitmap, Void, Bitmap> { 

        public BitmapWorkerTask() {
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            
            LogWrap.l();
            Bitmap blurredBitmap = Bitmap.createBitmap( params[0] );

            blurredBitmap = Blur.fastblur(getContext(), blurredBitmap, 25);
            
            return blurredBitmap;
        }
        
        @Override
        protected void onPostExecute(Bitmap blurredBitmap) {
            LogWrap.l();
            
            if (mListener != null)
                mListener.onViewBlurReady();

            mBlurredBitmap = blurredBitmap;
            // Clearing the flag means a later plain draw, after clear(), starts no new capture
            // unless clearAndShowBlur() arms it again.
            mReadyToBlur = false;
            
            invalidate();
        }
        
    }
    
    public interface BlurListener {
        void onViewBlurBuilding();
        void onViewBlurReady();
    }
    
}
