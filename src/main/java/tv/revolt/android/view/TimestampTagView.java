/*
 * A RelativeLayout holding exactly one ViewGroup child that shows a clock and a relative time for
 * a timestamp, over a meter bitmap tiled down its height. It acts as a list scroll listener. While
 * the list scrolls, it slides in and moves the child down in step with the first visible item.
 * When scrolling goes idle, it slides off left and fades out after a delay. addView captures the
 * child, and setTime looks up the child's views the first time it runs, so the child must be added
 * before setTime is called.
 */
package tv.revolt.android.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import tv.revolt.android.R;
import tv.revolt.android.util.LogWrap;

public class TimestampTagView extends RelativeLayout implements AbsListView.OnScrollListener {

    private static final float MIN_ALPHA = .0f;
    /**
     * Alpha of the child while it is shown; hiding returns it to MIN_ALPHA.
     */
    private static final float MAX_ALPHA = .9f;
    // x position when shown
    private static final int VISIBLE_X_POSITION = 0;
    private static final int ANIMATION_DURATION = 500;
    /**
     * Milliseconds the list must stay idle before the hide animation starts.
     */
    private static final int HIDING_DELAY = 2000;

    private ViewGroup mChild;
    private ClockView mClockView;
    private TextView mTextView;
    private Paint mMeasureLinePaintMajor;
    private Paint mMeasureLinePaintMinor;
    private Bitmap mBitmapMeter;
    private AnimatorSet mAnimSetHide;
    /**
     * Starts at 0, the value of SCROLL_STATE_IDLE, so onScroll does nothing until a scroll state
     * change arrives.
     */
    private int mLastScrollState;

    public TimestampTagView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        LogWrap.setLoggable(false);
        // ViewGroups skip onDraw by default, and the meter tiling needs it to run.
        setWillNotDraw(false);

        mMeasureLinePaintMajor = new Paint();
        mMeasureLinePaintMajor.setStyle(Paint.Style.STROKE);
        mMeasureLinePaintMajor.setColor(Color.WHITE);
        mMeasureLinePaintMajor.setStrokeWidth(2.0f);

        mMeasureLinePaintMinor = new Paint();
        mMeasureLinePaintMinor.setStyle(Paint.Style.STROKE);
        mMeasureLinePaintMinor.setColor(Color.GRAY);
        mMeasureLinePaintMinor.setStrokeWidth(2.0f);

        mBitmapMeter = BitmapFactory.decodeResource(getResources(), R.drawable.revolt_android_thefeed_timeline);
    }

    public void setTime(final long timestamp) {

        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);

        float time = c.get(Calendar.HOUR_OF_DAY);
        // Hour plus minutes as a fraction: 14:30 gives 14 + 30/60 = 14.5.
        time += (c.get(Calendar.MINUTE)/60f);


        // These lookups go through mChild, so they need addView to have run first.
        if (mTextView == null)
            mTextView = (TextView)mChild.findViewById(R.id.timestamp_tag__textview);

        if (mClockView == null)
            mClockView = (ClockView)mChild.findViewById(R.id.clockView);

        // Text is relative to the current time, with seconds as the smallest unit.
        if (!isInEditMode())
            mTextView.setText(DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));

        mClockView.setTime(time);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (mBitmapMeter != null) {
            // Tiles the meter down the view: with a height of 500 and a 120 px bitmap, tiles go at
            // y = 0, 120, 240, 360 and 480, and the last one is clipped.
            for (int y = 0; y < getMeasuredHeight(); y += mBitmapMeter.getHeight()) {
                canvas.drawBitmap(mBitmapMeter, 0, y, null);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {

        // super runs first so getChildCount counts the new child; a second child is added and then
        // the exception is thrown.
        super.addView(child, index, params);

        // one child view
        if (getChildCount() != 1)
            throw new RuntimeException("There should be only one child in " + getClass().getSimpleName());

        // child view should be ViewGroup
        if (!(child instanceof ViewGroup))
            throw new RuntimeException("The child view of " + getClass().getSimpleName() + " needs to be a ViewGroup.");

        mChild = (ViewGroup) getChildAt(0);

        // start hidden (alpha 0, off to the left) for the show animation

        if (!isInEditMode()) {
            mChild.setAlpha(MIN_ALPHA);
            // This moves the whole tag, not just the child, 40 px left of its shown position.
            setX(-40f);
        }

        else
            setTime(1390518818000L);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (mLastScrollState == SCROLL_STATE_IDLE)
            return;

        // With a height of 1000 and item 25 first of 100, the offset is 250. With no items, 0f/0
        // gives NaN, and the check below skips the move.
        float relativeOffset = getHeight()*((float)firstVisibleItem/totalItemCount);

        LogWrap.l("firstVisItem: " + firstVisibleItem + " totalItemCount " + totalItemCount);

        // Scrolling again stops a pending hide, which may still be inside its 2000 ms delay.
        if (mAnimSetHide != null)
            mAnimSetHide.cancel();

        relativeOffset = relativeOffset - relativeOffset * .3f;
        // 250 becomes 175 after the 30% cut above. The child moves only while that keeps it inside
        // this view: with a height of 1000 and a 200 px child, only offsets under 800 apply.
        if (mChild != null && relativeOffset < (getHeight() - mChild.getHeight()))
            mChild.setTranslationY(relativeOffset);
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {

        mLastScrollState = scrollState;

        // hide itself
        if (mLastScrollState == SCROLL_STATE_IDLE) {

            if (mChild != null) {

                mAnimSetHide = new AnimatorSet();

                // Moving x to minus the width puts the tag fully off the left edge.
                final ObjectAnimator translateX = ObjectAnimator.ofFloat(this, "x", getWidth() * -1);
                final ObjectAnimator alphaAnimate = ObjectAnimator.ofFloat(mChild, "alpha", MIN_ALPHA);

                //set up animation
                mAnimSetHide.setDuration(ANIMATION_DURATION);
                mAnimSetHide.setStartDelay(HIDING_DELAY);
                mAnimSetHide.setInterpolator(new AccelerateDecelerateInterpolator());
                mAnimSetHide.playTogether(translateX, alphaAnimate);
                mAnimSetHide.start();
            }

            // show itself: X 0, alpha .9
        } else if (mLastScrollState == SCROLL_STATE_TOUCH_SCROLL ||
                mLastScrollState == SCROLL_STATE_FLING) {

            if (mChild != null) {

                // The show set has no start delay and is not kept in a field, so onScroll cannot
                // cancel it.
                final AnimatorSet animSetShow = new AnimatorSet();
                final ObjectAnimator translateX = ObjectAnimator.ofFloat(this, "x", VISIBLE_X_POSITION);
                final ObjectAnimator alphaTag = ObjectAnimator.ofFloat(mChild, "alpha", MAX_ALPHA);

                animSetShow.setDuration(ANIMATION_DURATION);
                animSetShow.setInterpolator(new AccelerateDecelerateInterpolator());
                animSetShow.playTogether(translateX, alphaTag);
                animSetShow.start();
            }
        }
    }
}
