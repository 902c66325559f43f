/*
 * Paralloid behavior transformer that scrolls a HorizontalScrollView horizontally to the second
 * value of the transform array; any other view type fails the cast.
 */
package tv.revolt.android.exp;

import android.view.View;
import android.widget.HorizontalScrollView;

import uk.co.chrisjenx.paralloid.transform.AbsBehaviorTransformer;

public class HorizontalScrollViewBehaviorTransformer extends AbsBehaviorTransformer {

	@Override
	public void transform(View v, int[] transform) {
		((HorizontalScrollView) v).setScrollX(transform[1]);
	}

}
