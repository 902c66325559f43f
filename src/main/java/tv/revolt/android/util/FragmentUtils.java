/*
 * Finds the object a fragment should report to by checking the parent fragment first and then the
 * host activity.
 */
package tv.revolt.android.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class FragmentUtils {

	@SuppressWarnings("unchecked")
	public static <T> T getParent(Fragment frag, Class<T> callbackInterface) {
		T callback = null;

		Fragment parent = frag.getParentFragment();

		if (parent != null && callbackInterface.isInstance(parent)) {
			callback = (T) parent;
		} else {

			FragmentActivity activity = frag.getActivity();

			if (activity != null && callbackInterface.isInstance(activity)) {
				callback = (T) activity;
			}
		}

		return callback;
	}

}
