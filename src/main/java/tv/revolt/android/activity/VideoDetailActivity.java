/*
 * Shows one video's detail in a VideoDetailFragment, optionally after a pre-roll video
 * interstitial ad. onCreate reads the launch extras and, unless the fragment manager restored a
 * detail fragment, either loads an ad whose listener callbacks drive what follows or adds the
 * fragment at once. A loaded ad is shown, and its close sets a flag that onPostResume turns into
 * playback; a failed ad starts playback directly. The fragment goes on the back stack, and an
 * empty back stack finishes the activity. When launched with a screen location, back and up run
 * the fragment's exit animation, and finishing follows from the animation callback with no window
 * transition.
 */
package tv.revolt.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MenuItem;

import com.tapit.advertising.TapItAdRequest;
import com.tapit.advertising.TapItAdvertising;
import com.tapit.advertising.TapItVideoInterstitialAd;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.fragment.ArticleDetailFragment;
import tv.revolt.android.fragment.VideoDetailFragment;
import tv.revolt.android.util.LogWrap;

/**
 * Activity for viewing the detail of a single Video item, presented by a
 * {@link VideoDetailFragment}. A video pre-roll ad may be shown first.
 *
 */
public class VideoDetailActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener,
        ArticleDetailFragment.DetailAnimationListener,
        TapItVideoInterstitialAd.TapItVideoInterstitialAdListener {
    private static final String TAG = "VODDetailActivity";

    private static final String TAG_VIDEO_DETAIL_FRAG = "frag_vod_detail";

    private static final String EXTRA_SCREEN_LOCATION = "screen_location";
    private static final String EXTRA_WIDTH = "width";
    private static final String EXTRA_HEIGHT = "height";
    private static final String EXTRA_LAYOUT = "layout";
    private static final String EXTRA_THE_FEED_VIDEO_URI = "the_feed_video_uri";
    private static final String EXTRA_FEED_ID = "feed_id";

    /**
     * True only when the intent carries a screen location, as the first getIntent overload adds;
     * it selects the animated fragment and the animated exit path.
     */
    private boolean mShouldAnimate;
    private VideoDetailFragment mVideoDetailFragment;
    private Uri mStartingVideoUri;
	private String mStartingFeedId;
    /**
     * Set by videoInterstitialDidClose, read in onPostResume and cleared in onPause, so one ad
     * close leads to a single playback start on the next resume.
     */
    private boolean mReturnedFromAd;

    /**
     * Passes the on-screen location, size and item layout of the tapped view so the fragment can
     * animate out of it.
     */
    public static Intent getIntent(Context c, int[] location, int width, int height, int layoutResId, Uri intentData) {
        Intent detailIntent = new Intent(c, VideoDetailActivity.class);
        detailIntent.putExtra(EXTRA_SCREEN_LOCATION, location);
        detailIntent.putExtra(EXTRA_WIDTH, width);
        detailIntent.putExtra(EXTRA_HEIGHT, height);
        detailIntent.putExtra(EXTRA_LAYOUT, layoutResId);
        detailIntent.putExtra(EXTRA_THE_FEED_VIDEO_URI, intentData);
        return detailIntent;
    }

    /**
     * Carries only a feed id; onStartVideoPlayback uses it only when no video Uri extra is
     * present.
     */
    public static Intent getIntent(Context context, String feedId) {
        Intent intent = new Intent(context, VideoDetailActivity.class);
        intent.putExtra(EXTRA_FEED_ID, feedId);
        return intent;
    }

    public static Intent getIntent(Context c, Uri intentData) {
        Intent detailIntent = new Intent(c, VideoDetailActivity.class);
        detailIntent.putExtra(EXTRA_THE_FEED_VIDEO_URI, intentData);
        return detailIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);

        setupActionBar();

        mShouldAnimate = getIntent().hasExtra(EXTRA_SCREEN_LOCATION);
        mStartingVideoUri = getIntent().getParcelableExtra(EXTRA_THE_FEED_VIDEO_URI);
        mStartingFeedId = getIntent().getStringExtra(EXTRA_FEED_ID);
        
        // With pre-rolls on, playback waits for the ad callbacks. Otherwise the detail fragment is
        // added at once. A detail fragment restored by the fragment manager plays on, with no ad.
        if (null == getSupportFragmentManager().findFragmentByTag(TAG_VIDEO_DETAIL_FRAG)) {
            if (RevoltApplication.getInstance().shouldShowVideoPreRolls()) {
                final String zoneId = getResources().
                    getString(R.string.tapit_video_interstitial_zone_id);
                TapItAdRequest.Builder builder =
                        TapItAdvertising.get().getAdRequestBuilder(zoneId);
                final TapItVideoInterstitialAd ad =
                        TapItAdvertising.get().getVideoInterstitialAd(this, builder.getTapItAdRequest());
                ad.setListener(this);
                ad.load();
            } else {
                onStartVideoPlayback(mStartingVideoUri, mStartingFeedId);
            }
        }

        // On a fresh start this field is set by onStartVideoPlayback; after recreation it must be
        // taken back from the fragment manager.
        if (null != savedInstanceState) {
            mVideoDetailFragment = (VideoDetailFragment) getSupportFragmentManager()
                    .findFragmentByTag(TAG_VIDEO_DETAIL_FRAG);
        }

        // Lets onBackStackChanged finish the activity once the fragment's back stack entry is
        // popped.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        LogWrap.l();

        // The ad close callback only sets the flag; the fragment is added here, once the activity
        // is resumed again and a fragment commit is allowed.
        if (mReturnedFromAd) {
            onStartVideoPlayback(mStartingVideoUri, mStartingFeedId);
        }
    }

    @Override
    protected void onPause() {
        mReturnedFromAd = false;
        super.onPause();
    }

    /**
     * Picks the factory: animated launches use the location extras (width and height default to 0,
     * layout to item_feed_video); otherwise a Uri extra wins over a feed id. If neither is present
     * (Uri extra missing and feed id null or empty), nothing is added.
     */
    private void onStartVideoPlayback(Uri uri, String feedId) {
        if (mShouldAnimate) {
            mVideoDetailFragment = VideoDetailFragment.getInstance(
                    getIntent().getIntArrayExtra(EXTRA_SCREEN_LOCATION),
                    getIntent().getIntExtra(EXTRA_WIDTH, 0), getIntent().getIntExtra(EXTRA_HEIGHT, 0),
                    getIntent().getIntExtra(EXTRA_LAYOUT, R.layout.item_feed_video), uri);
        } else {
            if (getIntent().hasExtra(EXTRA_THE_FEED_VIDEO_URI)) {
                mVideoDetailFragment = VideoDetailFragment.getInstance(uri);
            } else if (!TextUtils.isEmpty(feedId)) {
            	mVideoDetailFragment = VideoDetailFragment.getInstance(feedId);
            }
        }
        // Added to the back stack so that pressing back pops it, which empties the stack and
        // finishes through onBackStackChanged.
        if (mVideoDetailFragment != null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_placeholder, mVideoDetailFragment, TAG_VIDEO_DETAIL_FRAG).addToBackStack(null)
                    .commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape hides the action bar so the video can use the full screen; portrait shows it
        // again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActionBar().hide();
        } else {
            getActionBar().show();
        }
    }

    private void setupActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    public void onBackPressed() {
    	// The fragment is told about back first, whichever exit path follows.
    	if (mVideoDetailFragment != null) mVideoDetailFragment.onActivityBackPressed();
    	// In animated mode the fragment is not popped; finish arrives later through
    	// onDetailExitAnimationComplete.
    	if (mShouldAnimate && mVideoDetailFragment != null) {
            mVideoDetailFragment.startExitAnimation();
        } else {
            super.onBackPressed();
        }
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Unlike back, up neither notifies the fragment nor pops the back stack; the
                // non-animated case finishes directly.
                if (mShouldAnimate && mVideoDetailFragment != null) {
                    mVideoDetailFragment.startExitAnimation();
                } else {
                    finish();
                }
                consumed = true;
                break;
            }
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    public void finish() {
        super.finish();

        if (mShouldAnimate) {
            // Skip the default transition animation.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onBackStackChanged() {
        LogWrap.d(TAG, "onBackStackChanged " + getSupportFragmentManager().getBackStackEntryCount());

        // For example, one entry added in onStartVideoPlayback and popped by back leaves a count
        // of 0.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) finish();
    }

    @Override
    public void onDetailExitAnimationComplete() {
        finish();
    }

    @Override
    public void videoInterstitialActionWillLeaveApplication(TapItVideoInterstitialAd interstitial) {
        LogWrap.l();
    }

    @Override
    public void videoInterstitialDidClose(TapItVideoInterstitialAd interstitial) {
        LogWrap.l();
        mReturnedFromAd = true;
    }

    @Override
    public void videoInterstitialDidFail(TapItVideoInterstitialAd interstitial, String description) {
        LogWrap.l(description);
        // On failure no ad is shown, so playback starts right away, and not again in onPostResume.
        onStartVideoPlayback(mStartingVideoUri, mStartingFeedId);
    }

    @Override
    public void videoInterstitialDidLoad(TapItVideoInterstitialAd interstitial) {
        LogWrap.l();
        // Shown as soon as it loads; dismissing it sets mReturnedFromAd, and playback follows in
        // onPostResume.
        interstitial.show();
    }
}
