// Stand-in for the draggable panel fork's DragFrameLayout: a FrameLayout that follows the drag scale.
package com.github.pedrovgs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The player area of a {@link DraggableView}; {@link #onChangeSize(float, float)} resizes it.
 */
public class DragFrameLayout extends FrameLayout {
    private boolean mResized;
    private int mWidth;
    private int mHeight;
    private int mParamsWidth;
    private int mParamsHeight;

    public DragFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the size to the full size times the scale; at scale 1 the layout params get back the
     * width and height they had before the first resize.
     */
    public void onChangeSize(float scaleX, float scaleY) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (!mResized) {
            mWidth = getWidth();
            mHeight = getHeight();
            mParamsWidth = lp.width;
            mParamsHeight = lp.height;
            mResized = true;
        }
        if (scaleX >= 1f && scaleY >= 1f) {
            lp.width = mParamsWidth;
            lp.height = mParamsHeight;
            mResized = false;
        } else {
            lp.width = Math.round(mWidth * scaleX);
            lp.height = Math.round(mHeight * scaleY);
        }
        setLayoutParams(lp);
    }
}
