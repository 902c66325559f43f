/*
 * Draws an analog clock face for a time given in hours, as two hands and a circular border.
 * onSizeChanged() derives the centre, radius and hand length from the width, and setTime(float)
 * turns a time into hand end points from those values. Because of this, a time set before layout
 * is redrawn correctly once a size arrives. The time survives configuration changes through a
 * Bundle that also holds the superclass state.
 */
package tv.revolt.android.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import tv.revolt.android.R;

/**
 * Shows a clock representation of the passed in time.
 */
public class ClockView extends View {
    
    /**
     * Border stroke width in pixels, also subtracted from each side when the radius is computed.
     */
    private static final int PADDING = 3;
    
    // State Flags
    private static final String STATE_TIME = "time";
    private static final String STATE_SUPERSTATE = "superState";

    private Paint mPaintCircle;

    private Paint mPaintHands;
    
    private Paint mPaintBorder;
    
    private float mRadius = 0;
    
    private float mCenterX = 0;
    private float mCenterY = 0;
    private float mHandLength = 0;
    
    private float mHourX = 0;
    private float mHourY = 0;
    private float mMinuteX = 0;
    private float mMinuteY = 0;
    
    /**
     * Current time in hours; 1.5 means half past one.
     */
    private float mTime = 0;
    
    public ClockView(Context context) {
        this(context, null);
    }

    public ClockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ClockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClockView, defStyle, 0);

        int strokeColor = a.getColor(R.styleable.ClockView_clockHandColor, Color.BLACK);
        
        a.recycle();

        mPaintCircle = new Paint();
        mPaintCircle.setAntiAlias(true);
        mPaintCircle.setStyle(Style.FILL);
        mPaintCircle.setColor(Color.WHITE);
        
        mPaintHands = new Paint();
        mPaintHands.setAntiAlias(true);
        mPaintHands.setStyle(Style.STROKE);
        mPaintHands.setColor(strokeColor);
        mPaintHands.setStrokeWidth(2);
        
        mPaintBorder = new Paint();
        mPaintBorder.setAntiAlias(true);
        mPaintBorder.setStyle(Style.STROKE);
        mPaintBorder.setColor(Color.WHITE);
        mPaintBorder.setStrokeWidth(PADDING);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (mPaintCircle == null)
            return;
        
        canvas.drawLine(mCenterX, mCenterY, mHourX, mHourY, mPaintHands);
        canvas.drawLine(mCenterX, mCenterY, mMinuteX, mMinuteY, mPaintHands);
        
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mPaintBorder);
    }
  
    
    @Override
    public Parcelable onSaveInstanceState()
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable(STATE_SUPERSTATE, super.onSaveInstanceState());
        bundle.putFloat(STATE_TIME, getTime());

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        // The cast requires the state to be the Bundle built by onSaveInstanceState().
        Bundle bundle = (Bundle) state;

        super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPERSTATE));

        setTime(bundle.getFloat(STATE_TIME), false);
    }
    
    public void setTime(float time) {
        
        // The hour hand turns once per 12 hours: for time 3.5 the angle is 2π·3.5/12 = 7π/12,
        // which is 105° clockwise from twelve.
        float angle = 2 * (float) Math.PI * (time / 12.0f);
        
        mHourX = mCenterX + mHandLength * (float) Math.sin(angle);
        // Screen y grows downward, so cos is subtracted to make angle 0 point up.
        mHourY = mCenterY - mHandLength * (float) Math.cos(angle);
        
        // The minute hand turns once per hour: 3.5 gives 7π, the same as π, so the hand points
        // straight down at half past.
        angle = 2 * (float) Math.PI * (time);
        
        mMinuteX = (float) (mCenterX + mHandLength * Math.sin(angle));
        mMinuteY = (float) (mCenterY - mHandLength * Math.cos(angle));
        
        invalidate();
    }
    
    public void setTime(float time, boolean animate) {
        if (animate) {
            // The animator drives the "time" property through setTime(float), which moves only the
            // hands.
            ObjectAnimator rotation = ObjectAnimator.ofFloat(this, "time", mTime, time);

            rotation.setDuration(500);
            
            // mTime takes the target at once, so getTime() and the saved state report the final
            // time while the animation runs.
            mTime = time;
            
            rotation.start();
        } else {
            mTime = time;
            setTime(time);
        }
    }
    
    public float getTime() {
        return mTime;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // For a 100-pixel width, the radius is (100 − 6)/2 = 47, the centre is 50 and the hand
        // length is 35.25.
        mRadius = (w - PADDING * 2) / 2.0f;
        mCenterX = w / 2.0f;
        mCenterY = w / 2.0f;
        mHandLength = mRadius * 0.75f;
        
        // Recomputes the hand end points for the new centre and hand length.
        setTime(mTime, false);
        invalidate();
    }
    
}
