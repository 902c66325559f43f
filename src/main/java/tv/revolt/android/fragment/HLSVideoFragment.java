/*
 * Plays a video from a URL string or a Uri in a VideoView, with an overlay of play/pause button,
 * seek bar, position and duration labels and a fullscreen button. One of the getInstance factories
 * supplies the source, onCreate reads it, and onViewCreated starts playback once the views exist.
 * onPrepared then fills in the duration and starts a progress runnable that reposts itself on the
 * seek bar. mIsPaused and mPausePosition are shared by pauseVideo, resumeVideo, the seek bar and
 * saved state, so a resume seeks back to the last pause or drag position. In landscape, taps and a
 * 3 second timer flip system UI flags, and a visibility listener slides the controls to match; in
 * portrait, taps only slide the controls.
 */
package tv.revolt.android.fragment;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Locale;

import tv.revolt.android.R;
import tv.revolt.android.util.LogWrap;
import tv.revolt.android.util.SystemUiHider;

/**
 * One instance receives the prepare, completion, error and seek bar callbacks for its own
 * VideoView.
 */
public class HLSVideoFragment extends Fragment implements MediaPlayer.OnPreparedListener, VideoDetailFragment.VideoPlayerFrag, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "HLSVideoDetailFragment";

    /**
     * onPrepared calls this with the duration in milliseconds. A false result pauses the video and
     * leaves the progress loop unstarted.
     */
    public static interface OnVideoPreparedListener {

        /**
         * @return true if the video should autoplay. Otherwise, returning false will make the video
         * pause after it starts playing.
         */
        public boolean onVideoPrepared(int duration);
    }

    private static final String STATE_IS_PAUSED = "is_paused";

    private static final String STATE_POSITION = "position";

    /**
     * Milliseconds between progress updates. The first run after prepare or resume is posted at
     * 1000 / 100 = 10 ms.
     */
    private static final int VIDEO_PROGRESS_DELAY = 1000;

    protected static final String ARG_VIDEO_URL = "video_url";

    protected static final String ARG_VIDEO_URI = "video_uri";

    /**
     * Milliseconds of inactivity before mHideRunnable toggles the system UI or the controls.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private OnVideoPreparedListener mPreparedListener;

    protected TextView mTextViewPosition, mTextViewDuration;

    private SeekBar mSeekBar;

    private ImageView mImageViewPlay;

    protected VideoView mVideoView;

    /**
     * Position in milliseconds that resumeVideo seeks to. It is set on the first pause, by user
     * drags on the seek bar, and from saved state.
     */
    protected int mPausePosition;

    /**
     * Checked by onPlayVideo to choose between start and pause, and restored from STATE_IS_PAUSED.
     */
    protected boolean mIsPaused;

    /**
     * Set by reset() and cleared when a new video is played. While it is set, onPause skips
     * pauseVideo.
     */
    private boolean mIsReset;

    protected String mVideoURL;

    protected ProgressBar mProgressBar;

    private ImageView mImageViewFullscreen;

    /**
     * True in landscape. It decides whether toggleSystemUI changes system UI flags or only slides
     * the controls.
     */
    private boolean mShouldAllowSysUIToggling;

    private boolean mIsLive = false;

    protected View mLinearLayoutControls;

    /**
     * Read by toggleSystemUI to pick the next flags. The system UI visibility listener and
     * setupForPortrait keep it current.
     */
    protected boolean mIsStatusBarShowing = true;

    private int mMediumAnimTime = 0;

    /**
     * Read lazily, because the height is 0 before layout. A 0 is read again on the next call. The
     * controls are slid down by this amount to hide them.
     */
    private int mControlsHeight;

    protected ImageView mImageViewATT;

    protected VideoDetailFragment mListener;

    private Uri mVideoUri;

    private View mError;

    /**
     * Set by onError and cleared by onPrepared, reset and onPlayVideo. While it is set,
     * onCompletion does not notify the listener.
     */
    protected boolean mIsError;

    public static HLSVideoFragment getInstance(String videoURL) {
        HLSVideoFragment frag = new HLSVideoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_URL, videoURL);
        frag.setArguments(args);
        return frag;
    }

    /**
     * @param videoUri The URI to the file.
     * @return the fragment.
     * @see #onPlayVideo
     * @see #onPlayVideo(String)
     */
    public static HLSVideoFragment getInstance(Uri videoUri) {
        HLSVideoFragment frag = new HLSVideoFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_VIDEO_URI, videoUri);
        frag.setArguments(args);
        return frag;
    }

    public static HLSVideoFragment getInstance() {
        HLSVideoFragment frag = new HLSVideoFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    public void setOnPreparedListener(OnVideoPreparedListener listener) {
        mPreparedListener = listener;
    }

    public HLSVideoFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogWrap.d(TAG, "onCreate " + mVideoURL);
        // A URL that is already set takes precedence over the argument.
        if (getArguments() != null && mVideoURL == null) {
            mVideoURL = getArguments().getString(ARG_VIDEO_URL);
        }

        if (getArguments() != null) {
            mVideoUri = getArguments().getParcelable(ARG_VIDEO_URI);
        }

        if (savedInstanceState != null) {
            mIsPaused = savedInstanceState.getBoolean(STATE_IS_PAUSED);
        }

        // Only URL-based instances are retained across configuration changes; Uri instances are
        // recreated.
        if (mVideoUri == null) {
            // retain this fragment
            setRetainInstance(true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogWrap.d(TAG, "onAttach");
        // A retained instance that is reattached hands the new activity's action bar to a
        // container that was set earlier.
        if (mViewContainer != null) {
            mViewContainer.setActionBar(getActivity().getActionBar());
        }
    }

    public void reset() {
        LogWrap.l();
        mIsReset = true;
        mIsPaused = false;
        mIsError = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSystemUiHider != null) {
            mSystemUiHider.setOnVisibilityChangeListener(null);
        }
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogWrap.d(TAG, "onViewCreated " + mVideoURL);
        if (mViewContainer == null) {
            Log.e(TAG, "Must call setContainerView before Fragment is visible.");
        }
        // When both sources are present, the URL wins.
        if (!TextUtils.isEmpty(mVideoURL)) {
            onPlayVideo(mVideoURL);
        }
        else if (mVideoUri != null) {
            onPlayVideo(mVideoUri);
        }
    }

    /**
     * The ATT image visibility and the "LIVE" label are applied in onCreateView, so this flag must
     * be set before the view is created to affect them. Later calls only change setVideoDuration
     * and the progress loop.
     */
    protected void toggleLive(boolean toggle) {
        mIsLive = toggle;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogWrap.d(TAG, "onCreateView");

        View v = inflater.inflate(R.layout.frag_hls_video, container, false);

        mVideoView = (VideoView) v.findViewById(R.id.videoView);

        mLinearLayoutControls = v.findViewById(R.id.linearLayoutControls);

        mSeekBar = (SeekBar) mLinearLayoutControls.findViewById(R.id.seekBar);

        mImageViewPlay = (ImageView) mLinearLayoutControls.findViewById(R.id.imageViewPlay);

        mTextViewPosition = (TextView) mLinearLayoutControls.findViewById(R.id.textViewPosition);

        mTextViewDuration = (TextView) mLinearLayoutControls.findViewById(R.id.textViewDuration);

        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBarVideo);

        mImageViewFullscreen = (ImageView) mLinearLayoutControls.findViewById(R.id.imageViewFullscreen);

        mImageViewATT = (ImageView) v.findViewById(R.id.imageViewATT);
        mImageViewATT.setVisibility(mIsLive ? View.VISIBLE : View.GONE);

        mError = v.findViewById(android.R.id.empty);

        mSeekBar.setOnSeekBarChangeListener(this);

        mImageViewPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });

        mImageViewFullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From landscape the fullscreen button returns to sensor orientation; from any
                // other orientation it forces landscape.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        });

        if (savedInstanceState != null) {
            mPausePosition = savedInstanceState.getInt(STATE_POSITION);
        }

        // A live stream has no position label. setVideoDuration skips the duration label while
        // mIsLive is set, so "LIVE" stays.
        if (mIsLive) {
            mTextViewPosition.setVisibility(View.GONE);
            mTextViewDuration.setText("LIVE");
        }

        // Keeps the action bar, container padding and controls in step with the system UI state.
        // Visible shows everything, and low profile and/or hidden navigation hides everything.
        mVideoView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            private int mShortAnimTime = 0;
            private int mControlsHeight;

            @Override
            public void onSystemUiVisibilityChange(int flags) {
                LogWrap.l("Visibility " + flags);

                if (mControlsHeight == 0) {
                    mControlsHeight = mLinearLayoutControls.getHeight();
                }

                if (mShortAnimTime == 0) {
                    mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                }

                // The cases match exact flag values, so a combination with any other bit set
                // changes nothing.
                switch (flags) {
                case View.SYSTEM_UI_FLAG_VISIBLE:
                    if (mViewContainer != null) {
                        mViewContainer.setEnablePadding(false, true);
                    }
                    getActivity().getActionBar().show();
                    mIsStatusBarShowing = true;
                    toggleVideoControls(true);
                    break;

                case View.SYSTEM_UI_FLAG_LOW_PROFILE:
                case View.SYSTEM_UI_FLAG_HIDE_NAVIGATION:
                case View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION:
                    getActivity().getActionBar().hide();
                    if (mViewContainer != null) {
                        mViewContainer.setEnablePadding(false, false);
                    }
                    mIsStatusBarShowing = false;
                    toggleVideoControls(false);
                    break;
                }

            }
        });

        mVideoView.setOnErrorListener(this);

        // A tap anywhere on the root view toggles the UI.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogWrap.l();
                toggleSystemUI();
            }
        });

        // In portrait the field keeps its current value; setupForPortrait sets it to false.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mShouldAllowSysUIToggling = true;
        }

        return v;
    }

    /**
     * Shows the controls and ATT image at translationY 0, or hides them by moving them down by
     * mControlsHeight, using the medium animation time. Showing them while the video plays also
     * schedules an auto-hide.
     */
    protected void toggleVideoControls(boolean toggle) {
        LogWrap.l("should show: " + toggle);
        // Guarded because this also runs from posted runnables, which may fire when no activity is
        // attached.
        if (getActivity() != null) {

            if (mControlsHeight == 0) {
                mControlsHeight = mLinearLayoutControls.getHeight();
            }

            if (mMediumAnimTime == 0) {
                mMediumAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
            }

            if (toggle) {
                LogWrap.l("animate controls to 0");
                mLinearLayoutControls.animate().translationY(0).setDuration(mMediumAnimTime).start();
                mImageViewATT.animate().translationY(0).setDuration(mMediumAnimTime).start();

                if (!mIsPaused) {
                    delayedHide(AUTO_HIDE_DELAY_MILLIS);
                }
            }
            else {
                LogWrap.l("animate controls back to " + mControlsHeight);
                mLinearLayoutControls.animate().translationY(mControlsHeight).setDuration(mMediumAnimTime).start();
                mImageViewATT.animate().translationY(mControlsHeight).setDuration(mMediumAnimTime).start();
            }

            // Raises the controls above the VideoView and asks for a relayout and redraw so the
            // new position is drawn.
            mLinearLayoutControls.bringToFront();
            getView().requestLayout();
            mLinearLayoutControls.invalidate();
        }
        else {
            LogWrap.l("activit is null.");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, mPausePosition);
        // The paused flag comes from the player rather than mIsPaused, so a video that is still
        // preparing is saved as paused.
        outState.putBoolean(STATE_IS_PAUSED, !mVideoView.isPlaying());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!mIsReset) {
            pauseVideo();
        }
        // Stops the progress loop while the fragment is not in the foreground.
        mSeekBar.removeCallbacks(mRunnableVideoPosition);
    }

    /**
     * Only one hide stays queued, and each call restarts the timer. For example, calls at 0 s and
     * 2 s hide at 5 s.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    private void setVideoDuration() {
        // Formats milliseconds as minutes:seconds. For example, 185000 gives 185000/60000 = 3 and
        // 185 % 60 = 5, so "3:05". Minutes are not capped, so 3725000 gives "62:05".
        String duration = String.format(Locale.US, "%d:%02d", mVideoView.getDuration() / 60000, (mVideoView.getDuration() / 1000) % 60);
        if (!mIsLive) {
            mTextViewDuration.setText(duration);
        }
        // The seek bar runs in milliseconds, so its progress equals the player position.
        mSeekBar.setMax(mVideoView.getDuration());
    }

    private SystemUiHider mSystemUiHider;

    private RevoltYouTubeFragment.ActionBarPaddedFrameLayout mViewContainer;

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        LogWrap.d(TAG, "onPrepared " + mVideoView.getDuration());

        mIsError = false;

        mProgressBar.setVisibility(View.GONE);
        mVideoView.setVisibility(View.VISIBLE);

        setVideoDuration();

        // If the listener vetoes autoplay, the video pauses and the progress loop does not start.
        // Otherwise the error listener is set on the MediaPlayer and the loop begins 10 ms later.
        if (mPreparedListener != null && !mPreparedListener.onVideoPrepared(mVideoView.getDuration())) {
            pauseVideo();
        }
        else {
            mediaPlayer.setOnErrorListener(this);
            mSeekBar.postDelayed(mRunnableVideoPosition, VIDEO_PROGRESS_DELAY / 100);
        }

        // The auto-hide is only scheduled when the video is not paused. pauseVideo sets mIsPaused,
        // so a veto also skips it.
        if (!mIsPaused) {
            delayedHide(AUTO_HIDE_DELAY_MILLIS);
        }
    }

    private Handler mHideHandler = new Handler();
    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            toggleSystemUI();
        }
    };

    /**
     * Keeps the seek bar, loading indicator and duration in sync with playback,
     * rescheduling itself while the video is playing.
     */
    private Runnable mRunnableVideoPosition = new Runnable() {
        @Override
        public void run() {
            if (mSeekBar != null) {
                if (mVideoView.isPlaying()) {
                    // While the video is playing, a position unchanged since the last tick counts
                    // as buffering. For example, progress 5000 with the position still at 5000 a
                    // second later shows the spinner and disables the seek bar.
                    if (mVideoView.getCurrentPosition() == mSeekBar.getProgress()) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mSeekBar.setEnabled(false);
                    }
                    else {
                        mProgressBar.setVisibility(View.GONE);
                        mSeekBar.setEnabled(true);
                    }
                }

                // For live streams the seek bar and duration are left untouched.
                if (!mIsLive) {
                    setVideoDuration();
                    mSeekBar.setProgress(mVideoView.getCurrentPosition());
                }
            }

            // The loop reposts itself only while the video is playing, so pausing ends it.
            // onPrepared and resumeVideo start it again.
            if (mVideoView.isPlaying()) {
                mSeekBar.postDelayed(mRunnableVideoPosition, VIDEO_PROGRESS_DELAY);
            }		}
    };

    @Override
    public void onPlayVideo(String videoURL) {
        LogWrap.d(TAG, "onPlayVideo " + videoURL);

        mVideoURL = videoURL;

        LogWrap.l("Paused? " + mIsPaused);

        mIsReset = false;

        toggleError(false);

        // If the view does not exist yet, only the URL is stored, and onViewCreated plays it
        // later.
        if (mVideoView != null) {
            Uri uri = Uri.parse(videoURL);
            onPlayVideo(uri);
        }
    }

    public void onPlayVideo(Uri videoUri) {

        mIsReset = false;

        toggleError(false);

        if (mVideoView != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mVideoView.setOnPreparedListener(this);
            mVideoView.setOnCompletionListener(this);
            mVideoView.setVideoURI(videoUri);

            // A paused state restored from saved state brings the new video up paused rather than
            // playing.
            if (!mIsPaused) {
                mVideoView.start();
            }
            else {
                pauseVideo();
            }
            LogWrap.d(TAG, "preparing..");
        }
        else {
            LogWrap.d(TAG, "frag isnt ready to play video yet... ");
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        LogWrap.l();
        // Landscape allows system UI toggling and schedules a hide. Portrait restores the UI and,
        // one second later, clears the container padding.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupForLandscape();
		}
		else {
            setupForPortrait();
            if (mViewContainer != null) {
                mViewContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogWrap.l("setEnablePadding false false");
                        mViewContainer.setEnablePadding(false, false);
                    }
                }, 1000);
            }
		}
	}

    /**
     * mIsStatusBarShowing is set to false before toggleSystemUI so that, while toggling is still
     * allowed, the call requests SYSTEM_UI_FLAG_VISIBLE. Disabling toggling first would make the
     * call slide the controls instead.
     */
    protected void setupForPortrait() {
        mIsStatusBarShowing = false;
        toggleSystemUI();
        mIsStatusBarShowing = true;
        mShouldAllowSysUIToggling = false;
    }

    protected void setupForLandscape() {
        mShouldAllowSysUIToggling = true;
        delayedHide(AUTO_HIDE_DELAY_MILLIS);
    }

    @Override
    public void setPlaybackFinishedListener(VideoDetailFragment listener) {
        mListener = listener;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The listener hears about a finish only when no error has been recorded and a listener is
        // set.
        if (!mIsError && mListener != null) {
            if (mViewContainer != null) {
                mViewContainer.setEnablePadding(false, false);
            }
            mListener.onPlaybackFinished();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        LogWrap.l();
        mIsError = true;
        toggleError(true);
        mProgressBar.setVisibility(View.GONE);
        mImageViewPlay.setImageResource(R.drawable.revolt_android_video_detail_play_icon);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
	}

    protected void toggleError(boolean showError) {
        // Skipped when the views do not exist yet, for example when onPlayVideo runs before
        // onCreateView. Hiding the error does not bring back the spinner.
        if (mError != null && mVideoView != null && mProgressBar != null) {
            mError.setVisibility(showError ? View.VISIBLE : View.GONE);
            mVideoView.setVisibility(showError ? View.GONE : View.VISIBLE);
            if (showError) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
	}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, and they move the position a resume starts from. Updates from the
        // progress loop only refresh the position label.
        if (fromUser) {
            mVideoView.seekTo(progress);
            mPausePosition = progress;
        }

        // The position label follows every change, whether it came from a drag or from the
        // progress loop.
        setPlaybackTime(progress);
    }

    protected void togglePlay() {
        if (mVideoView.isPlaying()) {
            pauseVideo();
        }
        else {
            resumeVideo();
        }
    }

    /**
     * Resumes from the stored pause position (or where the user last seeked), not from wherever
     * the player is.
     */
    protected void resumeVideo() {
        mIsPaused = false;
        mVideoView.seekTo(mPausePosition);
        mVideoView.start();
        mImageViewPlay.setImageResource(R.drawable.revolt_android_video_detail_pause_icon);
        // A loop still pending from before the pause is dropped, so only one runs.
        mSeekBar.removeCallbacks(mRunnableVideoPosition);
        mSeekBar.postDelayed(mRunnableVideoPosition, VIDEO_PROGRESS_DELAY / 100);

        // Restarts the auto-hide timer for the controls.
        delayedHide(AUTO_HIDE_DELAY_MILLIS);
    }

    protected void pauseVideo() {
        LogWrap.l();
        mProgressBar.setVisibility(View.GONE);
        mImageViewPlay.setImageResource(R.drawable.revolt_android_video_detail_play_icon);
        // The position is recorded only when the video goes from playing to paused. A second
        // pause, such as onPause after a user pause, keeps the first position or a later drag
        // position.
        if (!mIsPaused) {
            mPausePosition = mVideoView.getCurrentPosition();
        }
        mIsPaused = true;
        // A pending hide is cancelled and the controls are shown, so they stay visible while the
        // video is paused.
        mHideHandler.removeCallbacks(mHideRunnable);
        toggleVideoControls(true);
        mVideoView.pause();
    }

    public void stopVideo() {
        mVideoView.stopPlayback();
    }

    @Override
    public void onTrackVideoStop() {

    }

    protected void setPlaybackTime(long playbackPosition) {
        // Uses the same minutes:seconds format as the duration, so 65000 becomes "1:05".
        String position = String.format(Locale.US, "%d:%02d", (int) (playbackPosition / 60000), (int) ((playbackPosition / 1000) % 60));
        mTextViewPosition.setText(position);
    }

    protected void toggleSystemUI() {
        LogWrap.l("mShouldAllowSysUIToggling " + mShouldAllowSysUIToggling + " mIsStatusBarShowing " + mIsStatusBarShowing);
        // In landscape the flags flip based on mIsStatusBarShowing, and the visibility listener
        // then updates the state and the controls.
        if (mShouldAllowSysUIToggling) {
            mVideoView.setSystemUiVisibility(mIsStatusBarShowing ? View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_VISIBLE);
		}
		else { // in portrait mode...
            LogWrap.l("Controls translation: " + mLinearLayoutControls.getTranslationY());
            // In portrait the controls are shown if they are currently off-screen (non-zero
            // translation) and hidden otherwise.
            toggleVideoControls(mLinearLayoutControls.getTranslationY() != 0);
		}
	}

    /**
     * Without a container, onViewCreated logs an error and every padding change and action bar
     * handoff is skipped.
     */
    public void setContainerView(RevoltYouTubeFragment.ActionBarPaddedFrameLayout v) {
        mViewContainer = v;
	}

}
