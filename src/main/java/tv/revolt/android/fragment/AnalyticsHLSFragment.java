/*
 * Reports video player events to AnalyticsManager while HLSVideoFragment plays the video. Each
 * factory puts either a URL string, a Uri or nothing into the arguments. When the player is
 * prepared, it reports the clip's details and a PLAYING state, and it installs a listener that
 * reports buffering. Seek, pause, resume, completion and stop are reported around the superclass's
 * handling. The mStopped flag blocks PAUSED reports from the time a stop is tracked until the next
 * onPrepared.
 */
package tv.revolt.android.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.SeekBar;

import tv.revolt.android.util.LogWrap;
import tv.revolt.android.util.analytics.AnalyticsManager;
import tv.revolt.android.util.analytics.RevoltCommonClipBuilder;

public class AnalyticsHLSFragment extends HLSVideoFragment {
    public static AnalyticsHLSFragment getInstance(String videoURL) {
        AnalyticsHLSFragment analyticsHLSFragment = new AnalyticsHLSFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_URL, videoURL);
        analyticsHLSFragment.setArguments(args);
        return analyticsHLSFragment;
    }

    public static AnalyticsHLSFragment getInstance(Uri videoUri) {
        AnalyticsHLSFragment analyticsHLSFragment = new AnalyticsHLSFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_VIDEO_URI, videoUri);
        analyticsHLSFragment.setArguments(args);
        return analyticsHLSFragment;
    }

    public static AnalyticsHLSFragment getInstance() {
        AnalyticsHLSFragment analyticsHLSFragment = new AnalyticsHLSFragment();
        Bundle args = new Bundle();
        analyticsHLSFragment.setArguments(args);
        return analyticsHLSFragment;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Clears the stop flag, so pauses of this new clip are reported again.
        mStopped = false;
        // Runs after preparation, when mVideoView.getDuration() can supply the clip length.
        onTrackClipInformation();
        AnalyticsManager.getInstance().trackVideoPlayerState(AnalyticsManager.VideoPlayerState.PLAYING,
                mp.getCurrentPosition());
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                LogWrap.l(String.valueOf(what));
                // Only buffering start is reported; returning false leaves every info event
                // unhandled for other code.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    AnalyticsManager.getInstance().trackVideoPlayerState(AnalyticsManager.VideoPlayerState.BUFFERING,
                            mp.getCurrentPosition());
                }
                return false;
            }
        });
        super.onPrepared(mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        LogWrap.l();
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        if (mListener != null) {
            // The playlist is ended before the stop is tracked, and only when the listener says
            // this was the last video.
            if (mListener.isLastVideoInPlaylist()) {
                analyticsManager.endPlaylist();
            }
        }
        onTrackVideoStop();
        super.onCompletion(mp);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        LogWrap.l();
        // The position is read before super handles the seek end.
        AnalyticsManager.getInstance().trackOnSeekStop(mVideoView.getCurrentPosition());
        super.onStopTrackingTouch(seekBar);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        LogWrap.l();
        AnalyticsManager.getInstance().trackOnSeekStart(mVideoView.getCurrentPosition());
        super.onStartTrackingTouch(seekBar);
    }

    @Override
    protected void resumeVideo() {
        super.resumeVideo();
        // Reported after super.resumeVideo(), using the mPausePosition field as it stands then.
        AnalyticsManager.getInstance().trackVideoPlayerState(AnalyticsManager.VideoPlayerState.PLAYING,
                mPausePosition);
    }

    @Override
    protected void pauseVideo() {
        LogWrap.l();
        super.pauseVideo();
        // A pause that follows a tracked stop, such as one after completion, sends no PAUSED
        // event.
        if (!mStopped) {
            AnalyticsManager.getInstance().trackVideoPlayerState(AnalyticsManager.VideoPlayerState.PAUSED,
                    mPausePosition);
        }
    }

    protected void onTrackClipInformation() {
        if (mListener != null) {
            LogWrap.l("track clip " + mListener.getCurrentVideoTitle());
            // Skipped when there is no listener; the duration serves as both the clip length and
            // the episode length.
            AnalyticsManager.getInstance().trackClipStart(new RevoltCommonClipBuilder()
                    .clipNumber(mListener.getCurrentClipPosition())
                    .contentId(mListener.getCurrentVideoFeedId())
                    .length(mVideoView.getDuration())
                    .episodeLength(mVideoView.getDuration())
                    .episodeTitle(mListener.getCurrentVideoTitle())
                    .url(mVideoURL));
        }
    }

    private boolean mStopped;

    @Override
    public void onTrackVideoStop() {
        LogWrap.l();
        // Set before reporting, so the next pauseVideo call sends no PAUSED state.
        mStopped = true;
        AnalyticsManager.getInstance().trackVideoPlayerState(AnalyticsManager.VideoPlayerState.STOPPED,
                mVideoView.getCurrentPosition());
    }
}
