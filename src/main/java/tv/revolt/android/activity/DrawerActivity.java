/*
 * Runs a left navigation drawer of eight menu entries plus a right drawer that starts locked
 * closed, for subclasses that provide the layout. A tap on an entry only records its content
 * description as a pending title and closes the drawer. onDrawerClosed then acts on that title: it
 * sends Selfie through login when not authenticated, routes Watch Live and Search to their own
 * screens, or selects the entry and starts MainActivity. A Selfie choice that needs login is
 * parked and replayed in onPostResume. The pending title survives recreation through the saved
 * instance state. While the drawer slides, the action bar alpha is scaled by the slide offset.
 */
package tv.revolt.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.SearchActivity;
import tv.revolt.android.util.CustomFont;
import tv.revolt.android.util.LogWrap;

public abstract class DrawerActivity extends OverlayActionbarBaseActivity
		implements View.OnClickListener, DrawerLayout.DrawerListener {

	/**
	 * Bundle key under which the pending title survives recreation.
	 */
	private static final String MENU_PENDING_SELECTED_ITEM = "MENU_PENDING_SELECTED_ITEM";

	/**
	 * Request code for WatchNowAuthActivity, started when Watch Live is chosen without the
	 * watch_now_frag fragment present.
	 */
	public static final int REQUEST_WATCH_LIVE = 1184;

	/**
	 * Request code for the login screen started when Selfie is chosen while not authenticated.
	 */
	protected static final int REQUEST_SELFIE_LOGIN = 1185;

	/**
	 * Notified of open and close events from both drawers; duplicates are kept, so a listener
	 * added twice is called twice.
	 */
	private final List<DrawerVisibilityListener> mDrawerVisibilityListeners = new ArrayList<DrawerVisibilityListener>();
	/**
	 * Holds the eight menu entries in the order added; the selected entry is the one whose view is
	 * disabled.
	 */
	private final List<View> mMenuItems = new ArrayList<View>();
	protected DrawerLayout mDrawerLayout;
	/**
	 * Set by onClick and consumed (reset to null) by onDrawerClosed or forceNavigationItem.
	 */
	private CharSequence pendingSelectedMenuItemTitle = null;
	/**
	 * -1 means no alpha captured yet; the first slide event captures it and each close resets it.
	 */
	private int mOriginalActionBarAlpha = -1;
	private TextView mTextViewEnvironment;
	/**
	 * Holds a Selfie choice waiting for login; onPostResume replays it unless
	 * resetPendingNavigationFromAuth cleared it first.
	 */
	private CharSequence mPendingNavigationItemThatRequiresAuth;

	public void closeLeftDrawer() {
		mDrawerLayout.closeDrawer(Gravity.LEFT);
	}

	public void closeRightDrawer() {
		mDrawerLayout.closeDrawer(Gravity.RIGHT);
	}

	protected abstract int getContentView();

	protected CharSequence getContentSubtitle() {

		return null;
	}

	/**
	 * Reads the activity's manifest label and falls back to app_name when the component cannot be
	 * found.
	 */
	public CharSequence getContentTitle() {
		CharSequence title;
		try {
			final PackageManager pm = getPackageManager();
			title = pm.getActivityInfo(getComponentName(), 0)
					.loadLabel(pm);
		} catch ( final PackageManager.NameNotFoundException e ) {
			Log.w(getClass().getSimpleName(), "Error getting Activity label", e);
			title = getText(R.string.app_name);
		}
		return title;
	}

	/**
	 * Registered in onCreate; a subclass can override this to receive drawer events instead of
	 * this class.
	 */
	protected DrawerLayout.DrawerListener getDrawerListener() {
		return this;
	}

	/**
	 * Returns the content description of the first disabled entry, or app_name when none is
	 * disabled.
	 */
	protected CharSequence getSelectedMenuItem() {
		CharSequence name = getText(R.string.app_name);

		for (final View v : mMenuItems) {
			if (!v.isEnabled()) {
				name = v.getContentDescription();
				break;
			}
		}
		return name;
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(Gravity.LEFT);
	}

	public boolean isRightDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(Gravity.RIGHT);
	}

	public void lockRightDrawer(final boolean lock) {
		if ( lock ) {
			mDrawerLayout.setDrawerLockMode(
					DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
					Gravity.RIGHT);
		} else {
			mDrawerLayout.setDrawerLockMode(
					DrawerLayout.LOCK_MODE_UNLOCKED,
					Gravity.RIGHT);
		}
	}

	/**
	 * All eight entries share this handler; each is identified only by its content description,
	 * which must match the title strings compared in onDrawerClosed.
	 */
	@Override
	public void onClick(final View v) {
		// navigation happens once the drawer has closed
		pendingSelectedMenuItemTitle = v.getContentDescription();
		mDrawerLayout.closeDrawer(Gravity.LEFT);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById below, and it must contain drawer_layout
		// and menu.
		setContentView(getContentView());

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);
		// The right drawer stays locked closed until a subclass calls lockRightDrawer(false).
		lockRightDrawer(true);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		mDrawerLayout.setDrawerListener(getDrawerListener());

		final View menuView = findViewById(R.id.menu);

		final TextView textViewSearch = (TextView) menuView.findViewById(R.id.textViewSearch);
		textViewSearch.setOnClickListener(this);
		mMenuItems.add(textViewSearch);

		final TextView textViewTheFeed = (TextView) menuView.findViewById(R.id.textViewTheFeed);
		textViewTheFeed.setOnClickListener(this);
		mMenuItems.add(textViewTheFeed);

		final TextView textViewVideos = (TextView) menuView.findViewById(R.id.textViewVOD);
		textViewVideos.setOnClickListener(this);
		mMenuItems.add(textViewVideos);

		final TextView textViewOnTV = (TextView) menuView.findViewById(R.id.textViewOnTV);
		textViewOnTV.setOnClickListener(this);
		mMenuItems.add(textViewOnTV);

		final TextView textViewWatchNow = (TextView) menuView.findViewById(R.id.textViewWatchNow);
		textViewWatchNow.setOnClickListener(this);
		mMenuItems.add(textViewWatchNow);

		final TextView textViewSocial = (TextView) menuView.findViewById(R.id.textViewSocial);
		textViewSocial.setOnClickListener(this);
		mMenuItems.add(textViewSocial);

		final TextView textViewSelfie = (TextView) menuView.findViewById(R.id.textViewSelfie);
		textViewSelfie.setOnClickListener(this);
		mMenuItems.add(textViewSelfie);

		final TextView textViewRMC = (TextView) menuView.findViewById(R.id.textViewRMC);
		textViewRMC.setOnClickListener(this);
		mMenuItems.add(textViewRMC);

		// On recreation the pending title is restored and the drawers are closed, so a close
		// callback that follows can still act on the title.
		if (savedInstanceState != null) {
			pendingSelectedMenuItemTitle = savedInstanceState.getCharSequence(MENU_PENDING_SELECTED_ITEM);
			mDrawerLayout.closeDrawers();
		}

		mTextViewEnvironment = (TextView) findViewById(R.id.textViewEnvironment);
		// The environment label is optional in the layout and starts hidden; tapping it toggles
		// the API environment and relabels it.
		if (mTextViewEnvironment != null) {
			mTextViewEnvironment.setVisibility(View.GONE);
			mTextViewEnvironment.setText(RevoltApplication.getInstance()
					.isProductionAPI() ? "Production" : "Development");
			mTextViewEnvironment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					RevoltApplication.getInstance().toggleAPIEnvironment();
					mTextViewEnvironment.setText(RevoltApplication
							.getInstance().isProductionAPI() ? "Production"
							: "Development");
				}
			});
		}

	}

	@Override
	public void onDrawerClosed(final View drawerView) {
		// Clearing the captured alpha makes the next slide capture a fresh starting value.
		mOriginalActionBarAlpha = -1;
		for (final DrawerVisibilityListener listener : mDrawerVisibilityListeners) {
			listener.onDrawerClosed(drawerView);
		}
		invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
		// Only the left menu drawer drives navigation; closing the right drawer just notifies
		// listeners and refreshes the menu.
		if (drawerView.getId() == R.id.menu) {
			getActionBar().setTitle(null);

			// Selfie without authentication moves the title to the auth-pending field and clears
			// the normal pending title, so later closes do not navigate again.
			if (TextUtils.equals(getString(R.string.title_selfie), pendingSelectedMenuItemTitle)
					&& !RevoltApplication.getInstance().isAuthenticated()) {
				mPendingNavigationItemThatRequiresAuth = pendingSelectedMenuItemTitle;
				pendingSelectedMenuItemTitle = null;
				final Intent loginIntent = LoginActivity.getIntent(this, false);
				startActivityForResult(loginIntent, REQUEST_SELFIE_LOGIN);
			} else if (TextUtils.equals(getString(R.string.title_watch_live), pendingSelectedMenuItemTitle)) {
				pendingSelectedMenuItemTitle = null;
				// When the watch_now_frag fragment is already present, the authorization hook runs
				// at once with null data instead of starting the auth screen.
				if (getSupportFragmentManager().findFragmentByTag("watch_now_frag") != null) {
					// just show the video
					onWatchLiveAuthorizationPassed(null);
				} else {
					final Intent watchNowIntent = WatchNowAuthActivity
							.getIntent(this);
					startActivityForResult(watchNowIntent, REQUEST_WATCH_LIVE);
				}
			} else if (TextUtils.equals(getString(R.string.title_search), pendingSelectedMenuItemTitle)) {
				// Search opens its own activity and does not change which menu entry is selected.
				pendingSelectedMenuItemTitle = null;
				startActivity(SearchActivity.getIntent(this));
			} else {
				// A null title means the drawer closed without a tap, for example swiped shut, so
				// only the title is restored and nothing navigates.
				if (pendingSelectedMenuItemTitle == null) {
					// Upper-casing with Locale.US keeps the result independent of the device
					// locale; the schedule check compares the raw label, so a label equal to
					// title_schedule shows its upper-cased form in the bar.
					final SpannableString contentTitle = new SpannableString(
							getContentTitle().toString().toUpperCase(
									Locale.US));
					contentTitle.setSpan(new CustomFont(this), 0, contentTitle
							.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (TextUtils.equals(
							getString(R.string.title_schedule),
							getContentTitle())) {
						getActionBar().setTitle(contentTitle);
					} else {
						getActionBar().setTitle(null);
					}
					getActionBar().setSubtitle(null);
				} else {
					// For a tapped entry, only a title equal to title_schedule is shown in the
					// bar; any other entry leaves the title empty.
					final SpannableString contentTitle = new SpannableString(
							pendingSelectedMenuItemTitle.toString()
									.toUpperCase(Locale.US));
					contentTitle.setSpan(new CustomFont(this), 0,
							pendingSelectedMenuItemTitle.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (TextUtils.equals(
							getString(R.string.title_schedule),
							pendingSelectedMenuItemTitle)) {
						getActionBar().setTitle(contentTitle);
					} else {
						getActionBar().setTitle(null);
					}
					if (TextUtils.equals(
							getString(R.string.title_schedule),
							pendingSelectedMenuItemTitle)) {
						getActionBar().setTitle(contentTitle);
					} else {
						getActionBar().setTitle(null);
					}
					// Selects the entry, opens MainActivity for it and clears both pending fields.
					forceNavigationItem(pendingSelectedMenuItemTitle);
				}
			}
		}
	}

	/**
	 * Also used by onPostResume to finish a Selfie choice after login, which is why it clears the
	 * auth-pending field too.
	 */
	protected void forceNavigationItem(final CharSequence title) {
		selectMenuItem(title);
		showContent(title);
		mPendingNavigationItemThatRequiresAuth = null;
		pendingSelectedMenuItemTitle = null;
	}

	protected void resetPendingNavigationFromAuth() {
		LogWrap.l();
		mPendingNavigationItemThatRequiresAuth = null;
	}

	/**
	 * True only between a menu tap and the handling of the following close.
	 */
	public boolean hasPendingTitle() {
		return pendingSelectedMenuItemTitle != null;
	}

	@Override
	public void onDrawerOpened(final View drawerView) {
		invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
		// While the menu drawer is open, the bar shows the app name in the custom font, with no
		// subtitle.
		if (drawerView.getId() == R.id.menu) {
			final SpannableString contentTitle = new SpannableString(
					getString(R.string.app_name));
			contentTitle.setSpan(new CustomFont(this), 0, contentTitle.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			getActionBar().setTitle(contentTitle);
			getActionBar().setDisplayShowTitleEnabled(true);
			getActionBar().setSubtitle(null);

			// Records the first drawer opening off the main thread; the returned flag is not used.
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(final Void... params) {
					return RevoltApplication.getInstance()
							.setNavigationDrawerOpenedFirstTime();
				}

				@Override
				protected void onPostExecute(final Boolean result) {
				}

			}.execute();
		}
		for (final DrawerVisibilityListener listener : mDrawerVisibilityListeners) {
			listener.onDrawerOpened(drawerView);
		}
		// Hides any soft keyboard still attached to the window while a drawer is open.
		final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(mDrawerLayout.getWindowToken(), 0);
	}

	@Override
	public void onDrawerSlide(final View drawerView,
			final float slideOffset) {
		// The starting alpha is captured once per open or close gesture; it stays -1 if
		// getCurrentActionBarAlpha returns -1, which skips the scaling below.
		if (mOriginalActionBarAlpha == -1) {
			mOriginalActionBarAlpha = getCurrentActionBarAlpha();
		}
		if (getActionbarBackgroundDrawable() != null && doesActionBarWantToBeTransparent() && mOriginalActionBarAlpha != -1) {
			// Alpha grows with the slide offset from 0 to 1; for example, a captured alpha of 200
			// at offset 0.5 gives 100, and at full open it gives 200.
			final int newAlpha = (int) (mOriginalActionBarAlpha * slideOffset);
			setCurrentActionBarAlpha(newAlpha);
		}
	}

	@Override
	public void onDrawerStateChanged(final int newState) {
		// Override for changing the state handling of the drawer
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case android.R.id.home:
			// When the left drawer is open, the home button only closes the drawers and does not
			// navigate up.
			if (isDrawerOpen()) {
				mDrawerLayout.closeDrawers();
			} else {
				// This ID represents the Home or Up button. Use NavUtils to
				// allow users to navigate up one level in the application
				// structure.
				final Intent upIntent = NavUtils.getParentActivityIntent(this);
				if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
					// This activity is NOT part of this app's task, so
					// create
					// a new task when navigating up, with a synthesized
					// back
					// stack.
					TaskStackBuilder.create(this)
					// Add all of this activity's parents to the back stack
							.addParentStack(upIntent.getComponent())
							// Navigate up to the closest parent
							.addNextIntent(
									upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
									.startActivities();
				} else {
					// This activity is part of this app's task, so simply
					// navigate up to the logical parent activity.
					NavUtils.navigateUpTo(this, upIntent);
				}
			}
			// The home item always counts as handled, whether it closed drawers or navigated.
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Sets the title from the drawer state once creation is complete, so a restored open
		// drawer shows the app name.
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			getActionBar().setTitle(R.string.app_name);
		} else {
			getActionBar().setTitle(null);
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Runs on every resume, including the return from login; a parked Selfie choice is
		// completed here.
		if (mPendingNavigationItemThatRequiresAuth != null) {
			forceNavigationItem(mPendingNavigationItemThatRequiresAuth);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// The value may be null, which onCreate restores as no pending tap.
		outState.putCharSequence(MENU_PENDING_SELECTED_ITEM,
				pendingSelectedMenuItemTitle);
	}

	public void openRightDrawer() {
		// The left drawer is closed first so the two drawers are not open together.
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		}

		mDrawerLayout.openDrawer(Gravity.RIGHT);
	}

	public void openLeftDrawer() {
		mDrawerLayout.openDrawer(Gravity.LEFT);
	}

	public void registerDrawerVisibilityListener(
			final DrawerVisibilityListener listener) {
		mDrawerVisibilityListeners.add(listener);
	}

	/**
	 * Enables every entry and then disables the ones whose content description equals the title; a
	 * disabled view gets no clicks, so the current entry cannot be tapped again.
	 */
	protected void selectMenuItem(final CharSequence menuItemTitle) {
		for (final View menuView : mMenuItems) {
			menuView.setEnabled(true);
		}

		for (final View menuView : mMenuItems) {
			if (TextUtils.equals(menuView.getContentDescription(),
					menuItemTitle)) {
				menuView.setEnabled(false);
			}
		}
	}

	/**
	 * Default target is MainActivity, opened with the chosen title; subclasses can override it to
	 * show content in place.
	 */
	protected void showContent(final CharSequence menuItemTitle) {
		startActivity(MainActivity.getIntent(this, menuItemTitle));
	}

	public void unregisterDrawerVisibilityListener(
			final DrawerVisibilityListener listener) {
		mDrawerVisibilityListeners.remove(listener);
	}

	protected void setEnvironmentAlpha(final float alpha) {
	}

	/**
	 * No-op by default; the drawer path calls it with null when the Watch Live fragment is already
	 * present.
	 */
	protected void onWatchLiveAuthorizationPassed(final Intent data) {}

	/**
	 * Receives open and close events for both drawers, after this class updates its own state on
	 * close.
	 */
	public static interface DrawerVisibilityListener {

		void onDrawerClosed(View drawerView);

		void onDrawerOpened(View drawerView);
	}
}
