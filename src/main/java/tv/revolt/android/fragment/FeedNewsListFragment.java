/*
 * Shows the News feed by filling the hooks of AbsFeedListFragment: a cursor loader on the News
 * content URI, a lazily built FeedAdapter, a sync-service intent and a sync key. Creation
 * arguments set whether the adapter shows thumbnails for news only and whether the options menu is
 * left out inside a video player. A tap goes to a registered OnNewsItemSelectedListener when one
 * is set. Otherwise it opens PagingArticleDetailActivity, passing the tapped row's image position
 * and size so the detail screen can start from where the image sat.
 */
package tv.revolt.android.fragment;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import net.npike.android.cursorloader.CursorLoaderBuilder;

import tv.revolt.android.R;
import tv.revolt.android.activity.PagingArticleDetailActivity;
import tv.revolt.android.adapter.FeedAdapter;
import tv.revolt.android.provider.RevoltContract;
import tv.revolt.android.service.RevoltSyncService;
import tv.revolt.android.util.LogWrap;

public class FeedNewsListFragment extends AbsFeedListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    private static final String TAG = "FeedNewsListFragment";

    private static final String ARG_THUMBNAILS_ONLY = "thumbnails_only";
    private static final String ARG_IS_IN_VIDEO_PLAYER = "is_in_video_player";

    private boolean mThumbnailsOnly;
    private boolean mIsInVideoPlayer;

    private FeedAdapter mAdapter;
    private OnNewsItemSelectedListener mItemListener;

    /**
     * Same as getInstance(false), for use outside the video player.
     */
    public static FeedNewsListFragment getInstance() {
        return getInstance(false);
    }

    /**
     * Every instance gets ARG_PTR_ENABLED false and ARG_THUMBNAILS_ONLY true; only the
     * video-player flag varies between callers.
     */
    public static FeedNewsListFragment getInstance(boolean isInVideoPlayer) {
        FeedNewsListFragment frag = new FeedNewsListFragment();
        final Bundle args = new Bundle();
        args.putBoolean(ARG_PTR_ENABLED, false);
        args.putBoolean(ARG_THUMBNAILS_ONLY, true);
        args.putBoolean(ARG_IS_IN_VIDEO_PLAYER, isInVideoPlayer);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built without arguments keeps both flags false, so its adapter shows all
        // thumbnails and its menu is contributed as usual.
        if (getArguments() != null) {
            mThumbnailsOnly = getArguments().getBoolean(ARG_THUMBNAILS_ONLY);
            mIsInVideoPlayer = getArguments().getBoolean(ARG_IS_IN_VIDEO_PLAYER, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inside the video player the superclass is never called, so this fragment adds no menu
        // items there.
        if (!mIsInVideoPlayer) {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The timestamp tag from the shared layout is hidden for this list.
        view.findViewById(R.id.theFeedTimeView).setVisibility(View.GONE);
        getListView().setOnItemClickListener(this);
    }

    public void setListener(OnNewsItemSelectedListener listener) {
        mItemListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogWrap.d(TAG, "position: " + position);
        // A set listener takes over every tap, and no detail screen is opened.
        if (mItemListener != null) {
            mItemListener.onNewsItemSelected(parent, view, position, id);
        } else {
            // getLocationOnScreen fills index 0 with x and index 1 with y, in screen pixels.
            int[] screenLocation = new int[2];
            final ImageView feedImageView = (ImageView) view.findViewById(R.id.imageViewFeedImage);
            feedImageView.getLocationOnScreen(screenLocation);
            LogWrap.d(TAG, "item height: " + view.getMeasuredHeight() + " " + view.getHeight() + " " + feedImageView.getMeasuredHeight() );

            // The row id becomes the item URI, for example id 42 is appended as the last path
            // segment of the News base URI.
            Intent launchIntent = PagingArticleDetailActivity.getIntent(getActivity(), screenLocation,
                            feedImageView.getWidth(), feedImageView.getHeight(),
                            ContentUris.withAppendedId(RevoltContract.Feed.getContentUriBase("News"), id));
            startActivity(launchIntent);
            // Passing 0 for both animations drops the default window transition, leaving the
            // detail screen free to animate from the passed image bounds.
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The loader id and bundle are ignored; this fragment always loads the full News URI.
        return new CursorLoaderBuilder(getActivity(), RevoltContract.Feed.getContentUri("News")).debug().build();
    }

    @Override
    public Intent buildFeedIntent() {
        final Intent serviceIntent = new Intent(getActivity(), RevoltSyncService.class);
        // The action string tells RevoltSyncService which feed to sync.
        serviceIntent.setAction("sync_feed_news");
        return serviceIntent;
    }

    @Override
    public CursorAdapter getAdapter() {
        // Built once and reused. The thumbnail flag is read only here, so the first call must come
        // after onCreate has read the arguments.
        if (mAdapter == null) {
            mAdapter = new FeedAdapter(getActivity(), true);
            mAdapter.setThumbnailsForNewsOnly(mThumbnailsOnly);
        }
        return mAdapter;
    }

    @Override
    public Uri buildLoaderURI(long seedId) {
        // The seed id is ignored; the loader URI comes from onCreateLoader instead.
        return null;
    }

    @Override
    public String getSyncKeyForFeed() {
        return "news_sync";
    }

    public interface OnNewsItemSelectedListener {
        public void onNewsItemSelected(AdapterView<?> parent, View view, int position, long id);
    }
}
