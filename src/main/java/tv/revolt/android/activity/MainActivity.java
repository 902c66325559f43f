/*
 * Hosts the app's main screen: a full-screen content fragment chosen by drawer menu title, and a
 * draggable player panel that, once watch-live authorization succeeds, holds a live video fragment
 * above a news list. The selected title is kept in a field, saved with the instance state and
 * restored in onCreate, which falls back to the feed title when neither saved state nor the intent
 * supplies one. DraggableView callbacks drive the player: maximizing hides the feed menu items and
 * may go fullscreen, minimizing forces portrait, and closing in either direction removes both
 * player fragments. Orientation stays locked to portrait until the sensor listener unlocks it for
 * a maximized player, and onConfigurationChanged then swaps between fullscreen and normal layouts.
 * Tapping a news item overlays an article detail in the news pane, which back presses and the
 * exit-animation callback unwind.
 */
package tv.revolt.android.activity;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.github.pedrovgs.DragFrameLayout;
import com.github.pedrovgs.DraggableListener;
import com.github.pedrovgs.DraggableView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.fragment.ArticleDetailFragment;
import tv.revolt.android.fragment.FeedNewsListFragment;
import tv.revolt.android.fragment.FeedSocialListFragment;
import tv.revolt.android.fragment.OnTVFragment;
import tv.revolt.android.fragment.RMCWebViewFragment;
import tv.revolt.android.fragment.TheFeedListFragment;
import tv.revolt.android.fragment.UGCLandingFragment;
import tv.revolt.android.fragment.VideoGalleryFragment;
import tv.revolt.android.fragment.WatchLiveVideoFragment;
import tv.revolt.android.gcm.GCMHelper;
import tv.revolt.android.provider.RevoltContract;
import tv.revolt.android.util.LogWrap;

