/*
 * Shows a paginating feed list whose rows come from a cursor loader and whose data comes from a
 * sync service started with an intent that subclasses build. On each resume the fragment registers
 * a local broadcast receiver for sync states and starts the service with the current offset. Each
 * onLoadFinished stores the row count as the next offset, swaps the cursor into the adapter and
 * restores any saved scroll position. Scrolling near the end, the refresh menu item,
 * pull-to-refresh and the empty view's button all start the service again; when the receiver sees
 * a sync end, it hides the footer spinner and finishes the pull-to-refresh header. The nested
 * header transformer animates that header and reads the last sync time back from the fragment.
 */
package tv.revolt.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import tv.revolt.android.R;
import tv.revolt.android.activity.OverlayActionbarBaseActivity;
import tv.revolt.android.activity.PagingArticleDetailActivity;
import tv.revolt.android.activity.VideoDetailActivity;
import tv.revolt.android.adapter.FirstViewReadyCursorAdapter;
import tv.revolt.android.model.Schedule;
import tv.revolt.android.util.LogWrap;
import tv.revolt.android.util.SimpleAnimationListener;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.HeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Our base list fragment encapsulating the logic needed for all the feeds, extend and return
 * to {@link #onCreateLoader(int, Bundle)} the loader you need for the list. This list will paginate.
 *
 */
public abstract class AbsFeedListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, FirstViewReadyCursorAdapter.ReadyForFadingActionbarListener, AdapterView.OnItemClickListener, OnRefreshListener {

	/**
	 * Argument key read in onCreate; when false, onCreateView skips the pull-to-refresh setup, and
	 * when absent it defaults to true.
	 */
	protected static final String ARG_PTR_ENABLED = "ptr_enabled";
    private static final String TAG = "AbsFeedListFragment";
    /**
     * Bundle keys for the first visible row index and its pixel offset, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_INDEX = "index";
    private static final String STATE_TOP = "top";

    /**
     * -1 means no saved position. onLoadFinished applies a value above -1 once, then resets it.
     */
    private int mSavedListViewIndex = -1;
    /**
     * Pixel offset of the first visible child's top edge, passed with mSavedListViewIndex to
     * setSelectionFromTop so the row lands at the same height it had before.
     */
    private int mSavedListViewTopPosition;

    protected ListView mListView;
    protected ProgressBar mProgressFooter;
    /**
     * The latest values reported by onScroll, kept so onScrollStateChanged can decide whether to
     * request the next page.
     */
    protected int mCurrentFirstVisibleItem;
    protected int mCurrentVisibleItemCount;
    protected int mTotalItemCount;
    /**
     * Set on the first empty load so the forced sync is requested at most once per fragment
     * instance; later empty results show the empty view instead.
     */
    protected boolean mAttempedForceSync;
    protected ProgressBar mProgressBar;
    protected ViewStub mViewStubEmpty;

    /**
     * the pagination offset
     */
    private int mOffset;
    /**
     * Guards paging: set when a page request starts, cleared by onLoadFinished or by the end of a
     * sync, so repeated scroll events before then start no new request.
     */
    private boolean mLoaderWaitingForResults;

    /**
     * Showing the sync progress
     */
    private boolean mServiceLoading;
    /**
     * Reacts to the sync service's "service_state" extra: a start shows the activity's
     * indeterminate progress, and any of the three end states clear both loading flags, hide the
     * footer spinner and, after a pull-to-refresh, complete the header. A missing extras bundle or
     * an unknown state is ignored.
     */
    private BroadcastReceiver mRevoltSyncServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String state = extras.getString("service_state");
				if ("sync_feed_start".equalsIgnoreCase(state)) {
					if (getActivity() != null) {
						mServiceLoading = true;
						getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);	
					}
				} else if ("sync_feed_stop".equalsIgnoreCase(state) || "sync_no_network".equalsIgnoreCase(state) || "sync_parse_error".equalsIgnoreCase(state)) {
					if (getActivity() != null) {
                        LogWrap.d(TAG, "sync finished");
						mServiceLoading = false;
						mLoaderWaitingForResults = false;
						getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);	
                        mProgressFooter.setVisibility(View.GONE);
                        if (mPullToRefreshStarted) {
                            mPullToRefreshStarted = false;
                            // Completion is posted 3000 ms after the sync ends, so the
                            // pull-to-refresh header and its spinning logo stay on screen for that
                            // time.
                            mPullToRefreshLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LogWrap.d(TAG, "setRefreshComplete");
                                    mPullToRefreshLayout.setRefreshComplete();
                                }
                            }, 3000);
                        }
						
						// Only the no-network end state gets a toast; stop and parse error end
						// silently.
						if ("sync_no_network".equalsIgnoreCase(state)) {
							Toast.makeText(getActivity(), R.string.no_internet_connection_available, Toast.LENGTH_SHORT).show();
						}						
					}
				}
			}			
		}
	};
    /**
     * Should we attempt to scroll to the first item on the list after the next load
     */
    private boolean mShouldScrollToTop;
    /**
     * Holds the per-feed last sync times that getLastSyncTime reads with the subclass's key.
     */
    private SharedPreferences mSharedPrefs;
    private View mViewGroupInflatedEmpty;
    private PullToRefreshLayout mPullToRefreshLayout;
    /**
     * Set only by onRefreshStarted, so the receiver completes the header only for refreshes that
     * began with a pull.
     */
    private boolean mPullToRefreshStarted;
	private boolean mPTREnabled = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogWrap.d(TAG, "onCreate");
        
        if (getArguments() != null) {
            // Both the missing-key default here and the field's initial value are true, so
            // pull-to-refresh is on unless a caller passes false.
            mPTREnabled = getArguments().getBoolean(ARG_PTR_ENABLED, true);	
        }

        if (savedInstanceState != null) {
            // ListView.INVALID_POSITION is -1, the same value the field uses for "no saved
            // position", so a missing key leaves nothing to restore.
            mSavedListViewIndex = savedInstanceState.getInt(STATE_INDEX, ListView.INVALID_POSITION);
            mSavedListViewTopPosition = savedInstanceState.getInt(STATE_TOP, 0);
        }

        setHasOptionsMenu(true);
    }

    /**
     * Get access to the shared prefs
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // After super.onAttach, getActivity returns the activity being attached, so the
        // preferences come from that context.
        mSharedPrefs = getActivity().getSharedPreferences("revolt_sync_prefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LogWrap.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.frag_feed, container, false);

        mPullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.pullToRefreshLayout);

        mListView = (ListView) v.findViewById(R.id.listView);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        mViewStubEmpty = (ViewStub) v.findViewById(android.R.id.empty);

        // The spinner stays visible and the list hidden until onLoadFinished; the list only
        // appears once the adapter has rows.
        mProgressBar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);

        mListView.setDivider(null);

        // The footer spinner is added before any adapter is set, and it counts in the
        // totalItemCount that onScroll reports, so the paging threshold includes it.
        mProgressFooter = new ProgressBar(getActivity());
        ((ListView)getListView()).addFooterView(mProgressFooter);

        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);

        // Pull-to-refresh is wired with the custom header transformer and this fragment as
        // listener; with it disabled, onRefreshStarted and the transformer are never used.
        if (mPTREnabled) {
            // Now setup the PullToRefreshLayout
            ActionBarPullToRefresh.from(getActivity())
                    .options(
                            Options.create()
                                    .headerLayout(R.layout.view_revolt_ptr_header)
                                            // custom transformer animating the refreshing header
                                    .headerTransformer(new CustomisedHeaderTransformer(this))
                                    .refreshOnUp(true)
                                    .build())
                    // Mark All Children as pullable
                    .allChildrenArePullable()
                    // Set the OnRefreshListener
                    .listener(this)
                            // Finally commit the setup to our PullToRefreshLayout
                    .setup(mPullToRefreshLayout);
        }

        // Loader id 0 with no arguments; the loader comes from the subclass's onCreateLoader and
        // its results arrive in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_frag_feedlist, menu);
    }

    /**
     * React when actionbar items are pressed.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            case R.id.itemRefresh:
                // The refresh item forces a sync without a pagination offset and asks for the list
                // to return to the top after the next load that has rows.
                Intent serviceIntent = buildFeedIntent();
                serviceIntent.putExtra("force_sync", true);
                getActivity().startService(serviceIntent);

                // when force refreshing, scroll the list back to the top
                mShouldScrollToTop = true;

                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }

    /**
     * Implemented in the extending classes, this should be the CursorAdapter for the
     * fragment's list
     */
    public abstract CursorAdapter getAdapter();

    public AbsListView getListView() {
        return mListView;
    }

    /**
     * Should be implemented in the subclasses, returning the intent
     * that starts the sync service for the feed.
     */
    public abstract Intent buildFeedIntent();

    /**
     * Every Feed extending the base will need to supply the unique syncKeyForFeed that
     * is used to look up the last sync time of the feed.
     */
    public abstract String getSyncKeyForFeed();

    /**
     * Build the content uri in the subclasses using the id.
     */
    public abstract Uri buildLoaderURI(long id);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the first visible position and the top of its view; with no child views the top
        // falls back to 0.
        int index = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        outState.putInt(STATE_INDEX, index);
        outState.putInt(STATE_TOP, top);
        LogWrap.d(TAG, "onSaveInstanceState index " + index + " top " + top);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only an OverlayActionbarBaseActivity host gets the transparent action bar; any other
        // host raises ClassCastException, which is swallowed.
        try {
            ((OverlayActionbarBaseActivity) getActivity()).toggleTransparentActionBar(true);
        } catch (ClassCastException e){
            // we ignore if it's not the right type
        }

        // Registered here and unregistered in onPause, so sync broadcasts reach the fragment only
        // while it is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRevoltSyncServiceReceiver, new IntentFilter("tv.revolt.android.revoltsyncservice"));
        // Every resume starts the service again, passing the current offset once a load has
        // produced rows.
        loadTheFeed();
    }

    @Override
    public void onPause() {
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRevoltSyncServiceReceiver);
      super.onPause();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The cursor is used without a null check, so the loader must deliver a non-null cursor.
        LogWrap.d(TAG, "onLoadFinished " + cursor.getCount() +" results.");

        mProgressFooter.setVisibility(View.GONE);
        mLoaderWaitingForResults = false;

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }

        // put current upper bound offset, for pagination
        mOffset = cursor.getCount();

        // Get empty data from the network if we need it (only try it once)
        if (cursor.getCount() == 0) {
            // attempt fetching this feed once to populate our database
            if (!mAttempedForceSync) {
                mAttempedForceSync = true;
                onShouldAttemptForceLoad();
            } else {
                if (!mServiceLoading) {
                    onShowEmptyView();
                }
            }
        } else {
            // make sure any empty text views that might have appeared are gone
            hideEmptyView();
        }

        // we can now initialize the adapter
        if (mListView.getAdapter() == null) {

            // we can only register for this list the abstractadapter if extending custom classes, just depends on their implementation
            if (getAdapter() instanceof FirstViewReadyCursorAdapter) {
                ((FirstViewReadyCursorAdapter)getAdapter()).setListener(this);
            }

            mListView.setAdapter(getAdapter());
        }

        getAdapter().swapCursor(cursor);

        // The list is made visible only with rows, so an empty result keeps it hidden behind the
        // empty view.
        if (getAdapter().getCount() > 0) {
            mListView.setVisibility(View.VISIBLE);
        }

        // A saved position is applied once, on the first load after recreation, and then reset to
        // -1 so later loads keep the user's scroll.
        if (mSavedListViewIndex > -1) {
            mListView.setSelectionFromTop(mSavedListViewIndex, mSavedListViewTopPosition);
            mSavedListViewIndex = -1;
        }

        // if we should scroll to the top - do that here
        if (mShouldScrollToTop && cursor.getCount() > 0) {
            mListView.setSelection(0);
            mShouldScrollToTop = false;
        }
    }

    /**
     * Override to change behaviour
     */
    protected void onShouldAttemptForceLoad() {
        // Forces a full sync with no offset; called from onLoadFinished at most once per instance.
        LogWrap.d(TAG, "Attempting one time forced load..");
        Intent serviceIntent = buildFeedIntent();
        serviceIntent.putExtra("force_sync", true);
        getActivity().startService(serviceIntent);
    }

    /**
     * Override to change behaviour
     */
    protected void onShowEmptyView() {
        LogWrap.l();

        // A ViewStub can be inflated only once, so the inflated view is cached and later calls
        // just make it visible again.
        if (mViewGroupInflatedEmpty == null) {
            // inflate the empty view from the view stub
            mViewGroupInflatedEmpty = mViewStubEmpty.inflate();
            View buttonRefresh = mViewGroupInflatedEmpty.findViewById(R.id.buttonEmptyRefresh);

            // The refresh button is optional in the empty layout; when present it forces a sync
            // without an offset.
            if (buttonRefresh != null) {
                buttonRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent serviceIntent = buildFeedIntent();
                        serviceIntent.putExtra("force_sync", true);
                        getActivity().startService(serviceIntent);
                    }
                });
            }
        }

        mViewGroupInflatedEmpty.setVisibility(View.VISIBLE);
    }

    protected void hideEmptyView() {
        // Does nothing until the empty view has been inflated.
        if (mViewGroupInflatedEmpty != null) {
            mViewGroupInflatedEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Intentionally empty: the adapter keeps its current cursor when the loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // update internal data
        mCurrentFirstVisibleItem = firstVisibleItem;
        mCurrentVisibleItemCount = visibleItemCount;
        mTotalItemCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Paging starts once the last visible row is within 5 rows of the end. Example: total 20,
        // visible 8, first 7 gives 12 <= 12, so the next page loads. mLoaderWaitingForResults
        // blocks further requests until onLoadFinished or the end of the sync clears it.
        int threshold = 5;
        // mCurrentVisibleItemCount is 0 until the first onScroll with rows on screen, so no page
        // is requested before the list has content.
        if (mCurrentVisibleItemCount > 0 && (mTotalItemCount-mCurrentVisibleItemCount <= (mCurrentFirstVisibleItem+threshold) && !mLoaderWaitingForResults)) {
            mLoaderWaitingForResults = true;
            mProgressFooter.setVisibility(View.VISIBLE);
            loadTheFeed();
        }
    }

    /**
     * Starts the service which will load the correct feed's auto-update. Default implementation
     * uses the base buildFeedIntent() intent builder, but one could override loadTheFeed() in the
     * subclasses.
     */
    protected void loadTheFeed() {
        LogWrap.l();

        // An offset of 0 sends no "offset" extra, which requests the first page; a null intent is
        // only logged.
        Intent serviceIntent = buildFeedIntent();
        if (serviceIntent != null) {

            // add pagination offset
            if (mOffset > 0) {
                serviceIntent.putExtra("offset", mOffset);
            }

            getActivity().startService(serviceIntent);
        } else {
            LogWrap.w("null intent received from buildFeedIntent().");
        }
    }
    
    protected void resetPaginationOffset() {
        // After this, the next loadTheFeed sends no offset until onLoadFinished sets one again.
        mOffset = 0;
    }

    /**
     * Override to change ptr behaviour if any
     */
    @Override
    public void onHeaderViewReady(View header) {

    }

    @Override
    public void onRefreshStarted(View view) {
        // Marks the refresh as pull-initiated so the sync-end broadcast completes the header; the
        // forced sync carries no offset.
        mPullToRefreshStarted = true;
        Intent serviceIntent = buildFeedIntent();
        serviceIntent.putExtra("force_sync", true);
        getActivity().startService(serviceIntent);
    }

    protected String getLastSyncTime() {
        // A feed never synced falls back to the current time, so the header shows the present hour
        // rather than nothing.
        long lastSyncTime = mSharedPrefs.getLong(getSyncKeyForFeed(), System.currentTimeMillis());
        return Schedule.getAirdateFormattedAsHour(lastSyncTime);
    }

    public void setShouldScrollToTopAfterNextReload(boolean shouldScrollToTop) {
        // Applied by onLoadFinished after the next load that has rows, which then clears it.
        mShouldScrollToTop = shouldScrollToTop;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Cursor c = getAdapter().getCursor();
        // The footer spinner's position equals the cursor's row count, so moveToPosition fails
        // there and footer taps are ignored.
        if (c.moveToPosition(position)) {
            String contentType = c.getString(c.getColumnIndex("content_type"));
            String feedId = c.getString(c.getColumnIndex("feed_id"));
            String mediaVideo = c.getString(c.getColumnIndex("media_video"));
            LogWrap.l("contentType: " + contentType + " feedId: " + feedId + " contentId: " + id + " mediaVideo: " + mediaVideo);
            // The id passed in is the adapter's row id, which becomes the content uri for the
            // detail screen.
            onFeedItemClick(view, buildLoaderURI(id), contentType, mediaVideo);
        }
    }

    /**
     * Opens the detail screen matching the content type, override to change behaviour
     */
    protected void onFeedItemClick(View view, Uri contentUri, String contentType, String mediaVideo) {
        
        // Video and show items open the video detail screen, news items open the article pager,
        // and any other content type is ignored.
        if ( "video".equalsIgnoreCase(contentType)
                || "shows".equalsIgnoreCase(contentType)) {
            Intent intent = VideoDetailActivity.getIntent(getActivity(), contentUri);
            startActivity(intent);
        } else if ("news".equalsIgnoreCase(contentType)) {

            // Filled with the x and y screen coordinates of the row's image, which the article
            // screen receives with the image's width and height.
            int[] screenLocation = new int[2];

            ImageView feedImageView = (ImageView) view.findViewById(R.id.imageViewFeedImage);

            Intent launchIntent;
            if (feedImageView != null) {
                feedImageView.getLocationOnScreen(screenLocation);

                // pass the image position and size along with the content uri
                launchIntent = PagingArticleDetailActivity.getIntent(
                        getActivity(),
                        screenLocation,
                        feedImageView.getWidth(),
                        feedImageView.getHeight(),
                        contentUri
                );
            } else {

                // Rows without the feed image view open the article with only the content uri.
                launchIntent = PagingArticleDetailActivity.getIntent(
                        getActivity(),
                        contentUri
                );
            }

            // now launch our intent
            startActivity(launchIntent);

            // override transitions to skip the standard window animations
            getActivity().overridePendingTransition(0, 0);
        }

    }

    /**
     * Drives the pull-to-refresh header: slides it in proportionally while pulling, grows its
     * background near the end of the pull, spins the logo in quarter turns while refreshing and
     * slides the header away again when hidden.
     */
    static class CustomisedHeaderTransformer extends HeaderTransformer {

        private ImageView mImageViewLogo;
        private AnimatorSet mAnimationSetRotate;
        private float mInitialRotation = 0.0f;
        private TextView mTextViewLastUpdated;
        private Activity mContext;
        private View mHeaderView;
        private View mViewPullToRefreshBackground;

        private AbsFeedListFragment mListener;

        /**
         * The fragment is kept so showHeaderView can read the feed's last sync time.
         */
        public CustomisedHeaderTransformer(AbsFeedListFragment listener) {
            mListener = listener;
        }

        @Override
        public void onViewCreated(Activity activity, View headerView) {
            mContext = activity;
            mHeaderView = headerView;

            mViewPullToRefreshBackground = headerView.findViewById(R.id.viewPullToRefreshBackground);
            mTextViewLastUpdated = (TextView) headerView.findViewById(R.id.textViewLastUpdated);

            mImageViewLogo = (ImageView) headerView.findViewById(R.id.imageViewLogo);
        }

        @Override
        public void onReset() {
        }

        @Override
        public void onPulled(float percentagePulled) {
            // Header height h and pull fraction p give translation -h + h*p: with h = 200, p = 0.5
            // gives -100 and p = 1 gives 0, fully shown.
            mHeaderView.setTranslationY((-1*mHeaderView.getHeight()) + (mHeaderView.getHeight()*percentagePulled));

            // Pulls of 90 % or more are treated as complete, so the background reaches full size
            // before the pull ends.
            if (percentagePulled >= 0.90) {
                percentagePulled = 1.0f;
            }

            // Background scale grows from 0 at 70 % pull: p = 0.85 gives (0.85 - 0.7) / 0.3 = 0.5,
            // and p = 0.95 is clamped to 1.0, giving 1.0.
            if (percentagePulled >= 0.7){
                float backgroundPercentage = (percentagePulled-0.7f)/0.3f;

                mViewPullToRefreshBackground.setScaleX(backgroundPercentage);
                mViewPullToRefreshBackground.setScaleY(backgroundPercentage);
            } else {
                mViewPullToRefreshBackground.setScaleX(0.0f);
                mViewPullToRefreshBackground.setScaleY(0.0f);
            }
        }

        @Override
        public void onRefreshStarted() {

            // Whatever scale the pull left, the background animates to full size once refreshing
            // starts.
            mViewPullToRefreshBackground.animate().scaleX(1.0f).scaleY(1.0f);

            // The logo's starting rotation is captured on the first refresh and restored by
            // hideHeaderView; a starting rotation of exactly 0 is simply re-read each time.
            if (mInitialRotation == 0.0f) {
                mInitialRotation = mImageViewLogo.getRotation();
            }
            ObjectAnimator anim90;
            ObjectAnimator anim180;
            ObjectAnimator anim270;
            ObjectAnimator anim360;

            // Four animators turn the logo to 90, 180, 270 and 360 degrees, each after a 500 ms
            // pause; played in sequence they give quarter turns with rests between them.
            anim90 = ObjectAnimator.ofFloat(mImageViewLogo, "rotation", 90);
            anim90.setStartDelay(500);
            anim180 = ObjectAnimator.ofFloat(mImageViewLogo, "rotation", 180);
            anim180.setStartDelay(500);
            anim270 = ObjectAnimator.ofFloat(mImageViewLogo, "rotation", 270);
            anim270.setStartDelay(500);
            anim360 = ObjectAnimator.ofFloat(mImageViewLogo, "rotation", 360);
            anim360.setStartDelay(500);

            // Listeners are removed before cancelling, because cancel also reports the end, and
            // the end listener would otherwise restart the old set.
            if (mAnimationSetRotate != null) {
                mAnimationSetRotate.removeAllListeners();
                mAnimationSetRotate.cancel();
            }

            mAnimationSetRotate =  new AnimatorSet();
            mAnimationSetRotate.playSequentially(anim90, anim180, anim270, anim360);
            mAnimationSetRotate.addListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // restart to keep the logo spinning until the header is hidden
                    animator.start();
                }

                @Override
                public void onAnimationStart(Animator animation) {

                }
            });
            mAnimationSetRotate.start();
        }

        @Override
        public void onReleaseToRefresh() {
        }

        @Override
        public void onRefreshMinimized() {
        }

        @Override
        public boolean showHeaderView() {
            // Returns whether visibility changed; on a change the background is reset to zero
            // scale and the last-updated text is refreshed before the header appears.
            final boolean changeVis = mHeaderView.getVisibility() != View.VISIBLE;

            if (changeVis) {
                mViewPullToRefreshBackground.setScaleX(0.0f);
                mViewPullToRefreshBackground.setScaleY(0.0f);
                mTextViewLastUpdated.setText(mContext.getString(R.string.ptr_last_updated, mListener.getLastSyncTime()));
                mHeaderView.setVisibility(View.VISIBLE);
            }
            return changeVis;
        }

        @Override
        public boolean hideHeaderView() {
            // Stops the spin the same way as onRefreshStarted and puts the logo back at its
            // captured rotation, even when the header is already hidden.
            if (mAnimationSetRotate != null) {
                mAnimationSetRotate.removeAllListeners();
                mAnimationSetRotate.cancel();
            }
            mImageViewLogo.setRotation(mInitialRotation);

            final boolean changeVis = mHeaderView.getVisibility() == View.VISIBLE;

            if (changeVis) {
                // The header is slid up by its own height rather than made invisible, so its
                // visibility stays VISIBLE after this call.
                mHeaderView.animate().translationY((-1*mHeaderView.getHeight()));
            }

            return changeVis;
        }
    }

}
