/*
 * Supplies the shared activity setup: an action bar with a logo, a single auth-flow delegate
 * fragment, analytics hooks and a logout/settings options menu. onCreate creates or recovers the
 * delegate, and onStart hands it to the application's access-enabler client on every start.
 * onResume and onPause report to AnalyticsManager. The logout item is shown or hidden from the
 * stored access token whenever the menu is prepared.
 */
package tv.revolt.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.accessenabler.AuthFlowDelegate;
import tv.revolt.android.util.CustomFont;
import tv.revolt.android.util.analytics.AnalyticsManager;

public abstract class BaseActivity extends FragmentActivity {
	private static final String TAG_AUTH_FLOW_DELEGATE = "TAG_AUTH_FLOW_DELEGATE";

	private AuthFlowDelegate	mAuthFlowDelegate;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayUseLogoEnabled(true);

		// After recreation the fragment manager restores fragments that were already added, so the
		// delegate is looked up by tag first; adding unconditionally would stack a second
		// delegate.
		mAuthFlowDelegate = (AuthFlowDelegate) getSupportFragmentManager().findFragmentByTag(TAG_AUTH_FLOW_DELEGATE);
		if ( mAuthFlowDelegate == null ) {
			mAuthFlowDelegate = new AuthFlowDelegate();
			// The delegate is a UI-less fragment, added by tag only, so later lookups find this
			// same instance.
			getSupportFragmentManager().beginTransaction().add(mAuthFlowDelegate, TAG_AUTH_FLOW_DELEGATE).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Inform the Access Enabler client that there is a delegate
		// who will deal with authorization.
		RevoltApplication.getInstance().getAccessEnablerClient().setAuthFlowDelegate(mAuthFlowDelegate);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsManager.getInstance().onActivityStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsManager.getInstance().onActivityPause();
	}

	public AuthFlowDelegate getAuthFlowDelegate() {
		return mAuthFlowDelegate;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.menu_base, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch ( item.getItemId() ) {
			case R.id.action_logout:
				// Clearing the token with these placeholder arguments makes getAccessToken return
				// null in onPrepareOptionsMenu.
				RevoltApplication.getInstance().setAccessToken(null, -1, null);
				// Forces onPrepareOptionsMenu to run again so the logout item disappears right
				// away.
				invalidateOptionsMenu();
				break;

			case R.id.action_settings:
				final Intent settingsIntent = new Intent(this, SettingsActivity.class);
				startActivity(settingsIntent);
				break;

			default:
				// Items this class does not own, such as subclass items, fall through to the
				// framework default.
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem logout = menu.findItem(R.id.action_logout);
		// The item exists only when menu_base was inflated, so a subclass menu without it is
		// tolerated.
		if ( logout != null ) {
			final String accessToken = RevoltApplication.getInstance().getAccessToken(false, null);
			if ( accessToken == null ) {
				logout.setVisible(false);
			} else {
				logout.setVisible(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public void setActionBarTitleWithFont(final String title) {
		final SpannableString contentTitle = new SpannableString(title);
		// The font span covers the whole title, from 0 to its length.
		contentTitle.setSpan(new CustomFont(this), 0, contentTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getActionBar().setTitle(contentTitle);
	}
}
