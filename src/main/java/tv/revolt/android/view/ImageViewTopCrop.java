package tv.revolt.android.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that scales its image to the view's width and keeps it aligned to the top left,
 * so anything that doesn't fit is cropped at the bottom.
 */
public class ImageViewTopCrop extends ImageView {

    public ImageViewTopCrop(final Context context) {
        super(context);
    }

    public ImageViewTopCrop(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewTopCrop(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets up the image matrix so the drawable is scaled to the frame width before the frame is applied.
     *
     * @param l   Left position, relative to parent.
     * @param t   Top position, relative to parent.
     * @param r   Right position, relative to parent.
     * @param b   Bottom position, relative to parent.
     * @return    True if the new frame bounds are different from the previous frame bounds.
     */
    @Override
    protected boolean setFrame(final int l, final int t, final int r, final int b) {

        // The drawable is null until an image is set, and then the frame is applied with no
        // matrix.
        final Drawable drawable = super.getDrawable();
        if (drawable != null) {

            // Our View bounds (l, r, etc)
            final float viewWidth = r - l;

            // Image bounds
            final float intrinsicWidth = drawable.getIntrinsicWidth();

            // -1 means the drawable has no intrinsic width
            if (intrinsicWidth != -1) {

                // Scale factor is view width / intrinsic width
                final float horizontalFactor = viewWidth / intrinsicWidth;

                // Set the ImageView matrix to scale the image.
                setScaleType(ScaleType.MATRIX);
                // One factor for both axes keeps the aspect ratio. With no translation the image
                // stays at the top left, so extra height is cropped at the bottom. Example: a
                // 200px wide image in a 600px view gives factor 3, so 150px of height becomes
                // 450px.
                final Matrix matrix = new Matrix();
                matrix.setScale(horizontalFactor, horizontalFactor);
                setImageMatrix(matrix);
            }
        }

        // Normal layout
        return super.setFrame(l, t, r, b);
    }
}
