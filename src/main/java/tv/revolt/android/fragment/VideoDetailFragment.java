/*
 * Shows one video from a content-provider row, plays it in a YouTube or HLS child player chosen by
 * its playback URL, and steps through a playlist of row ids when a clip ends. onCreate reads the
 * arguments. onCreateView attaches the info fragment and a player and starts the loaders. The
 * video loader fills the title, URLs, image, share intent and analytics fields, then calls
 * startPlayback unless the enter animation is still running; in that case the animation's end
 * calls it. Players report back through onPlaybackFinished, which points mVideoUri at the next
 * playlist id and restarts the video loader, so the same load-then-play path repeats.
 */
package tv.revolt.android.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.npike.android.cursorloader.CursorLoaderBuilder;
import net.npike.android.cursorloader.SelectPart;
import net.npike.android.cursorloader.Selection;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.provider.RevoltContract;
import tv.revolt.android.service.RevoltSyncService;
import tv.revolt.android.util.CompatContentUris;
import tv.revolt.android.util.LogWrap;
import tv.revolt.android.util.SimpleAnimationListener;
import tv.revolt.android.util.analytics.AnalyticsManager;
import tv.revolt.android.util.analytics.PageBuilder;
import tv.revolt.android.util.analytics.PlaylistBuilder;