public class MainActivity extends DrawerActivity implements DraggableListener,
        FeedNewsListFragment.OnNewsItemSelectedListener, ArticleDetailFragment.DetailAnimationListener {
    /**
     * Key for both the intent extra and the saved instance state entry that hold the selected menu
     * item title.
     */
    private static final String SELECTED_FRAGMENT = "SELECTED_FRAGMENT";

    private static final String TAG_FRAG_NEWS_DETAIL = "frag_news_detail";
    private static final String TAG_NEWS_FRAG = "news_frag";
    protected static final String TAG = "MainActivity";
    protected static final String TAG_WATCH_NOW_FRAG = "watch_now_frag";
    /**
     * Title of the menu item whose fragment is shown; showContent looks it up as a key of
     * mFragmentMap.
     */
    private CharSequence mSelectedFragmentTitle = null;
    /**
     * Built on the first showContent call and reused, keyed by the getString results of the menu
     * title resources.
     */
    private Map<CharSequence, Class<? extends Fragment>> mFragmentMap;

    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * False while the player is maximized; onPrepareOptionsMenu reads it to hide every item except
     * settings.
     */
    private boolean mShouldShowFeedMenuItems = true;

    private DraggableView mDraggableView;
    private DragFrameLayout mFrameLayoutVideoWrap;
    private OrientationEventListener mOrientationSensorListener;
    /**
     * Captured in onCreate before any fullscreen switch, so switchToPortrait and onMaximized can
     * restore the player's normal size.
     */
    private RelativeLayout.LayoutParams paramsNotFullscreen;
    /**
     * Non-null only while a live stream is hosted; onWatchLiveAuthorizationPassed checks it to
     * choose between re-expanding and creating, and onCloseVideo clears it.
     */
    private WatchLiveVideoFragment mWatchLiveFrag;

    private FeedNewsListFragment mNewsListFrag;

    //called when this activity should open, even if selected menu item is different than current
    public static Intent getIntent(final Context context, final CharSequence selectedMenuItemTitle) {
        // With FLAG_ACTIVITY_CLEAR_TOP, activities above an existing MainActivity in the task are
        // removed; onCreate reads the title extra only when it starts without saved state.
        final Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(SELECTED_FRAGMENT, selectedMenuItemTitle);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this precedes
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The screen starts locked to portrait; only the orientation listener below unlocks it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        // Makes the action bar background fully transparent from the start.
        this.toggleTransparentActionBar(true);

        mDraggableView = (DraggableView) findViewById(R.id.draggable_view);
        mDraggableView.setDraggableListener(this);

        mOrientationSensorListener = new OrientationEventListener(MainActivity.this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The listener reports degrees from 0 to 359, so 0 means the device is held
                // upright; only then, with the player open and maximized, is rotation handed to
                // the sensor, which may then trigger onConfigurationChanged.
                if (orientation == 0 && mDraggableView.isMaximized() && !mDraggableView.isClosed()) {
                    MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        };

        mFrameLayoutVideoWrap = (DragFrameLayout) findViewById(R.id.fragment_placeholder_video);
        paramsNotFullscreen = (RelativeLayout.LayoutParams) mFrameLayoutVideoWrap.getLayoutParams();
        // A tap on the video area expands a minimized player; a tap on a maximized one does
        // nothing here.
        mFrameLayoutVideoWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDraggableView.isMinimized()) {
                    mDraggableView.maximize();
                }
            }
        });

        // Users who opted out of alerts are never registered for push messages.
        if (!RevoltApplication.getInstance().hasOptedOutOfAlerts()) {
            GCMHelper.checkAndRegister(this);
        }

        //do final setup
        mDrawerToggle = new ActionBarDrawerToggle(this,      /* host Activity */
                mDrawerLayout,   /* DrawerLayout object */
                R.drawable.revolttv_ic_navigation_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View drawerView) {
                // Only the drawer with id menu updates the toggle's indicator, but events from
                // every drawer are still forwarded to getDrawerListener().
                if (drawerView.getId() == R.id.menu) {
                    super.onDrawerClosed(drawerView);
                }

                // Closing a drawer while the player is maximized and a title is pending shrinks
                // the player.
                if (mDraggableView.isMaximized() && hasPendingTitle()) {
                    mDraggableView.minimize();
                }
                getDrawerListener().onDrawerClosed(drawerView);
            }

            public void onDrawerOpened(View drawerView) {
                if (drawerView.getId() == R.id.menu) {
                    super.onDrawerOpened(drawerView);
                }
                getDrawerListener().onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (drawerView.getId() == R.id.menu) {
                    super.onDrawerSlide(drawerView, slideOffset);
                }
                getDrawerListener().onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // State changes carry no drawer, so every change reaches both the toggle and the
                // forwarded listener.
                super.onDrawerStateChanged(newState);
                getDrawerListener().onDrawerStateChanged(newState);
            }

        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Saved state wins over the intent; no showContent call here because the fragment manager
        // restores the fragments that were showing.
        if (savedInstanceState != null) {
            mSelectedFragmentTitle = savedInstanceState.getCharSequence(SELECTED_FRAGMENT);
        } else {
            if (getIntent().hasExtra(SELECTED_FRAGMENT)) {
                mSelectedFragmentTitle = getIntent().getCharSequenceExtra(SELECTED_FRAGMENT);
                initDraggableView();
                showContent(mSelectedFragmentTitle);
            }
        }

        // Reached on a plain launch with no extra, or when the saved state held no title; the feed
        // is then shown.
        if(mSelectedFragmentTitle == null){
            mSelectedFragmentTitle = this.getString(R.string.title_the_feed);
            initDraggableView();
            showContent(mSelectedFragmentTitle);
        }

        // Until the user has opened the navigation drawer once, each start opens it.
        if (!RevoltApplication.getInstance().hasUserOpenedNavigationDrawer()) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
            setEnvironmentAlpha(0f);
        }

        selectMenuItem(mSelectedFragmentTitle);
    }

    private void initDraggableView() {
        // The player panel starts hidden and closed; onWatchLiveAuthorizationPassed makes it
        // visible.
        mDraggableView.setVisibility(View.GONE);
        mDraggableView.closeToRight();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Enabled only when a sensor can report orientation; onPause disables it again so no
        // events arrive in the background.
        if (mOrientationSensorListener.canDetectOrientation()) {
            mOrientationSensorListener.enable();
        }
        if (!RevoltApplication.getInstance().hasOptedOutOfAlerts()) {
            GCMHelper.checkPlayServices(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mOrientationSensorListener.disable();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated activity restore the same selection in onCreate.
        outState.putCharSequence(SELECTED_FRAGMENT, mSelectedFragmentTitle);
    }
    /**
     * Fragment transaction to show specific full screen fragment
     *
     * @param titleOfMenuItem Title of the standard fragments
     */
    @Override
    protected void showContent(CharSequence titleOfMenuItem) {
        Fragment newContent = null;

        if (mFragmentMap == null) {
            mFragmentMap = new HashMap<CharSequence, Class<? extends Fragment>>();
            mFragmentMap.put(getString(R.string.title_the_feed), TheFeedListFragment.class);
            mFragmentMap.put(getString(R.string.title_videos), VideoGalleryFragment.class);
            mFragmentMap.put(getString(R.string.title_news), FeedNewsListFragment.class);
            mFragmentMap.put(getString(R.string.title_social), FeedSocialListFragment.class);
            mFragmentMap.put(getString(R.string.title_schedule), OnTVFragment.class);
            mFragmentMap.put(getString(R.string.title_selfie), UGCLandingFragment.class);
            mFragmentMap.put(getString(R.string.title_rmc), RMCWebViewFragment.class);
        }

        try {
            // Each mapped class is created by reflection through its no-argument constructor; on
            // failure the error is logged and the current content stays.
            newContent = mFragmentMap.get(titleOfMenuItem).newInstance();
        } catch (InstantiationException e) {
            Log.e(MainActivity.class.getSimpleName(), "Error instantiating " + titleOfMenuItem, e);
            return;
        } catch (IllegalAccessException e) {
            Log.e(MainActivity.class.getSimpleName(), "Error instantiating " + titleOfMenuItem, e);
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        //clear out backstack if it exists
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // That also removed any article detail opened from the player's news list.
        mAnimatedNewsFragment = null;

        //do transaction
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Replaces whatever main content was shown; the back stack was already cleared, so back
        // will not return to the old fragment.
        ft.replace(R.id.fragment_placeholder, newContent);
        ft.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Example: with either drawer open every item but settings is hidden; with no drawer open
        // and the player minimized all are shown.
        final boolean isAnyDrawerOpen = isDrawerOpen() || isRightDrawerOpen();

        for (int i = 0; i < menu.size(); i++) {
            boolean visible = !isAnyDrawerOpen && mShouldShowFeedMenuItems;
            // The settings item keeps the visibility the menu gave it.
            if (menu.getItem(i).getItemId() == R.id.action_settings) {/*ignored*/ } else {
                if (isAnyDrawerOpen) {
                    visible = false;
                }
                menu.getItem(i).setVisible(visible);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        // The toggle consumes home taps while its drawer indicator is enabled.
        if (!mDrawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // In landscape the indicator is off, so home on a maximized player leaves
                    // fullscreen by forcing portrait, which leads to switchToPortrait.
                    if (!mDrawerToggle.isDrawerIndicatorEnabled() && mDraggableView.isMaximized()) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        handled = super.onOptionsItemSelected(item);
                    }
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);

        // Any other orientation value leaves the layout unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            switchToLandscape();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            switchToPortrait();
        }
    }

    /**
     * Turns a maximized player fullscreen: the bar is hidden, the drawer indicator disabled and
     * the video area stretched to fill its parent.
     */
    protected void switchToLandscape() {
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        getActionBar().hide();
        // With dragging off, the fullscreen video cannot be minimized or closed by a swipe.
        mDraggableView.setDragEnabled(false);
        /*fullscreen video root layout*/
        if (isDrawerOpen()) {
            closeLeftDrawer();
        }
        // New params are built each time; switchToPortrait restores the ones saved in onCreate.
        RelativeLayout.LayoutParams paramsFullscreen = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mFrameLayoutVideoWrap.setLayoutParams(paramsFullscreen);
        mFrameLayoutVideoWrap.requestLayout();


    }

    /**
     * Undoes switchToLandscape, restoring the bar, dragging, the indicator and the saved video
     * size.
     */
    protected void switchToPortrait() {
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        getActionBar().show();
        mDraggableView.setDragEnabled(true);
        mFrameLayoutVideoWrap.setLayoutParams(paramsNotFullscreen);
        mFrameLayoutVideoWrap.getParent().requestLayout();
    }

	/*
     * ================
	 * BaseActivity-required stuff
	 * ================
	 */

    @Override
    public CharSequence getContentTitle() {
        //menu items have same names as fragment titles
        return getSelectedMenuItem();
    }

    @Override
    protected int getContentView() {
        // This layout must supply every view id this class looks up or uses as a fragment
        // container.
        return R.layout.activity_main;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_revolt, menu);
        return true;
    }

    @Override
    protected void selectMenuItem(final CharSequence menuItemTitle) {
        // Updates the field that onSaveInstanceState stores.
        super.selectMenuItem(menuItemTitle);
        //keep track of current selected item
        mSelectedFragmentTitle = menuItemTitle;

    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: close the drawer, leave landscape fullscreen, run the article
        // detail exit animation, leave the activity when the player is closed, minimize a
        // maximized player, else close a minimized player to the left.
        if (isDrawerOpen()) {
            closeLeftDrawer();
        } else if (mDraggableView.isMaximized() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (mAnimatedNewsFragment != null) {
            mAnimatedNewsFragment.startExitAnimation();
        } else if (mDraggableView.isClosed()) {
            super.onBackPressed();
        } else if (mDraggableView.isMaximized()) {
            mDraggableView.minimize();
        } else {
            mDraggableView.closeToLeft();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogWrap.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK watch-live result starts the player; a failed selfie login resets
        // pending navigation, and other codes go to the superclass.
        if (requestCode == REQUEST_WATCH_LIVE) {
            if (resultCode == RESULT_OK) {
                onWatchLiveAuthorizationPassed(data);
            }
        } else if (requestCode == REQUEST_SELFIE_LOGIN) {
            if (resultCode == RESULT_OK) {
                LogWrap.l("send them to selfie town...");
            } else {
                resetPendingNavigationFromAuth();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

        //also propagate to fragments
        FragmentManager fm = getSupportFragmentManager();
        // Every non-null fragment also gets the result, including codes handled above.
        List<Fragment> frags = fm.getFragments();
        for (Fragment f : frags) {
            if (f != null)
                f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    /*Hosts the WatchLive Video Fragment inside this Activity, next to the news list.
    */ protected void onWatchLiveAuthorizationPassed(Intent data) {
        // A second authorization while a stream is hosted only re-expands the player instead of
        // starting another stream.
        if (mWatchLiveFrag != null) {
            mDraggableView.maximize();
        } else {
            mNewsListFrag = FeedNewsListFragment.getInstance(true);
            // The news list reports taps to this activity through onNewsItemSelected.
            mNewsListFrag.setListener(this);

            mDraggableView.setVisibility(View.VISIBLE);
            mDraggableView.maximize();

            mWatchLiveFrag = WatchLiveVideoFragment.getInstance(data.getStringExtra("stream_url"));

            // commitAllowingStateLoss lets this run after state was saved, as may be the case
            // during onActivityResult; such a commit is then not kept in the saved state.
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.fragment_placeholder_news, mNewsListFrag, TAG_NEWS_FRAG).
                    replace(R.id.fragment_placeholder_video, mWatchLiveFrag, TAG_WATCH_NOW_FRAG).
                    commitAllowingStateLoss();
        }
    }

    /**
     * Stops playback before removing both player fragments; clearing mWatchLiveFrag makes the next
     * authorization build new ones.
     */
    private void onCloseVideo() {
        if (mWatchLiveFrag != null) {
            mWatchLiveFrag.stopVideo();
            getSupportFragmentManager().beginTransaction().remove(mWatchLiveFrag).remove(mNewsListFrag).commitAllowingStateLoss();
            mWatchLiveFrag = null;
        }
    }

    @Override
    public void onClosedToLeft() {
        onCloseVideo();
    }

    @Override
    public void onClosedToRight() {
        onCloseVideo();
    }

    @Override
    public void onMaximized() {
        // Example: maximizing in landscape goes fullscreen; in portrait the saved normal size is
        // reapplied.
        mShouldShowFeedMenuItems = false;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            switchToLandscape();
        } else {
            mFrameLayoutVideoWrap.setLayoutParams(paramsNotFullscreen);
            mFrameLayoutVideoWrap.getParent().requestLayout();
        }
        // Re-runs onPrepareOptionsMenu so the new flag value takes effect.
        invalidateOptionsMenu();
        if (mWatchLiveFrag != null) {
            mWatchLiveFrag.onMaximized();
        }
    }

    @Override
    public void onMinimized() {
        mShouldShowFeedMenuItems = true;
        // Relocks to portrait so a minimized player never rotates the screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        invalidateOptionsMenu();
        if (mWatchLiveFrag != null) {
            mWatchLiveFrag.onMinimized();
        }
    }

    /**
     * Non-null while an article detail overlays the news pane; back presses route to its exit
     * animation.
     */
    private ArticleDetailFragment mAnimatedNewsFragment;

    @Override
    public void onNewsItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Show animated article detail
        final int[] screenLocation = new int[2];
        ImageView feedImageView = (ImageView) view.findViewById(R.id.imageViewFeedImage);
        // The tapped image's screen position, width and height are passed to the detail fragment.
        feedImageView.getLocationOnScreen(screenLocation);
        mAnimatedNewsFragment = ArticleDetailFragment.getInstance(
                screenLocation,
                feedImageView.getWidth(),
                feedImageView.getHeight(),
                ContentUris.withAppendedId(RevoltContract.Feed.getContentUriBase("News"), id),
                false);
        // Added over the news list and put on the back stack so onDetailExitAnimationComplete can
        // pop it.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_placeholder_news, mAnimatedNewsFragment, TAG_FRAG_NEWS_DETAIL)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void onDetailExitAnimationComplete() {
        // Clearing the field stops later back presses from routing to the exit animation.
        getSupportFragmentManager().popBackStack();
        mAnimatedNewsFragment = null;
    }

    @Override
    public void onDraggableViewScaleChanged(float scaleX, float scaleY) {
        // The video area resizes with the drag scale only while a stream is hosted.
        if (mWatchLiveFrag != null) {
            mFrameLayoutVideoWrap.onChangeSize(scaleX, scaleY);
        }
    }
}
