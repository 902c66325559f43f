// Stand-in for the never-released support-library StaggeredGridView: only what the backdrop grid calls.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.Arrays;

/**
 * Lays the adapter's views out top to bottom in {@link #setColumnCount(int)} columns, each into the
 * shortest columns it fits, creating only the views that show and dropping those scrolled off the top.
 */
public class StaggeredGridView extends ViewGroup {
    private ListAdapter mAdapter;
    private int mColCount = 2;
    private int mColWidth;
    private int mNextPosition;
    /** The view of mNextPosition, made but not yet placed because it did not fit. */
    private View mNextView;
    private int[] mColBottoms = new int[mColCount];

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColumnCount(int colCount) {
        mColCount = colCount;
        reset();
    }

    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        reset();
    }

    private void reset() {
        removeAllViews();
        mNextPosition = 0;
        mNextView = null;
        mColBottoms = new int[mColCount];
        Arrays.fill(mColBottoms, getPaddingTop());
        requestLayout();
    }

    /**
     * Moves the content up by -deltaY pixels and brings in new items below; the only caller scrolls
     * up. allowOverScroll is ignored.
     */
    public void trackMotionScroll(int deltaY, boolean allowOverScroll) {
        for (int c = 0; c < mColCount; c++) {
            mColBottoms[c] += deltaY;
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            child.offsetTopAndBottom(deltaY);
            if (child.getBottom() <= getPaddingTop()) {
                removeViewInLayout(child);
            }
        }
        fill();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int colWidth = (r - l - getPaddingLeft() - getPaddingRight()) / mColCount;
        if (colWidth != mColWidth) {
            mColWidth = colWidth;
            removeAllViewsInLayout();
            mNextPosition = 0;
            mNextView = null;
            Arrays.fill(mColBottoms, getPaddingTop());
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(child.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(child.getHeight(), MeasureSpec.EXACTLY));
            child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        }
        fill();
    }

    /** Adds items into the shortest columns until every column reaches the bottom edge. */
    private void fill() {
        while (mAdapter != null && mColWidth > 0 && mNextPosition < mAdapter.getCount()) {
            // This stub always passes a null convertView and simply drops views scrolled off the
            // top, whereas the support-library grid keeps removed views in a recycler and hands
            // them back to getView for reuse.
            View child = mNextView != null ? mNextView : mAdapter.getView(mNextPosition, null, this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            LayoutParams lp = params instanceof LayoutParams ? (LayoutParams) params : new LayoutParams(
                    params != null ? params : new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            lp.span = Math.max(1, Math.min(lp.span, mColCount));
            int top = Integer.MAX_VALUE;
            for (int c = 0; c + lp.span <= mColCount; c++) {
                int bottom = 0;
                for (int s = c; s < c + lp.span; s++) {
                    bottom = Math.max(bottom, mColBottoms[s]);
                }
                if (bottom < top) {
                    top = bottom;
                    lp.mColumn = c;
                }
            }
            if (top >= getHeight() - getPaddingBottom()) {
                mNextView = child;
                return;
            }
            int width = mColWidth * lp.span;
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), lp.height >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = child.getMeasuredHeight() > 0 ? child.getMeasuredHeight() : width;
            if (height != child.getMeasuredHeight()) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            addViewInLayout(child, -1, lp, true);
            int left = getPaddingLeft() + lp.mColumn * mColWidth;
            child.layout(left, top, left + width, top + height);
            for (int s = lp.mColumn; s < lp.mColumn + lp.span; s++) {
                mColBottoms[s] = top + height;
            }
            mNextView = null;
            mNextPosition++;
        }
    }

    /** Layout params of a grid child: span is the number of columns it covers. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int span = 1;
        private int mColumn;

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