public class VideoDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Loader ids; onLoadFinished treats any id other than VIDEO_LOADER as the playlist result.
	 */
	private static final int VIDEO_LOADER = 0;
	private static final int VIDEOS_LIST_LOADER = 1;
	
	/**
	 * Contract each player child fragment meets; the fragment registers itself for finish
	 * callbacks, then hands over the URL to play.
	 */
	public interface VideoPlayerFrag  {
		
		public void setPlaybackFinishedListener(VideoDetailFragment videoFrag);
		public void onPlayVideo(String videoKey);
		public void onTrackVideoStop();
		
	}

	private static final String ARG_VIDEO_URI = "video_uri";
	private static final String ARG_SCREEN_LOCATION = "screen_location";
	private static final String ARG_WIDTH = "width";
	private static final String ARG_HEIGHT = "height";
	private static final String ARG_FEED_ID = "feed_id";

	private static final String TAG_FRAG_VIDEO_INFO = "frag_video_info";
	private static final String TAG_FRAG_YOUTUB_VIDEO = "frag_youtube_video";
	private static final String TAG_FRAG_HLS_VIDEO = "frag_hls_video";
	/**
	 * Row of the shown video; set from the arguments, or built from the loaded row's _ID when only
	 * a feed id was given.
	 */
	private Uri mVideoUri;
	private String mCurrentVideoFeedId;
	
	/**
	 * Both players are kept; mVideoFrag points at whichever is attached to the player container.
	 */
	private AnalyticsHLSFragment mHLSVideoFrag;
	private RevoltYouTubeFragment mYouTubeVideoFrag;
	private VideoPlayerFrag 	mVideoFrag;

	private ImageView mImageViewVideo;
	private TextView mTextViewViewCount;
	
	private RelativeLayout mRelativeLayoutVideoWrap;

	private int mVideoViewCount = 0;
	private String mVideoImage;
	
	/**
	 * Thumbnail screen rect from the list, used as start and end point of the zoom animations.
	 */
	private int mThumbnailLeft;
	private int mThumbnailTop;
	private int mThumbnailWidth;
	private int mThumbnailHeight;
	/**
	 * Offset and scale that map the full-size image back onto the thumbnail; refreshed by
	 * computeThumbnailDeltas.
	 */
	protected int mLeftDelta;
	protected int mTopDelta;
	protected float mWidthScale;
	protected float mHeightScale;
	private static final TimeInterpolator sDecelerator = new DecelerateInterpolator();
	/**
	 * Milliseconds for every enter and exit animation.
	 */
	private static final int ANIM_DURATION = 2500;
	/**
	 * True only when screen-location arguments were given.
	 */
	private boolean mShouldAnimate;
	private ColorDrawable mBackground;
	private View mFrameLayoutDetail;
	/**
	 * Chooses SHOW or VIDEO analytics category; true when the row's content_type equals "shows",
	 * ignoring case.
	 */
	private boolean mIsShow;
	/**
	 * Layout params captured before any landscape switch so switchToPortrait can restore them.
	 */
	private LinearLayout.LayoutParams paramsNotFullscreen;
	protected String mVideoPlaybackURL;
	private VideoInfoFragment mVideoDetailFrag;
	private String mVideoMediaId;
	/**
	 * URL read from the latest loaded row; startPlayback compares it with mCurrentPlayingURL to
	 * skip a URL that is already playing.
	 */
	private String mPendingVideoPlaybackURL;
	
	/**
	 * Starts true so a row that loads mid-animation waits; onCreate clears it when there is no
	 * animation.
	 */
	private boolean mAnimationRunning = true;
	private String mVideoTitle;
	private String mVideoTeaser;
	private VideoType mVideoType;
	private String mCurrentPlayingURL;

	private MenuItem mItemVideoInfo;

	/**
	 * Kept so a share intent built before the menu exists can be applied in onCreateOptionsMenu.
	 */
	private Intent mLastShareIntent;

	private ShareActionProvider mShareActionProvider;

	/**
	 * Guards attemptToSyncVideo so one video triggers at most one sync request until it is reset.
	 */
	private boolean mHasSynched;

	public enum VideoType {

		YOUTUBE,
		HLS,
		WEBVIEW,
		UNKNOWN
	}

	/**
	 * Builds a fragment for a known row with no enter animation.
	 */
	public static VideoDetailFragment getInstance(Uri videoUri) {
		VideoDetailFragment frag = new VideoDetailFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_VIDEO_URI, videoUri);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * _IDs of the playlist in cursor order; null until the playlist loader delivers.
	 */
	private ArrayList<Long> mFeedIdsToPlay;
	
	
	/**
	 * Stores the thumbnail's screen position and size, whose presence turns on the enter animation
	 * in onCreate.
	 */
	public static VideoDetailFragment getInstance(int[] thumbnailLocation, int thumbnailWidth, int thumbnailHeight, int position, Uri videoUri) {
		VideoDetailFragment frag = new VideoDetailFragment();
		Bundle args = new Bundle();
		args.putIntArray(ARG_SCREEN_LOCATION, thumbnailLocation);
		args.putInt(ARG_WIDTH, thumbnailWidth);
		args.putInt(ARG_HEIGHT, thumbnailHeight);
		args.putParcelable(ARG_VIDEO_URI, videoUri);
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Builds a fragment that locates its row by feed id; the video loader then queries FeedContent
	 * by that id.
	 */
	public static VideoDetailFragment getInstance(String feedId) {
		VideoDetailFragment frag = new VideoDetailFragment();
		Bundle args = new Bundle();
		args.putString(ARG_FEED_ID, feedId);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mVideoUri = getArguments().getParcelable(ARG_VIDEO_URI);
		mCurrentVideoFeedId = getArguments().getString(ARG_FEED_ID);
		// Only the presence of the location key is checked; width and height are read from the
		// same arguments.
		mShouldAnimate = getArguments().containsKey(ARG_SCREEN_LOCATION);
		if(mShouldAnimate ) {
			mThumbnailLeft = getArguments().getIntArray(ARG_SCREEN_LOCATION)[0];
			mThumbnailTop = getArguments().getIntArray(ARG_SCREEN_LOCATION)[1];
			mThumbnailWidth = getArguments().getInt(ARG_WIDTH);
			mThumbnailHeight = getArguments().getInt(ARG_HEIGHT);
		}else {
			// Without an animation nothing else would clear the flag, and playback would never
			// start from the loader.
			mAnimationRunning = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// attempt a sync whenever this screen is resumed with a known feed id.
		if(!TextUtils.isEmpty(mCurrentVideoFeedId)) {
			attemptToSyncVideo();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_video_detail, container, false);
		
		mRelativeLayoutVideoWrap = (RelativeLayout)v.findViewById(R.id.relativeLayoutVideoWrap);

		mImageViewVideo = (ImageView)v.findViewById(R.id.imageViewVideo);
		mTextViewViewCount = (TextView)v.findViewById(R.id.textViewViewCount);
		mFrameLayoutDetail = v.findViewById(R.id.fragment_placeholder_details);
		// Captured here, before switchToLandscape can replace them.
		paramsNotFullscreen = (LinearLayout.LayoutParams) mRelativeLayoutVideoWrap.getLayoutParams();
		
		// The info fragment is replaced on every view creation, so it is fresh whether or not
		// state was restored.
		mVideoDetailFrag = VideoInfoFragment.getInstance();
		getFragmentManager().beginTransaction()
		.replace(R.id.fragment_placeholder_details, mVideoDetailFrag, TAG_FRAG_VIDEO_INFO)
		.commit();




		initBackgroundColor(v);
		
		// Hidden until the view count is known; onVideoInfoLoaderFinished fades it in.
		mTextViewViewCount.setAlpha(0.0f);
		// On first creation the HLS player is attached as the default; startPlayback swaps it if
		// the URL needs YouTube.
		if (savedInstanceState == null) {
			initVideoFragments();
			getFragmentManager().beginTransaction()
			.replace(R.id.youtube_fragment,mHLSVideoFrag, TAG_FRAG_HLS_VIDEO)
			.commitAllowingStateLoss();
		}else {
			// The restored player is found by tag; the other comes back null because it was never
			// attached.
			mHLSVideoFrag = (AnalyticsHLSFragment) getFragmentManager().findFragmentByTag(TAG_FRAG_HLS_VIDEO);
			mYouTubeVideoFrag = (RevoltYouTubeFragment) getFragmentManager().findFragmentByTag(
			TAG_FRAG_YOUTUB_VIDEO);
			// Only one player is ever attached, so the other is created again; it is added only
			// when toggleVideoFragments runs. The restored one stays the current player.
			if (mHLSVideoFrag == null || mYouTubeVideoFrag == null){
				initVideoFragments();
			}
		}

		// onConfigurationChanged does not run for the starting orientation, so landscape is
		// applied here.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			switchToLandscape();
		}



		// The playlist is derived from the base of mVideoUri, so it is only queried when a URI was
		// passed in.
		if(mVideoUri != null)
			getLoaderManager().initLoader(VIDEOS_LIST_LOADER, null, this);
		getLoaderManager().initLoader(VIDEO_LOADER, null, this);
		
		return v;
	}

	/**
	 * Creates missing players, points both at the shared container and at this fragment for finish
	 * callbacks, and takes YouTube as current only if it is already added.
	 */
	private void initVideoFragments() {
		LogWrap.l();
		if (mHLSVideoFrag == null) mHLSVideoFrag = AnalyticsHLSFragment.getInstance();
		// mRelativeLayoutVideoWrap must be an ActionBarPaddedFrameLayout, or this cast throws.
		mHLSVideoFrag.setContainerView((RevoltYouTubeFragment.ActionBarPaddedFrameLayout)mRelativeLayoutVideoWrap);
		if (mYouTubeVideoFrag == null) mYouTubeVideoFrag = RevoltYouTubeFragment.getInstance();
		mYouTubeVideoFrag.setContainerView((RevoltYouTubeFragment.ActionBarPaddedFrameLayout)mRelativeLayoutVideoWrap);
		mHLSVideoFrag.setPlaybackFinishedListener(this);
		mYouTubeVideoFrag.setPlaybackFinishedListener(this);
		mVideoFrag = mYouTubeVideoFrag.isAdded() ? mYouTubeVideoFrag : mHLSVideoFrag;
	}
	
	/**
	 * Swaps the attached player only when the needed type differs from the current one; otherwise
	 * it just commits an empty transaction.
	 */
	private void toggleVideoFragments( boolean nextIsHLS ) {
		LogWrap.l("toggleVideoFragments " + nextIsHLS) ;
		// The HLS player is reset on every switch, even when HLS stays current.
		mHLSVideoFrag.reset();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if (nextIsHLS) {
			if (mVideoFrag instanceof RevoltYouTubeFragment) {
				transaction = transaction.remove(mYouTubeVideoFrag);
				transaction = transaction.replace(R.id.youtube_fragment,mHLSVideoFrag, TAG_FRAG_HLS_VIDEO);
			}
			mVideoFrag = mHLSVideoFrag;
		}else {
			if(mVideoFrag instanceof AnalyticsHLSFragment) {
				transaction = transaction.remove(mHLSVideoFrag);
				transaction = transaction.replace(R.id.youtube_fragment,mYouTubeVideoFrag, TAG_FRAG_YOUTUB_VIDEO);
			}
			mVideoFrag = mYouTubeVideoFrag;
		}
		// Allows state loss because this can run from loader and animation callbacks after state
		// is saved.
		transaction.commitAllowingStateLoss();
	}
	
	protected View getPreviewImageView() {
		return mImageViewVideo;
	}

	/**
	 * The background's alpha is animated by the enter and exit animations.
	 */
	private void initBackgroundColor(View v) {
		mBackground = new ColorDrawable(Color.BLACK);
		v.setBackgroundDrawable(mBackground);
	}



	/**
	 * The thumbnail's offset from the image's place on screen, and its size over the image's.
	 */
	private void computeThumbnailDeltas() {
		int[] screenLocation = new int[2];
		mImageViewVideo.getLocationOnScreen(screenLocation);
		// Example: thumbnail at (40, 300), image at (0, 150), giving deltas 40 and 150.
		mLeftDelta = mThumbnailLeft - screenLocation[0];
		mTopDelta = mThumbnailTop - screenLocation[1];
		// Needs the image laid out; with a width or height of 0 the float division yields
		// Infinity. Example: 200 / 1080 is about 0.185.
		mWidthScale = (float) mThumbnailWidth / mImageViewVideo.getWidth();
		mHeightScale = (float) mThumbnailHeight / mImageViewVideo.getHeight();
	}

	/**
	 * Places the full-size image exactly over the thumbnail, then animates it back to its own
	 * place while the background and details fade in.
	 */
	public void startEnterAnimation() {
		computeThumbnailDeltas();
		// Pivot at the top-left corner so the scale and the translation share the same origin.
		mImageViewVideo.setAlpha( 0.1f);
		mImageViewVideo.setPivotX(0f);
		mImageViewVideo.setPivotY(0f);
		mImageViewVideo.setScaleX( mWidthScale);
		mImageViewVideo.setScaleY( mHeightScale);
		mImageViewVideo.setTranslationX((float) mLeftDelta);
		mImageViewVideo.setTranslationY((float) mTopDelta);


		mFrameLayoutDetail.setAlpha(0.0f);

		// Fades the black background from transparent to opaque over the same duration.
		ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0, 255);
		bgAnim.setDuration(ANIM_DURATION);
		bgAnim.start();

		mImageViewVideo.animate()
		.setDuration(ANIM_DURATION)
		.scaleX(1)
		.scaleY(1)
		.setInterpolator(sDecelerator)
		.translationX(0)
		.translationY(0)
		.alpha(1.0f)
		.setListener(new SimpleAnimationListener() {
			// Playback starts only here when animating; a row loaded earlier was held back by
			// mAnimationRunning.
			@Override
			public void onAnimationEnd(Animator animation) {
				mAnimationRunning = false;
				startPlayback();
			}
		});

		// Details fade in 200 ms after the image starts moving.
		mFrameLayoutDetail.animate()
		.alpha(1.0f)
		.setStartDelay(200)
		.setDuration(ANIM_DURATION)
		.start();
	}

	/**
	 * Removes the player first so video stops, then runs the enter animation in reverse back onto
	 * the thumbnail.
	 */
	public void startExitAnimation() {
		if (mVideoFrag != null) {
			LogWrap.l("removing video fragment.");
			getFragmentManager().beginTransaction().remove((Fragment) mVideoFrag).commit();
		}
		
		
		ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0);
		bgAnim.setDuration(ANIM_DURATION);
		bgAnim.start();
		// Deltas are recomputed because the image may have moved or resized since entry.
		computeThumbnailDeltas();
		mImageViewVideo.setPivotX(0f);
		mImageViewVideo.setPivotY(0f);
		mImageViewVideo.animate().setDuration(ANIM_DURATION)
		.scaleX( mWidthScale)
		.scaleY( mHeightScale)
		.alpha(0.0f)
		.translationX((float) mLeftDelta)
		.translationY((float) mTopDelta)
		.setListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The activity is told the exit finished only if it implements the listener;
				// otherwise the ClassCastException is swallowed.
				try {
					if(getActivity() != null) {
						((ArticleDetailFragment.DetailAnimationListener)getActivity()).onDetailExitAnimationComplete();
					}
				}catch(ClassCastException e) {

				}
			}
		}
		).start();
		LogWrap.l("animate back to height " + mThumbnailHeight);


		mFrameLayoutDetail.animate()
		.alpha(0.0f)
		.setDuration(ANIM_DURATION)
		.start();

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader;
		switch(id) {
		// The video query uses mVideoUri as given, or FeedContent filtered on feed_id when only a
		// feed id is known.
		case VIDEO_LOADER:
			if(mVideoUri != null) {
				LogWrap.l("onCreateLoader " + mVideoUri);
				loader = new CursorLoaderBuilder(getActivity(), mVideoUri)
				.build();
				break;
			}else if(!TextUtils.isEmpty(mCurrentVideoFeedId)) {
				loader = new CursorLoaderBuilder(getActivity(), RevoltContract.FeedContent.CONTENT_URI)
				.select(new SelectPart.Builder().column("FeedContent.feed_id").isEqualTo(mCurrentVideoFeedId))
				.build();
				break;
			}
			// without a uri or feed id, falls through to the playlist query
		default:
			// Playlist query: the row URI without its id, projecting only _ID.
			Uri baseContentUri = CompatContentUris.withoutAppendedId(mVideoUri);
			CursorLoaderBuilder cursorLoaderBuilder = new CursorLoaderBuilder(getActivity(), baseContentUri);
			// Under the Video content URI every row is listed.
			if (baseContentUri.equals(RevoltContract.Video.CONTENT_URI)) {
				cursorLoaderBuilder = cursorLoaderBuilder.addProjectionColumn(BaseColumns._ID);
			}else {
				// Other tables list only rows whose media_video contains "youtube.com" or ".m3u8".
				LogWrap.l("matched the feed");
				cursorLoaderBuilder = cursorLoaderBuilder.addProjectionColumn(BaseColumns._ID);
				cursorLoaderBuilder = cursorLoaderBuilder.select(new Selection.Builder().select(new SelectPart.Builder().column("media_video").isLike("%"+"youtube"+".com%"))
						.or(new SelectPart.Builder().column("media_video").isLike("%"+".m3u8"+"%")));
			}
			loader = cursorLoaderBuilder.build();
			break;
		
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		LogWrap.l("id " + loader.getId());
		if(loader.getId() == VIDEO_LOADER) {
			onVideoInfoLoaderFinished(cursor);
		}else {
			onPlaylistLoaderFinished(cursor);
		}
	}

	/**
	 * Ensures the playlist is reported to analytics once per fragment even if the cursor is
	 * redelivered.
	 */
	private boolean mTrackingPlaylist;

	private void onPlaylistLoaderFinished(Cursor cursor) {
		LogWrap.l("video list results: " + cursor.getCount());
		// The clip count comes from the first cursor delivered.
		if(!mTrackingPlaylist) {
			mTrackingPlaylist = true;
			AnalyticsManager.getInstance().trackNewPlaylist(new PlaylistBuilder().numClips(cursor.getCount()));
		}
		// The list is rebuilt on each delivery, so it always mirrors the latest cursor.
		mFeedIdsToPlay = new ArrayList<Long>();
		// A cursor delivered again has been read to its end before.
		cursor.moveToPosition(-1);
		while(cursor.moveToNext()) {
			long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
			mFeedIdsToPlay.add(id);
		}
		// The playing clip's index, 0 when it isn't listed.
		mCurrentClipPosition = Math.max(0, mFeedIdsToPlay.indexOf(CompatContentUris.parseId(mVideoUri)));
	}

	/**
	 * Reads the first row only, using getColumnIndexOrThrow with fallbacks because Video rows and
	 * FeedContent rows have different columns.
	 */
	private void onVideoInfoLoaderFinished(Cursor cursor) {
		LogWrap.l();
		if(cursor.moveToFirst()) {

			mCurrentVideoFeedId = cursor.getString(cursor.getColumnIndex("feed_id"));
			long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
			// Only the feed-id path reaches here with no URI; the rebuilt URI lets the playlist
			// and next-clip logic use parseId.
			if(mVideoUri == null) {
				mVideoUri = ContentUris.withAppendedId(RevoltContract.FeedContent.CONTENT_ID_URI_BASE, id);
				LogWrap.l("Overriding video uri with: "+mVideoUri);
			}
			try{
				mIsShow = cursor.getString(cursor.getColumnIndexOrThrow("content_type")).equalsIgnoreCase("shows");
			}catch(IllegalArgumentException e) {
				mIsShow = false;
			}
			mVideoTitle = cursor.getString(cursor.getColumnIndex("title"));
			mVideoTeaser = cursor.getString(cursor.getColumnIndex("teaser"));
			String feedId = cursor.getString(cursor.getColumnIndex("feed_id"));
			mVideoViewCount = cursor.getInt(cursor.getColumnIndex("views"));
			// Without a video_id column, view reporting uses the feed id instead.
			try{
				mVideoMediaId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
			}catch(IllegalArgumentException e) {
				mVideoMediaId = mCurrentVideoFeedId;
			}
			mTextViewViewCount.setText(getString(R.string.video_view_count, mVideoViewCount));
			mTextViewViewCount.animate().alpha(1);
			
			// Image from media_alternate, or poster when that column is absent; non-empty values
			// are then resized for the screen width.
			mVideoImage = null;
			try {
				mVideoImage = cursor.getString(cursor.getColumnIndexOrThrow("media_alternate"));
			}catch(IllegalArgumentException e) {
				mVideoImage = cursor.getString(cursor.getColumnIndexOrThrow("poster"));
			}
			if(!TextUtils.isEmpty(mVideoImage)) {
				mVideoImage = RevoltApplication.getInstance().getImageWithScreenWidth(mVideoImage, getActivity());
			}
			
			String slug = null;
			try {
				slug = cursor.getString(cursor.getColumnIndexOrThrow("slug"));
			}catch(IllegalArgumentException e) {
				
			}
			// Both columns are tried in order, so media_url wins when a row has both.
			try {
				mPendingVideoPlaybackURL = cursor.getString(cursor.getColumnIndexOrThrow("media_video"));
			}catch(IllegalArgumentException e) {
			}
			try {
				mPendingVideoPlaybackURL = cursor.getString(cursor.getColumnIndexOrThrow("media_url"));
			}catch(IllegalArgumentException e) {
			}
			
			// Creator from media_creator, or from creator when that column is absent.
			mMediaCreator = null;
			try {
				mMediaCreator = cursor.getString(cursor.getColumnIndexOrThrow("media_creator"));
			}catch(IllegalArgumentException e) {
				mMediaCreator = cursor.getString(cursor.getColumnIndex("creator"));
			}
			
			String revoltUrl;
			// Share URL: built from the slug when present, otherwise revolt_url, otherwise a
			// string resource built from the feed id.
			if (TextUtils.isEmpty(slug)){
				revoltUrl = cursor.getString(cursor.getColumnIndex("revolt_url"));
				if (TextUtils.isEmpty(revoltUrl)) {
					revoltUrl = getString(R.string.video_share_url, feedId);
				}
			}else {
				// Example: slug " my clip " becomes "my%20clip" after trimming and replacing
				// spaces.
				revoltUrl = RevoltApplication.buildShareUrl("video", slug.trim().replaceAll(" ", "%20"), feedId);
			}
			
			getActivity().getActionBar().setTitle( mVideoTitle );
			mVideoDetailFrag.setVideoUri( mVideoUri );
			// The share text embeds the title with HTML tags stripped and the share URL.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title, "Video"));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, Html.fromHtml(mVideoTitle).toString(), revoltUrl, getString(R.string.app_name)) );
			setShareIntent(intent);

			
			// While the enter animation runs, its end listener starts playback instead.
			if(!mAnimationRunning) {
				LogWrap.l("Getting ready to start playback...");
				startPlayback();
			}

			// Requests a sync once per loaded video; attemptToSyncVideo sets the flag to true.
			if(!mHasSynched) {
				mHasSynched = false;
				attemptToSyncVideo();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	private void attemptToSyncVideo() {
		LogWrap.l(""+mHasSynched);
		// Both onResume and the loader call this; the flag keeps it to a single service start.
		if(!mHasSynched) {
			mHasSynched = true;
			LogWrap.l("Attempting to sync to get fresh content.");
			Intent serviceIntent = new Intent(getActivity(), RevoltSyncService.class);
			serviceIntent.putExtra(RevoltSyncService.EXTRA_FEED_ID, mCurrentVideoFeedId);
			// Rows under the Video content URI sync as gallery items; everything else, including a
			// null URI, syncs as an article.
			if (mVideoUri != null && (CompatContentUris.withoutAppendedId(mVideoUri)).compareTo(RevoltContract.Video.CONTENT_URI) == 0) {
				serviceIntent.setAction(RevoltSyncService.SERVICE_ACTION_GET_VIDEO_GALLERY_ITEM);
			}else {
				serviceIntent.setAction(RevoltSyncService.SERVICE_ACTION_GET_ARTICLE);
			}
			getActivity().startService(serviceIntent);
		}
	}

	/**
	 * Picks the player type from the playback url.
	 */
	public static VideoType getVideoType(String url) {
		// A URL containing "youtube.com" is YOUTUBE even if it also contains ".m3u8"; url must be
		// non-null, since contains on null throws.
		VideoType vType;
		if (url.contains("youtube.com")){
			vType = VideoType.YOUTUBE;
		}else {
			if (url.contains(".m3u8") || url.contains("uplynk"))
				vType = VideoType.HLS;
			else 
				vType = VideoType.WEBVIEW;
		}
		return vType;
	}

	protected String getVideoTitle() {
		return mVideoTitle;
	}

	protected String getVideoTeaser() {
		return mVideoTeaser;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		LogWrap.l("onCreateOptionsMenu");
		inflater.inflate(R.menu.menu_frag_video_detail, menu);
		MenuItem item = menu.findItem(R.id.menu_item_share);
		mItemVideoInfo = menu.findItem(R.id.menu_item_video_info);
		mShareActionProvider = (ShareActionProvider) item.getActionProvider();
		// Applies a share intent that was built before the menu existed.
		if(mLastShareIntent != null) {
			setShareIntent(mLastShareIntent);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The title is shown only in landscape; switchToLandscape hides the whole action bar there
		// anyway.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getActivity().getActionBar().setDisplayShowTitleEnabled(true);

		}else {
			getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		switch(item.getItemId()) {
		// The video info item is reported handled with no action taken.
		case R.id.menu_item_video_info:
			retVal = true;
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	private void setShareIntent(Intent shareIntent) {
		// Stored first so a later menu creation can reapply it.
		mLastShareIntent = shareIntent;
		if(mShareActionProvider != null) {
			LogWrap.l("updated share intent");
			mShareActionProvider.setShareIntent(shareIntent);
			// Every share is tracked as a generic share with "unknown" as the action, whatever
			// target is picked.
			mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
				
				@Override
				public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
					LogWrap.l();
					// tracks the generic share, not the specific app selected.
					AnalyticsManager.getInstance().trackPage(new PageBuilder(mIsShow?AnalyticsManager.Category.SHOW:AnalyticsManager.Category.VIDEO)
					.withType(mIsShow?AnalyticsManager.PageType.SHOW:AnalyticsManager.PageType.VIDEO)
					.withLabel("rtv_action_category","share")
					.withLabel("rtv_action","unknown")
					.withName(mVideoTitle));
					return false;
				}
			});
		}
	}

	/**
	 * Artist label for analytics, filled by onVideoInfoLoaderFinished.
	 */
	private String mMediaCreator;

	/**
	 * Plays mPendingVideoPlaybackURL once. A redelivered row with the same URL, as after a sync,
	 * is ignored; without a URL the poster image is shown instead.
	 */
	private void startPlayback() {
		
		if(!TextUtils.isEmpty(mPendingVideoPlaybackURL)) {
			if(!mPendingVideoPlaybackURL.equals(mCurrentPlayingURL)) {
				LogWrap.l(mPendingVideoPlaybackURL+" vs "+mCurrentPlayingURL);
				mCurrentPlayingURL = mPendingVideoPlaybackURL;
				// The preview image is hidden so the player fills the container.
				mImageViewVideo.setVisibility(View.GONE);
				mVideoType = getVideoType(mPendingVideoPlaybackURL);
				// WEBVIEW and UNKNOWN both use the YouTube player, as only HLS selects the HLS
				// one.
				if( mVideoType == VideoType.HLS) {
					toggleVideoFragments( true );
				}else {
					toggleVideoFragments( false );
				}
				
				// Reports the view with the media id; success and failure are both ignored.
				RevoltApplication.getInstance().getRevoltClient().onVideoViewed(mVideoMediaId, new Callback<Response>(){

					@Override
					public void success(Response retVal, Response response) {
					}


					@Override
					public void failure(RetrofitError error) {
					} });
				// mVideoFrag was just set by toggleVideoFragments, so this reaches the player
				// matching the URL type.
				mVideoFrag.onPlayVideo(mPendingVideoPlaybackURL);
				
				AnalyticsManager.getInstance().trackPage(new PageBuilder( mIsShow?AnalyticsManager.Category.SHOW:AnalyticsManager.Category.VIDEO)
				.withType(mIsShow?AnalyticsManager.PageType.SHOW:AnalyticsManager.PageType.VIDEO)
				.withName(mVideoTitle )
				.withLabel("rtv_video_location", "Revolt")
				.withCleanLabel("ns_st_pr", mVideoTitle )
				.withLabel("ns_st_ad", "0")
				.withLabel("rtv_video_author", "revolt")
				.withCleanLabel("rtv_video_title", mVideoTitle )
				.withLabel("rtv_video_id", mCurrentVideoFeedId)
				.withLabel("rtv_video_artist", mMediaCreator));
				}
			
		}else {
			// Reached when the row had no media_video or media_url value.
			LogWrap.l("no media url available, loader must not have finished yet.");
			Toast.makeText(getActivity(), "Unable to play video.", Toast.LENGTH_LONG).show();
			mImageViewVideo.setVisibility(View.VISIBLE);
			LogWrap.l(mVideoImage);
			// Shows the poster in place of a player.
			Picasso.with(getActivity()).load(mVideoImage).into(mImageViewVideo);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LogWrap.l("onConfigurationChanged");
		// Only landscape and portrait are handled; other orientations leave the layout as it is.
		if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			switchToLandscape();
		}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			switchToPortrait();
		}
	}

	protected void switchToPortrait() {
		getActivity().getActionBar().show();
		getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		// Restores the params captured in onCreateView.
		mRelativeLayoutVideoWrap.setLayoutParams(paramsNotFullscreen);
		mRelativeLayoutVideoWrap.requestLayout();
	}

	protected void switchToLandscape() {
		LogWrap.l("going to landscape");
		getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		getActivity().getActionBar().hide();
		// Fullscreen: the video wrap fills its parent while the action bar is hidden.
		LinearLayout.LayoutParams paramsFullscreen = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		mRelativeLayoutVideoWrap.setLayoutParams(paramsFullscreen);
		mRelativeLayoutVideoWrap.requestLayout();
	}

	
	/**
	 * Called by a player when a clip ends; advances to the next id in mFeedIdsToPlay and reloads,
	 * which replays through onVideoInfoLoaderFinished.
	 */
	public void onPlaybackFinished() {
		LogWrap.l("onPlaybackFinished");
		// Cleared so the next clip's load triggers its own sync.
		mHasSynched = false;
		if(getActivity() != null) {
			// -1 means no next clip; it stays so if the current id is last, absent, or the list is
			// null.
			long nextFeedId = -1;
			long currentVideoId = CompatContentUris.parseId(mVideoUri);
			
			if(mFeedIdsToPlay !=null) {
				for(int x=0; x<mFeedIdsToPlay.size(); x++) {
					// Example: list [12, 15, 20] with current 15 gives x = 1, next id 20, position
					// 2; current 20 leaves -1 and playback stops.
					if(mFeedIdsToPlay.get(x) == currentVideoId) {
						if(x<mFeedIdsToPlay.size()-1) {
							nextFeedId = mFeedIdsToPlay.get(++x);
							mCurrentClipPosition = x;
							break;
						}
					}
				}
			}
			
			// The new id is appended to the same base URI, so the next clip comes from the same
			// table.
			if(nextFeedId != -1) { 
				Uri baseUri = CompatContentUris.withoutAppendedId(mVideoUri);
				mVideoUri = CompatContentUris.withAppendedId(baseUri, nextFeedId);
				getLoaderManager().restartLoader(VIDEO_LOADER, null, this);
			}
		}
	}
	
	/**
	 * Index of the current clip in mFeedIdsToPlay; 0 when it isn't listed.
	 */
	private int mCurrentClipPosition;

	public int getCurrentClipPosition() {
		return mCurrentClipPosition;
	}
	
	/**
	 * True with no list, an empty list, or the current index at the end; for three clips, index 2.
	 */
	public boolean isLastVideoInPlaylist() {
		return (mFeedIdsToPlay == null || mFeedIdsToPlay.size() == 0 || mCurrentClipPosition == mFeedIdsToPlay.size()-1);
	}

	public String getCurrentVideoFeedId() {
		return mCurrentVideoFeedId;
	}
	
	public String getCurrentVideoTitle() {
		return mVideoTitle;
	}

	@Override
	public void onDestroy() {
		// Ends playlist and playback tracking as the fragment is destroyed.
		onActivityBackPressed();
		super.onDestroy();
	}

	public void onActivityBackPressed() {
		// Tracking ends only when a player was ever chosen.
		if(mVideoFrag != null){
			AnalyticsManager.getInstance().endPlaylist();
			mVideoFrag.onTrackVideoStop();
		}
	}

	

}
