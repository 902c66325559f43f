/*
 * Plays a single YouTube video inside a host screen and toggles the system UI around it. A video
 * URL arrives either as a fragment argument or through onPlayVideo. Its last path segment becomes
 * the video ID. The player is initialized once the fragment is attached, and
 * onInitializationSuccess loads that ID. In landscape, a SystemUiHider hides the navigation bar,
 * action bar and container padding together, then hides them again 3 seconds after they reappear.
 * The nested layout recomputes its padding on every measure from flags set by the fragment. Player
 * callbacks report playback states to AnalyticsManager and tell the listener when a video ends.
 */
package tv.revolt.android.fragment;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import tv.revolt.android.R;
import tv.revolt.android.util.LogWrap;
import tv.revolt.android.util.SystemUiHider;
import tv.revolt.android.util.analytics.AnalyticsManager;
import tv.revolt.android.util.analytics.RevoltCommonClipBuilder;

public class RevoltYouTubeFragment extends YouTubePlayerSupportFragment implements
        VideoDetailFragment.VideoPlayerFrag, YouTubePlayer.OnInitializedListener,
        YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener {

    /**
     * RelativeLayout whose padding is rebuilt on every measure from two flags and screen-size
     * dimension resources, so padding set in XML or by other callers is overwritten.
     */
    public static final class ActionBarPaddedFrameLayout extends RelativeLayout {
	/** Paddings forced on this layout while it is being measured. */
	private float mForcedRightPadding = -1;
	/**
	 * Gates all forced padding: when false, onMeasure zeroes every side. The two-argument setter
	 * changes it only on devices with soft navigation.
	 */
	private boolean mNavPaddingEnabled;
	/**
	 * Stays -1 until the first measure; afterwards it holds the chosen dimension in pixels, or 0
	 * when top padding is disabled.
	 */
	public float mForcedTopPadding = -1;
	public float mFocedBottomPadding = -1;
	/**
	 * Chooses between the top-padding dimension and 0, and only takes effect while navigation
	 * padding is enabled.
	 */
	private boolean mTopPaddingEnabled = false;

	private ActionBar actionBar;

	public ActionBarPaddedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	/**
	 * Chains to the three-argument constructor with a null AttributeSet and a defStyle of 0.
	 */
	public ActionBarPaddedFrameLayout(Context context) {
	    this(context, null);
	}
	
	public ActionBarPaddedFrameLayout(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	/**
	 * Sets the action bar instance. This call does a {@link #requestLayout()}.
	 */
	public void setActionBar(ActionBar actionBar) {
	    this.actionBar = actionBar;
	    requestLayout();
	}

	/**
	 * Sets only the top flag and requests a layout even when the value did not change.
	 */
	@Deprecated
	public void setEnablePadding(boolean enable) {
	    mTopPaddingEnabled = enable;
	    requestLayout();
	}
	
	@Deprecated
	/**
	 * this assumes there is a nav bar when there might not be
	 */
	public void setEnableNavigationPadding(boolean enable) {
	    // A layout is requested only on a real change.
	    if (mNavPaddingEnabled != enable) {
		mNavPaddingEnabled = enable;
		requestLayout();
	    }
	}
	
	/**
	 * Each flag is updated only when it differs, and one requestLayout covers both. On devices
	 * with a permanent menu key the navigation flag keeps its old value (false by default), so
	 * onMeasure zeroes every side whatever topPading is.
	 */
	public void setEnablePadding(boolean topPading, boolean navigationPadding) {
	    LogWrap.l("softNavigation? " + hasSoftNavigation(getContext()));
	    boolean shouldRequestLayout = false;
	    if (mNavPaddingEnabled != navigationPadding && hasSoftNavigation(getContext())) {
		mNavPaddingEnabled = navigationPadding;
		shouldRequestLayout = true;
	    } 
	    if(mTopPaddingEnabled != topPading) {
		mTopPaddingEnabled = topPading;
		shouldRequestLayout = true;
	    }
	    
	    if (shouldRequestLayout) {
		requestLayout();
	    }
	}
	
	/**
	 * False below API 14. From API 14 up, it is true only when the device has no hardware menu
	 * key.
	 */
	private static boolean hasSoftNavigation(Context context) {
	    
	  return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
		  && !ViewConfiguration.get(context).hasPermanentMenuKey();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {	
	    LogWrap.l("mNavPaddingEnabled " + mNavPaddingEnabled);
	    // The smallest screen width picks the dimension set: 720dp uses the video_land_600dp
	    // values, while 360dp uses the base video_land values.
	    if (getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600) {
		mForcedTopPadding = mTopPaddingEnabled ? getContext().getResources().getDimensionPixelSize(R.dimen.video_land_600dp_paddingTop) : 0;
		
		mFocedBottomPadding = getContext().getResources().getDimensionPixelSize(R.dimen.video_land_600dp_paddingBottom);
		mForcedRightPadding = getContext().getResources().getDimensionPixelSize(R.dimen.video_land_600dp_paddingRight);
	    } else {
		mForcedTopPadding = mTopPaddingEnabled ? getContext().getResources().getDimensionPixelSize(R.dimen.video_land_paddingTop) : 0;
		mFocedBottomPadding = getContext().getResources().getDimensionPixelSize(R.dimen.video_land_paddingBottom);
		mForcedRightPadding = getContext().getResources().getDimensionPixelSize(R.dimen.video_land_paddingRight);
	    }
		
	    // Left padding is kept as it is. The other three sides come from the forced values, or
	    // every side becomes 0 when navigation padding is off.
	    if (mNavPaddingEnabled) {
		setPadding(getPaddingLeft(), (int) mForcedTopPadding, (int) mForcedRightPadding, (int) mFocedBottomPadding);
	    } else {
		setPadding(0, 0, 0, 0);
	    }
	    // Padding is applied before super.onMeasure so the children are measured inside it.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

    }

    private static final String TAG = "RevoltYouTubeFragment";

    /**
     * Bundle key under which getInstance stores the URL and onCreate reads it back.
     */
    private static String ARG_VIDEO_URL;
    /**
     * URL of the current video, later passed to analytics as the clip URL when playback starts.
     */
    private String mVideoURL;
    /**
     * Set through setContainerView; onConfigurationChanged, setupUIToggling and onVideoEnded
     * dereference it without a null check.
     */
    private ActionBarPaddedFrameLayout mViewContainer;

    /**
     * Null until onInitializationSuccess; the analytics callbacks read its current time.
     */
    private YouTubePlayer mYouTubePlayer;
    private String mYoutubeVideoId;

    /**
     * Created only by setupUIToggling, so it stays null until the fragment first shows in
     * landscape.
     */
    private SystemUiHider mSystemUiHider;

    /**
     * Supplies clip metadata and receives the end-of-playback call. While it is null, clip starts
     * are not tracked and the player is not released at the end.
     */
    private VideoDetailFragment mListener;
    
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    /**
     * Calls LogWrap.setLoggable(false) on every construction, including when the framework
     * re-creates the fragment.
     */
    public RevoltYouTubeFragment () {
        LogWrap.setLoggable(false);
    }
    
    /**
     * The URL goes into the arguments so onCreate can read it again after the fragment is
     * re-created.
     */
    public static RevoltYouTubeFragment getInstance(String videoUrl) {
    RevoltYouTubeFragment frag = new RevoltYouTubeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_URL, videoUrl);
        frag.setArguments(args);
        return frag;
    }
    
    /**
     * Helper method to handle getting an instance of this fragment.
     */
    public static RevoltYouTubeFragment getInstance() {
    // The empty Bundle keeps getArguments() non-null in onCreate; the URL lookup yields null, so
    // nothing plays until onPlayVideo.
    RevoltYouTubeFragment frag = new RevoltYouTubeFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields are assigned only when a non-empty ID can be derived, so a URL with no path
        // segments leaves them unset.
        String tempYouTubeID = getYouTubeVideoIDFromURL(getArguments()
                .getString(ARG_VIDEO_URL));
        if (!TextUtils.isEmpty(tempYouTubeID)) {
            mYoutubeVideoId = tempYouTubeID;
            mVideoURL = getArguments().getString(ARG_VIDEO_URL);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogWrap.d(TAG, "onViewCreated");
        // Only logs; the code that later dereferences the container will still fail.
        if (mViewContainer == null) {
            Log.e(TAG,
                    "Must call setContainerView before Fragment is visible.");
        }

        // Replays the URL stored with its ID before the fragment was attached, so mVideoURL keeps
        // the URL.
        if (!TextUtils.isEmpty(mYoutubeVideoId)) {
            onPlayVideo(mVideoURL);
        }

        // onConfigurationChanged only sees later rotations, so a fragment created in landscape
        // sets up toggling here.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupUIToggling();
        }

    }

    /**
     * Returns null for a null URL, or the URI's last path segment otherwise.
     */
    private String getYouTubeVideoIDFromURL(String videoUrl) {
    String result = null;
        if (videoUrl != null) {
          Uri resultUri = Uri.parse(videoUrl);
          result = resultUri.getLastPathSegment();
        }
        return result;
    }

    /**
     * Must run before onAttach for the action bar to reach the layout, and before onViewCreated to
     * avoid the error log.
     */
    public void setContainerView(ActionBarPaddedFrameLayout v) {
        LogWrap.d(
                TAG,
                "setContainerView " + (v == null ? "Null paddedlayout"
                        : "Padded layout ready."));
        mViewContainer = v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        LogWrap.d(TAG, "onAttach");
        if (mViewContainer != null) {
            mViewContainer.setActionBar(getActivity().getActionBar());
        }
    }

    /**
     * Records the URL and ID first. If the fragment is not attached yet, it stops there and
     * onViewCreated replays the stored URL. Otherwise it starts player initialization, and the
     * result arrives in onInitializationSuccess, which loads whatever ID is current at that
     * moment.
     */
    @Override
    public void onPlayVideo(String videoURL) {
        LogWrap.d(TAG, "onPlayVideo " + videoURL);
        mVideoURL = videoURL;
        Uri resultUri = Uri.parse(videoURL);
        mYoutubeVideoId = resultUri.getLastPathSegment();
        if (getActivity() == null) {
            LogWrap.d(TAG, "fragment not ready yet..");
        } else {
            // The API key comes from a string resource, and this fragment receives the
            // initialization result.
            initialize(getActivity().getString(R.string.youtube_api_key), this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending hide would run against the destroyed activity.
        mHideHandler.removeCallbacks(mHideRunnable);
        // Detaches the visibility listener so the hider no longer calls back into this fragment's
        // activity.
        if (mSystemUiHider != null) {
            mSystemUiHider
                    .setOnVisibilityChangeListener(null);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
            YouTubeInitializationResult errorReason) {
        LogWrap.d(TAG, "onInitializationFailure " + errorReason.name());
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
            YouTubePlayer youTubePlayer, boolean wasRestored) {
        LogWrap.d(TAG, "onInitializationSuccess");
        // Hides the player's fullscreen button, lets the player manage system UI in fullscreen,
        // registers both listeners, then loads the stored ID.
        mYouTubePlayer = youTubePlayer;
        mYouTubePlayer.setPlaybackEventListener(this);
        mYouTubePlayer.setShowFullscreenButton(false);
        mYouTubePlayer.setPlayerStateChangeListener(this);
        mYouTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);
        mYouTubePlayer.loadVideo(mYoutubeVideoId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Each switch to landscape builds a new SystemUiHider through setupUIToggling.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupUIToggling();
        } else {
            // In portrait the listener is swapped for one that only re-shows the action bar, and
            // the system UI is forced visible.
            if (mSystemUiHider != null) {
                LogWrap.d(TAG, "Show system UI.");
                mSystemUiHider
                        .setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
                            @Override
                            public void onVisibilityChange(boolean visible) {
                                if (visible) {
                                        getActivity().getActionBar()
                                                .show();
                                }
                            }
                        });
                mSystemUiHider.show();
            }
            // Padding is cleared one second later, posted on the container. Any pending auto-hide
            // is cancelled so the bars stay visible in portrait.
            mViewContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogWrap.l("setEnablePadding false false");
                    mViewContainer
                            .setEnablePadding(false, false);
                }
            }, 1000);
            mHideHandler.removeCallbacks(mHideRunnable);
        }
    }
    
    /**
     * Needs getView() and mViewContainer to be non-null, so it can run only after the view exists.
     * Each call replaces the hider and the click listener on the fragment's view.
     */
    protected void setupUIToggling() {

	mSystemUiHider = SystemUiHider.getInstance(getActivity(),
		mViewContainer, SystemUiHider.FLAG_HIDE_NAVIGATION);
	mSystemUiHider.setup();
	mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	    @Override
	    public void onVisibilityChange(boolean visible) {
		LogWrap.d(TAG, "onVisibilityChange");
		// Below API 18 the padding and action bar are left alone, and only the auto-hide is
		// re-armed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		    // Toggle the padding and the action bar along with the system UI.
		    if (visible) {
			mViewContainer.setEnablePadding(true, true);
			getActivity().getActionBar().show();
		    } else {
			mViewContainer.setEnablePadding(false, false);
			getActivity().getActionBar().hide();
		    }
		}
		if (visible) {
		    delayedHide(AUTO_HIDE_DELAY_MILLIS);
		}
	    }
	});

	// Set up the user interaction to manually show or hide the system UI.
	getView().setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		mSystemUiHider.toggle();
	    }
	});
	// Hides the UI 100 ms after setup, so it starts hidden.
	delayedHide(100);
    }

    /**
     * The Handler binds to the looper of the thread that constructs the fragment.
     */
    Handler mHideHandler = new Handler();
    /**
     * Reads mSystemUiHider, which setupUIToggling always sets before the first call to
     * delayedHide.
     */
    Runnable mHideRunnable = new Runnable() {
	@Override
	public void run() {
	    mSystemUiHider.hide();
	}
    };
    
    /**
     * Schedules a call to hide() in [delay] milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
	// Removing first keeps one hide pending at most. If the UI shows at t=0 and again at t=1s, the
	// hide moves from t=3s to t=4s.
	mHideHandler.removeCallbacks(mHideRunnable);
	mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }
    
    @Override
    public void setPlaybackFinishedListener(VideoDetailFragment listener) {
        mListener = listener;
    }
  
    @Override
    public void onBuffering(boolean isBuffering) {
	// Reports BUFFERING whether isBuffering is true or false.
	AnalyticsManager.getInstance().trackVideoPlayerState(AnalyticsManager.VideoPlayerState.BUFFERING, mYouTubePlayer.getCurrentTimeMillis());
    }
  
    @Override
    public void onPaused() {
	LogWrap.l();
	AnalyticsManager.getInstance().trackVideoPlayerState(AnalyticsManager.VideoPlayerState.PAUSED, mYouTubePlayer.getCurrentTimeMillis());
    }
  
    @Override
    public void onPlaying() {
	
    }
  
    @Override
    public void onSeekTo(int position) {
      
    }
  
    @Override
    public void onStopped() {
        LogWrap.d(TAG, "onStopped");
	
    }
  
    @Override
    public void onAdStarted() {
      
    }
  
    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
        LogWrap.d(TAG, "onError");
    }
  
    @Override
    public void onLoaded(String videoId) {
      
    }
  
    @Override
    public void onLoading() {
	// Loading is also reported as BUFFERING.
	AnalyticsManager.getInstance().trackVideoPlayerState(AnalyticsManager.VideoPlayerState.BUFFERING, mYouTubePlayer.getCurrentTimeMillis());
      
    }
  
    /**
     * Ends the analytics playlist if this was the last video, then reports STOPPED. With a
     * listener, it also releases the player, clears padding and notifies the listener, in that
     * order.
     */
    @Override
    public void onVideoEnded() {
        LogWrap.d(TAG, "onVideoEnded");

	final AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
	if (mListener != null && mListener.isLastVideoInPlaylist()) {
	    analyticsManager.endPlaylist();
	}
	
	onTrackVideoStop();
	
	if (mListener != null) {
	    // The player is released before the listener is told, so it must not be used afterwards.
	    mYouTubePlayer.release();
	    mViewContainer.setEnablePadding(false, false);
	    mListener.onPlaybackFinished();
	}
    }
    
    @Override
    public void onVideoStarted() {
	if (mListener != null) {
	    // Clip length and episode length both use the player's duration.
	    AnalyticsManager.getInstance().trackClipStart(
		    new RevoltCommonClipBuilder().clipNumber(mListener.getCurrentClipPosition())
		    .contentId(mListener.getCurrentVideoFeedId())
		    .length(mYouTubePlayer.getDurationMillis())
		    .episodeLength(mYouTubePlayer.getDurationMillis())
		    .episodeTitle(mListener.getCurrentVideoTitle())
		    .url(mVideoURL));
	}
	    // PLAYING is reported even when no listener is set.
	    AnalyticsManager.getInstance().trackVideoPlayerState(AnalyticsManager.VideoPlayerState.PLAYING, mYouTubePlayer.getCurrentTimeMillis());
    }

    @Override
    public void onTrackVideoStop() {
	    AnalyticsManager.getInstance().trackVideoPlayerState(AnalyticsManager.VideoPlayerState.STOPPED, mYouTubePlayer.getCurrentTimeMillis());
    }
    
}
