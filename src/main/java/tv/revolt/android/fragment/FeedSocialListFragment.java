/*
 * Shows the Social feed through the hooks of AbsFeedListFragment: a cursor loader on the Social
 * content URI, a lazily built FeedAdapter, a "sync_feed_social" intent for RevoltSyncService and
 * the "social_sync" key. The timestamp tag from the shared layout is hidden. The list is kept
 * below the action bar each time the fragment resumes. A tap on a row shows a short toast and
 * opens nothing.
 */
package tv.revolt.android.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import net.npike.android.cursorloader.CursorLoaderBuilder;

import tv.revolt.android.R;
import tv.revolt.android.activity.OverlayActionbarBaseActivity;
import tv.revolt.android.adapter.FeedAdapter;
import tv.revolt.android.provider.RevoltContract;
import tv.revolt.android.service.RevoltSyncService;
import tv.revolt.android.util.LogWrap;
import tv.revolt.android.view.TimestampTagView;

public class FeedSocialListFragment extends AbsFeedListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    private static final String TAG = "FeedNewsListFragment";

    private FeedAdapter mAdapter;
    /**
     * Held only long enough to hide it once the view exists.
     */
    private TimestampTagView mTheFeedTimeView;

    public static FeedSocialListFragment getInstance() {
        FeedSocialListFragment frag = new FeedSocialListFragment();
        return frag;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTheFeedTimeView = (TimestampTagView) view.findViewById(R.id.theFeedTimeView);
        mTheFeedTimeView.setVisibility(View.GONE);
        // Rows report taps to onItemClick below.
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        // The host must be an OverlayActionbarBaseActivity, or this cast throws ClassCastException
        // on every resume.
        super.onResume();
        // Unlike The Feed's hero, the first social row is no picture to lie under the bar.
        ((OverlayActionbarBaseActivity) getActivity()).keepContentBelowActionBar(getListView());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Placeholder text only; no screen is opened and the item id is unused.
        Toast.makeText(getActivity(), "TBI", Toast.LENGTH_SHORT).show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        LogWrap.d(TAG, "onCreateLoader");
        // The loader id and bundle are ignored, so there is only one query, for the Social URI.
        return new CursorLoaderBuilder(getActivity(), RevoltContract.Feed.getContentUri("Social")).debug().build();
    }

    @Override
    public Intent buildFeedIntent() {
        LogWrap.d(TAG, "buildFeedIntent");
        final Intent serviceIntent = new Intent(getActivity(), RevoltSyncService.class);
        serviceIntent.setAction("sync_feed_social");
        return serviceIntent;
    }

    @Override
    public CursorAdapter getAdapter() {
        // Created on the first call and reused, so each call returns the same adapter.
        if (mAdapter == null) {
            mAdapter = new FeedAdapter(getActivity(), true);
        }
        return mAdapter;
    }

    @Override
    public String getSyncKeyForFeed() {
        // Key that sets this feed's sync state apart from the News key "news_sync".
        return "social_sync";
    }

    @Override
    public Uri buildLoaderURI(long seedId) {
        // The seed id is ignored; the loader URI comes from onCreateLoader.
        return null;
    }
}
