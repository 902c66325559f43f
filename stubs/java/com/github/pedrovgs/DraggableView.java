// Stand-in for the draggable panel fork's DraggableView: the calls MainActivity makes on it.
package com.github.pedrovgs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import tv.revolt.android.R;

/**
 * A RelativeLayout with the player (fragment_placeholder_video) over a list (fragment_placeholder_news).
 * Dragging the player down, or {@link #minimize()}, docks it at half scale in the bottom right corner
 * and fades the list out; {@link #closeToLeft()} and {@link #closeToRight()} slide it off the screen.
 */
public class DraggableView extends RelativeLayout {
    /**
     * MIN_SCALE and the 8 dp margin are fixed here, whereas the library reads the top view's scale
     * factors and margins from XML attributes.
     */
    private static final float MIN_SCALE = 0.5f;
    private static final int DURATION = 300;
    private static final int MAXIMIZED = 0;
    private static final int MINIMIZED = 1;
    private static final int CLOSED_TO_LEFT = 2;
    private static final int CLOSED_TO_RIGHT = 3;

    private final int mTouchSlop;
    private final int mMargin;
    private DraggableListener mListener;
    private View mTopView;
    private View mBottomView;
    private ValueAnimator mAnimator;
    private boolean mDragEnabled = true;
    private boolean mClosed;
    /** 0 while maximized, 1 while minimized. */
    private float mOffset;
    private int mTopWidth;
    private int mTopHeight;
    private boolean mDownOnTop;
    private boolean mDragging;
    private float mDownY;
    private float mDownOffset;

    public DraggableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMargin = Math.round(8 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The two views are found by fixed ids, where the library takes their ids from XML
        // attributes.
        mTopView = findViewById(R.id.fragment_placeholder_video);
        mBottomView = findViewById(R.id.fragment_placeholder_news);
        mTopView.bringToFront();
    }

    public void setDraggableListener(DraggableListener listener) {
        mListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isMaximized() {
        return !mClosed && mOffset == 0f;
    }

    public boolean isMinimized() {
        return !mClosed && mOffset == 1f;
    }

    public boolean isClosed() {
        return mClosed;
    }

    public void maximize() {
        settle(0f);
    }

    public void minimize() {
        settle(1f);
    }

    public void closeToLeft() {
        mClosed = true;
        animate(mTopView.getTranslationX(), -getWidth(), CLOSED_TO_LEFT);
    }

    public void closeToRight() {
        mClosed = true;
        animate(mTopView.getTranslationX(), getWidth(), CLOSED_TO_RIGHT);
    }

    private void settle(float offset) {
        mClosed = false;
        animate(mOffset, offset, offset == 0f ? MAXIMIZED : MINIMIZED);
    }

    /** Animates the offset, or for a close the player's horizontal slide, then tells the listener. */
    private void animate(float from, float to, final int state) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(from, to).setDuration(DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                if (state >= CLOSED_TO_LEFT) {
                    mTopView.setTranslationX(value);
                } else {
                    setOffset(value);
                }
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCancelled) {
                    return;
                }
                if (state >= CLOSED_TO_LEFT) {
                    mBottomView.setVisibility(INVISIBLE);
                }
                if (mListener == null) {
                    return;
                }
                switch (state) {
                    case MAXIMIZED: mListener.onMaximized(); break;
                    case MINIMIZED: mListener.onMinimized(); break;
                    case CLOSED_TO_LEFT: mListener.onClosedToLeft(); break;
                    default: mListener.onClosedToRight(); break;
                }
            }
        });
        mAnimator.start();
    }

    /** Moves the player towards the corner and fades the list by the offset, and reports the scale. */
    private void setOffset(float offset) {
        mOffset = offset;
        mTopView.setTranslationX(offset * (getWidth() - mTopWidth * MIN_SCALE - mMargin - mTopView.getLeft()));
        mTopView.setTranslationY(offset * getRangeY());
        mBottomView.setAlpha(1f - offset);
        mBottomView.setVisibility(offset < 1f ? VISIBLE : INVISIBLE);
        if (mListener != null) {
            float scale = 1f - offset * (1f - MIN_SCALE);
            mListener.onDraggableViewScaleChanged(scale, scale);
        }
    }

    private float getRangeY() {
        return getHeight() - mTopHeight * MIN_SCALE - mMargin - mTopView.getTop();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mOffset == 0f) {
            mTopWidth = mTopView.getWidth();
            mTopHeight = mTopView.getHeight();
        }
    }

    /** Tracks a touch from a down on the player; true once it has moved vertically past the slop. */
    private boolean trackDrag(MotionEvent ev) {
        // Only vertical movement starts a drag, so the docked player cannot be swiped sideways to
        // close as in the library; closing takes closeToLeft or closeToRight.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float x = ev.getX() - mTopView.getTranslationX();
            float y = ev.getY() - mTopView.getTranslationY();
            mDownOnTop = x >= mTopView.getLeft() && x < mTopView.getRight()
                    && y >= mTopView.getTop() && y < mTopView.getBottom();
            mDownY = ev.getY();
            mDownOffset = mOffset;
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mDownOnTop
                && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
            mDragging = true;
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragEnabled && !mClosed && trackDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragEnabled || mClosed) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                trackDrag(ev);
                return mDownOnTop;
            case MotionEvent.ACTION_MOVE:
                if (mDragging || trackDrag(ev)) {
                    if (mAnimator != null) {
                        mAnimator.cancel();
                    }
                    float offset = mDownOffset + (ev.getY() - mDownY) / getRangeY();
                    setOffset(Math.max(0f, Math.min(1f, offset)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    settle(mOffset > 0.5f ? 1f : 0f);
                }
                return true;
            default:
                return true;
        }
    }
}
