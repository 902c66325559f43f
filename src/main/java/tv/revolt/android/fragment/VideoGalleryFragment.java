/*
 * Shows the video feed as a list backed by a cursor loader and opens the detail screen for a
 * tapped item. The overridden hooks give the base feed class a sync service intent, a sync
 * preference key, an adapter and a per-item URI, while onCreateLoader queries the feed's Video
 * content. Each resume records a video index page view for analytics.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import net.npike.android.cursorloader.CursorLoaderBuilder;

import tv.revolt.android.activity.VideoDetailActivity;
import tv.revolt.android.adapter.VideoGalleryAdapter;
import tv.revolt.android.provider.RevoltContract;
import tv.revolt.android.service.RevoltSyncService;
import tv.revolt.android.util.LogWrap;
import tv.revolt.android.util.analytics.AnalyticsManager;
import tv.revolt.android.util.analytics.PageBuilder;

/**
 * 
 * Displays the video gallery feed
 * 
 */
public class VideoGalleryFragment extends AbsFeedListFragment 
	implements LoaderManager.LoaderCallbacks<Cursor>,
	AdapterView.OnItemClickListener {

	private static final String TAG = "FeedVideosListFragment";
	private VideoGalleryAdapter mVideoGalleryAdapter;

	public static VideoGalleryFragment getInstance() {
		VideoGalleryFragment frag = new VideoGalleryFragment();
		return frag;
	}

	@Override
	public void onResume() {
	    super.onResume();
	    AnalyticsManager.getInstance().trackPage(
	            new PageBuilder(AnalyticsManager.Category.VIDEO)
	                .withType(AnalyticsManager.PageType.INDEX));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LogWrap.d(TAG, "onItemClick " + position);
		int screenLocation [] = new int[2];
		view.getLocationOnScreen(screenLocation);
		// The adapter's cursor tells whether the tapped position still has a row.
		Cursor c = mVideoGalleryAdapter.getCursor();
		
		if (c.moveToPosition(position)) {
			// The detail URI is built from the row id the list passed in, not read from the
			// cursor.
			startActivity(
					VideoDetailActivity.getIntent(
							getActivity(), 
							ContentUris.withAppendedId(
			   	    	    		RevoltContract.Video.CONTENT_ID_URI_BASE, id)));
			// Zero for both animations makes the detail screen appear without a transition.
			getActivity().overridePendingTransition(0,0);
		} else {
			// Shown when the tapped position lies beyond the cursor's rows.
			Toast.makeText(getActivity(), "Cannot play this video.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		LogWrap.d(TAG, "onCreateLoader");
		return new CursorLoaderBuilder(getActivity(), 
				RevoltContract.Feed.getContentUri("Video"))
			.debug()
			.build();
	}

	@Override
	public Intent buildFeedIntent() {
		LogWrap.d(TAG, "buildFeedIntent");
		Intent serviceIntent = new Intent(getActivity(),
				RevoltSyncService.class);
		// The action tells RevoltSyncService to sync the video gallery rather than another feed.
		serviceIntent.setAction(RevoltSyncService.SERVICE_ACTION_SYNC_VIDEO_GALLERY);
		return serviceIntent;
	}

	@Override
	public CursorAdapter getAdapter() {
		// Built once and reused, so onItemClick reads the cursor of the same adapter that was
		// handed to the base class.
		if (mVideoGalleryAdapter == null) {
			mVideoGalleryAdapter = new VideoGalleryAdapter(getActivity(), false);
		}
		return mVideoGalleryAdapter;
	}

	@Override
	public String getSyncKeyForFeed() {
		return RevoltSyncService.PREF_VIDEO_SYNC;
	}

	@Override
	public Uri buildLoaderURI(long id) {
		// Appends the row id to the video base URI; id 42, for example, gives that base followed
		// by /42.
		return ContentUris.withAppendedId(
	    		RevoltContract.Video.CONTENT_ID_URI_BASE, id);
	}

}
