/*
 * Paralloid behavior transformer that moves a view vertically. The first call records the view's
 * bottom-aligned Y within its parent. Later calls place the view at that Y minus the second
 * transform value, so rising values lift it.
 */
package tv.revolt.android.exp;

import android.annotation.SuppressLint;
import android.view.View;

import uk.co.chrisjenx.paralloid.transform.AbsBehaviorTransformer;

public class YTranslationBehaviorTransformer extends AbsBehaviorTransformer {

	private float startingY = 0;
	
	@SuppressLint("NewApi")
	@Override
	public void transform(View v, int[] transform) {
		// The first call only measures and does not move the view.
		if (startingY == 0) {
			//compute
			startingY = ((View) v.getParent()).getHeight() - v.getHeight();
		} else {
			//set
			v.setY(startingY - transform[1]);
		}
	}

}
