/*
 * Remembers the host activity when it is a DrawerActivity, so subclasses can test for the drawer
 * host and reach it.
 */
package tv.revolt.android.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import tv.revolt.android.activity.DrawerActivity;

public class BaseFragment extends Fragment {

	private DrawerActivity mDrawerActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mDrawerActivity = (DrawerActivity) activity;
		} catch (ClassCastException e) {
			// Any other host clears the field on each attach, so isDrawerCapableFragment answers
			// for the current host only.
			mDrawerActivity = null;
		}

	}

	protected boolean isDrawerCapableFragment() {
		return mDrawerActivity != null;
	}

	protected DrawerActivity getDrawerActivity() {
		return mDrawerActivity;
	}

}
