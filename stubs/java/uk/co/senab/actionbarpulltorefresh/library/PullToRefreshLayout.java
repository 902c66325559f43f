/*
 * Unlike the library, which shows its header over the action bar in the window, this adds the
 * header as an invisible child of the layout that only the transformer's showHeaderView can
 * reveal.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Stand-in for ActionBar-PullToRefresh's layout. Once set up it holds the header over its other
 * children (hidden until pulled). A downward drag while no child can scroll up is taken as a
 * pull: its progress towards a third of the layout's height goes to the transformer, and a
 * release past that starts a refresh, which lasts until {@link #setRefreshComplete()}.
 */
public class PullToRefreshLayout extends FrameLayout {
    private final int mTouchSlop;
    private Options mOptions;
    private OnRefreshListener mListener;
    private View mHeaderView;
    private float mStartY;
    private boolean mPulling;
    private boolean mPastThreshold;
    private boolean mRefreshing;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setup(Activity activity, Options options, OnRefreshListener listener) {
        mOptions = options;
        mListener = listener;
        mHeaderView = LayoutInflater.from(activity).inflate(options.mHeaderLayout, this, false);
        mHeaderView.setVisibility(View.INVISIBLE);
        addView(mHeaderView);
        options.mHeaderTransformer.onViewCreated(activity, mHeaderView);
    }

    /** Ends the refresh and hides the header. */
    public void setRefreshComplete() {
        mRefreshing = false;
        if (mOptions != null) {
            hideHeader();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mOptions != null && !mRefreshing && trackPull(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOptions == null || mRefreshing) {
            return false;
        }
        trackPull(event);
        return true;
    }

    /** Follows a gesture; returns whether it is now a pull. */
    private boolean trackPull(MotionEvent event) {
        HeaderTransformer transformer = mOptions.mHeaderTransformer;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = event.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mPulling && event.getY() - mStartY > mTouchSlop && !childCanScrollUp()) {
                    mPulling = true;
                    mPastThreshold = false;
                    mStartY = event.getY();
                    transformer.showHeaderView();
                }
                if (mPulling) {
                    // In a 900-pixel layout the threshold is 300 pixels, so 150 pixels below the
                    // point where the pull began gives 0.5.
                    float progress = Math.max(0f, Math.min(1f, (event.getY() - mStartY) / Math.max(1f, getHeight() / 3f)));
                    transformer.onPulled(progress);
                    boolean wasPast = mPastThreshold;
                    mPastThreshold = progress >= 1f;
                    if (mPastThreshold && !wasPast) {
                        transformer.onReleaseToRefresh();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling) {
                    mPulling = false;
                    // A cancel past the threshold only hides the header.
                    if (mPastThreshold && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        startRefresh();
                    } else {
                        hideHeader();
                    }
                    return true;
                }
                break;
        }
        return mPulling;
    }

    private void startRefresh() {
        mRefreshing = true;
        mOptions.mHeaderTransformer.onRefreshStarted();
        if (mListener != null) {
            mListener.onRefreshStarted(this);
        }
    }

    private void hideHeader() {
        mOptions.mHeaderTransformer.hideHeaderView();
        mOptions.mHeaderTransformer.onReset();
    }

    private boolean childCanScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mHeaderView && canScrollUp(child)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the view, or a visible view inside it (such as a list in a frame), is scrolled down. */
    private static boolean canScrollUp(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollUp(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
