/*
 * The constructor installs one internal scroll listener with super.setOnScrollListener. On each
 * scroll it measures how far row 0 has moved past the top padding, moves every registered view by
 * that amount, and then passes the event on. Each ParallaxViewInfo holds a view, either a
 * background drawable or a Transformer, and a factor. parallaxTo picks one of three ways to apply
 * the offset.
 */
package uk.co.chrisjenx.paralloid.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;

import uk.co.chrisjenx.paralloid.Parallaxor;
import uk.co.chrisjenx.paralloid.transform.AbsBehaviorTransformer;
import uk.co.chrisjenx.paralloid.transform.Transformer;

/**
 * A ListView that moves its registered views by factor x scroll while its first row is in sight.
 * Its own scroll listener stays in place: every listener set with setOnScrollListener is kept
 * (The Feed's fragment pages on it, its timestamp tag follows it) and called, with the one of
 * setNonParallaxOnScrollListener, after the views have moved.
 */
public class ParallaxListView extends ListView implements Parallaxor {

    private final ArrayList<ParallaxViewInfo> mParallaxViews = new ArrayList<ParallaxViewInfo>();

    private final ArrayList<OnScrollListener> mOnScrollListeners = new ArrayList<OnScrollListener>();

    private OnScrollListener mNonParallaxOnScrollListener;

    public ParallaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls super directly, because the override below only collects listeners. This listener
        // must stay the list's one real listener for the parallax to run.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                for (OnScrollListener listener : mOnScrollListeners) {
                    listener.onScrollStateChanged(view, scrollState);
                }
                if (mNonParallaxOnScrollListener != null) {
                    mNonParallaxOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Row 0's top measures the scroll only while that row is attached. Once it scrolls
                // away, the views keep their last offset.
                if (firstVisibleItem == 0 && getChildCount() > 0) {
                    // For example, a top padding of 8 and a first child top of -92 give scrollY
                    // 100, so a view with factor 0.5 moves by 50.
                    parallaxTo(getPaddingTop() - getChildAt(0).getTop());
                }
                for (OnScrollListener listener : mOnScrollListeners) {
                    listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                if (mNonParallaxOnScrollListener != null) {
                    mNonParallaxOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Appends instead of replacing, so calling this again never drops an earlier listener. The
        // listeners get events in the order they were added.
        mOnScrollListeners.add(listener);
    }

    /**
     * One more listener, beside those of setOnScrollListener.
     */
    public void setNonParallaxOnScrollListener(OnScrollListener listener) {
        mNonParallaxOnScrollListener = listener;
    }

    @Override
    public void parallaxViewBy(View view, float parallaxYFactor) {
        parallaxViewBy(view, null, parallaxYFactor);
    }

    /**
     * The drawable becomes the view's background and is shifted instead of the view.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void parallaxViewBackgroundBy(View view, Drawable backgroundDrawable, float parallaxYFactor) {
        // With the drawable set as the background, parallaxTo can shift only its bounds and leave
        // the view in place.
        view.setBackgroundDrawable(backgroundDrawable);
        mParallaxViews.add(new ParallaxViewInfo(view, backgroundDrawable, null, parallaxYFactor));
    }

    @Override
    public void parallaxViewBy(View view, Transformer transformer, float parallaxYFactor) {
        mParallaxViews.add(new ParallaxViewInfo(view, null, transformer, parallaxYFactor));
    }

    @Override
    public void removeParallaxView(View view) {
        // Compares by identity and removes every entry for the view, including duplicates from
        // repeated registration.
        for (Iterator<ParallaxViewInfo> it = mParallaxViews.iterator(); it.hasNext();) {
            if (it.next().mView == view) {
                it.remove();
            }
        }
    }

    private void parallaxTo(int scrollY) {
        for (ParallaxViewInfo info : mParallaxViews) {
            info.parallaxTo(scrollY);
        }
    }

    private static class ParallaxViewInfo {

        final View mView;
        final Drawable mDrawable;
        final Transformer mTransformer;
        final float mFactor;

        ParallaxViewInfo(View view, Drawable drawable, Transformer transformer, float factor) {
            mView = view;
            mDrawable = drawable;
            mTransformer = transformer;
            mFactor = factor;
        }

        void parallaxTo(int scrollY) {
            // Without a Transformer the offset is {0, scrollY * factor} truncated, the same value
            // AbsBehaviorTransformer.scroll returns.
            int[] offset = mTransformer != null ? mTransformer.scroll(0, scrollY, mFactor)
                    : new int[] { 0, (int) (scrollY * mFactor) };
            // A behavior transformer applies the offset itself. A plain Transformer ends in
            // scrollTo, because the registration methods never store both a drawable and a
            // transformer.
            if (mTransformer instanceof AbsBehaviorTransformer) {
                ((AbsBehaviorTransformer) mTransformer).transform(mView, offset);
            } else if (mDrawable != null) {
                Rect bounds = mDrawable.getBounds();
                // Moves the drawable up by offset[1] and keeps its height. For example, bounds 400
                // high with an offset of 50 give top -50 and bottom 350.
                mDrawable.setBounds(bounds.left, -offset[1], bounds.right, bounds.height() - offset[1]);
                mView.invalidate();
            } else {
                // Scrolls the view's content, so its children move while its frame stays in place.
                mView.scrollTo(offset[0], offset[1]);
            }
        }
    }
}
