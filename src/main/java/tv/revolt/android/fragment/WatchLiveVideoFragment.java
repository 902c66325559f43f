/*
 * Plays a single live stream in a video fragment and reports it to analytics as a page view and as
 * a live clip. The factory puts the stream URL in the arguments, onCreate reads it back, and
 * onViewCreated starts playback with it. A minimized flag is set by onMinimized and cleared by
 * onMaximized. While it is set, the play, resume, stop and system UI overrides do nothing, and the
 * control bar is swapped for a big pause image.
 */
package tv.revolt.android.fragment;

import android.os.Bundle;
import android.view.View;

import tv.revolt.android.R;
import tv.revolt.android.util.LogWrap;
import tv.revolt.android.util.analytics.AnalyticsManager;
import tv.revolt.android.util.analytics.ClipBuilder;
import tv.revolt.android.util.analytics.PageBuilder;

public class WatchLiveVideoFragment extends AnalyticsHLSFragment
{
	private static final String ARG_STREAM_URL = "stream_url";

	private String mStreamUrl;

	private View mImageViewBigPause;

	/**
	 * True from onMinimized until the next onMaximized; the playback overrides read it to ignore
	 * user controls while minimized.
	 */
	private boolean mIsMinimized;

	/**
	 * Stores the URL in the arguments bundle, which onCreate reads back; a fragment made without
	 * this factory has null arguments and fails in onCreate.
	 */
	public static WatchLiveVideoFragment getInstance(String streamUrl)
	{
		WatchLiveVideoFragment frag = new WatchLiveVideoFragment();

		Bundle args = new Bundle();
		args.putString(ARG_STREAM_URL, streamUrl);

		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AnalyticsManager.getInstance().trackPage(
				new PageBuilder(AnalyticsManager.Category.TVE)
					.withType(AnalyticsManager.PageType.TVE)
					.withName("tve")
					.withLabel("ns_hidden", ""));

		mStreamUrl = getArguments().getString(ARG_STREAM_URL);

		toggleLive(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Must be set before onMinimized or pauseVideo runs, since both dereference it.
		mImageViewBigPause = getView().findViewById(R.id.imageViewBigPause);

		onPlayVideo(mStreamUrl);
	}

	@Override
	protected void togglePlay()
	{
		if (!mIsMinimized)
		{
			super.togglePlay();
		}
	}

	@Override
	protected void resumeVideo()
	{
		if (!mIsMinimized)
		{
			super.resumeVideo();
		}
	}

	@Override
	protected void pauseVideo()
	{
		super.pauseVideo();

		if (mIsMinimized)
		{
			// Shows the big pause image only when pausing actually stopped playback.
			mImageViewBigPause.setVisibility(mVideoView.isPlaying() ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void stopVideo()
	{
		if (!mIsMinimized)
		{
			super.stopVideo();
		}
	}

	@Override
	protected void toggleSystemUI()
	{
		if (!mIsMinimized)
		{
			super.toggleSystemUI();
		}
	}

	public void onMinimized()
	{
		mIsMinimized = true;

		mLinearLayoutControls.setVisibility(View.GONE);
		mImageViewBigPause.setVisibility(mVideoView.isPlaying() ? View.GONE : View.VISIBLE);
		mImageViewATT.setVisibility(View.GONE);

		toggleError(false);

		// hide the spinner while paused or not playing
		if (mIsPaused || !mVideoView.isPlaying())
		{
			mProgressBar.setVisibility(View.GONE);
		}
	}

	public void onMaximized()
	{
		LogWrap.l();

		// A repeated maximize, or one with no minimize before it, does nothing.
		if (mIsMinimized)
		{
			mIsMinimized = false;

			mLinearLayoutControls.setVisibility(View.VISIBLE);
			mImageViewBigPause.setVisibility(View.GONE);
			mImageViewATT.setVisibility(View.VISIBLE);

			// Shows the error view again only if mIsError is set, since onMinimized hid it.
			toggleError(mIsError);

			toggleVideoControls(true);
		}
	}

	@Override
	protected void onTrackClipInformation()
	{
		// A live stream has no duration or parts, so every count and length is zero.
		AnalyticsManager.getInstance().trackClipStart(new ClipBuilder()
				.clipNumber(0)
				.contentId("tve-video")
				.length(0)
				.part(0)
				.totalParts(0)
				.url(mStreamUrl)
				.episodeTitle("LIVE STREAM")
				.live());
	}
}
