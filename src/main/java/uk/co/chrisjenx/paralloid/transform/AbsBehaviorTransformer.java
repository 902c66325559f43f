/*
 * scroll multiplies both coordinates by the factor and truncates toward zero, so (0, 250, 0.4f)
 * gives {0, 100}. Subclasses decide in transform how that offset moves the view.
 */
package uk.co.chrisjenx.paralloid.transform;

import android.view.View;

/**
 * A Transformer that applies the offset itself: the list calls transform instead of scrolling the
 * view.
 */
public abstract class AbsBehaviorTransformer implements Transformer {

    @Override
    public int[] scroll(float x, float y, float factor) {
        return new int[] { (int) (x * factor), (int) (y * factor) };
    }

    public abstract void transform(View v, int[] offset);

}
