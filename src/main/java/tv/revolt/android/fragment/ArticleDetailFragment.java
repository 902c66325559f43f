/*
 * Shows one news article read from a content provider, looked up either by row URI or by a feed
 * id, with its header image, title, author, date and HTML body. The factory methods fill the
 * argument bundle, onCreate reads it back, and onCreateView starts loader 0, whose onLoadFinished
 * fills the views, starts a one-time article sync and loads the image three times through Picasso.
 * When a thumbnail's screen position was passed in, the first image load measures the laid-out
 * view and then animates it up from the thumbnail's bounds; startExitAnimation reverses this and
 * notifies the host activity. Scrolling either fades in an action bar title and protection, or
 * slides a fake split action bar in and out, depending on the action bar flag.
 */
package tv.revolt.android.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvofen.sharecustom.android.ShareCustom;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.npike.android.cursorloader.CursorLoaderBuilder;
import net.npike.android.cursorloader.SelectPart;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.activity.FullscreenPictureActivity;
import tv.revolt.android.activity.SingleArticleDetailActivity;
import tv.revolt.android.provider.RevoltContract;
import tv.revolt.android.service.RevoltSyncService;
import tv.revolt.android.util.CustomFont;
import tv.revolt.android.util.CustomTypefaceSpan;
import tv.revolt.android.util.LogWrap;
import tv.revolt.android.util.SimpleAnimationListener;
import tv.revolt.android.util.StylableString;
import tv.revolt.android.util.analytics.AnalyticsManager;
import tv.revolt.android.util.analytics.PageBuilder;
import tv.revolt.android.view.FontHelper;
import tv.revolt.android.view.FontTextView;
import tv.revolt.android.view.ObservableScrollView;

/**
 * Scroll callbacks come from the article's ObservableScrollView, and click callbacks come from the
 * image wrapper or the fake split action bar buttons, depending on the mode chosen in
 * onCreateView.
 */
public class ArticleDetailFragment extends AbsWebViewContentFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, ObservableScrollView.ScrollViewListener{
    private static final String ARG_SCREEN_LOCATION = "screen_location";
    private static final String ARG_WIDTH = "width";
    private static final String ARG_HEIGHT = "height";
    private static final int ANIM_DURATION = 500;
    private static final TimeInterpolator sDecelerator = new DecelerateInterpolator();
    private static final String ARG_NEWS_URI = "news_uri";
    private static final String ARG_CHANGE_ACTIONBAR_TITLE = "change_actionbar_title";
    private static final String ARG_FEED_ID = "feed_id";
    private String mTitle;
    private String mSlug;
    private String mContent;
    private Uri mUri;

    /**
     * Thumbnail bounds in screen pixels, taken from the arguments and read only when
     * mShouldAnimate is true.
     */
    private int mThumbnailTop;
    private int mThumbnailLeft;
    private int mThumbnailWidth;
    private int mThumbnailHeight;

    /**
     * Offsets and scales that map the full-size image back onto the thumbnail. They are computed
     * in the pre-draw step of onLoadFinished and are shared by the enter and exit animations.
     */
    protected int mTopDelta;
    protected int mLeftDelta;
    protected float mWidthScale;
    protected float mHeightScale = -1;
    /**
     * True while a show or hide animation of the fake split action bar runs, so onScrollChanged
     * does not start a second one on top of it.
     */
    protected boolean mIsAnimating;
    protected boolean mSplitABAnimating;
    
    private ImageView mImageViewArticleHeader;
    private FontTextView mTextViewActionbarTitle;
    private ImageView mImageViewFeedImageParallax;
    private ImageView mImageViewFeedImageParallax2;
    private TextView mTextViewTitle;
    private TextView mTextViewAuthor;
    private TextView mTextViewDate;
    private ObservableScrollView mScrollViewArticleContent;
    private View mActionBarProtection;
    private ColorDrawable mBackground;
    private DisplayMetrics mMetrics;
    private View mViewActionbarGradient;
    private String mCurrentImageURL;
    private DisplayMetrics mDisplayMetrics;
    /**
     * Set on the first successful image load, so a later onSuccess, for instance after the loader
     * delivers again, does not replay the enter animation.
     */
    protected boolean mHasAnimated;
    private ImageView mImageViewClose;
    private ImageView mImageViewShare;
    private View mFakeSplitAB;
    private ViewPropertyAnimator mAnimationFakeABShow;
    /**
     * True means the article drives the real action bar title. False means the fake split action
     * bar is used instead and the header image is hidden.
     */
    private boolean mShouldChangeABTitle;

    /**
     * True only for fragments built with a thumbnail screen location.
     */
    private boolean mShouldAnimate;
    private DetailAnimationListener mDetailAnimationLisener;

    /**
     * Starts as the argument value, then is replaced by the loaded row's feed_id. Sharing, syncing
     * and the fullscreen picture all use it.
     */
    private String mFeedId;

    /**
     * Title with the custom font span, built in onLoadFinished and shown as the action bar title
     * once the scroll passes the threshold.
     */
    private SpannableString mContentTitle;

    /**
     * Guards attemptToSyncArticle so each fragment instance starts the sync service at most once.
     */
    private boolean mHasSynched;


    
    /**
     * Builds the animated variant. The screenLocation array must hold the thumbnail's x at index 0
     * and y at index 1, as getLocationOnScreen fills it, and width and height are the thumbnail's
     * size in pixels.
     */
    public static ArticleDetailFragment getInstance(int[] screenLocation, int width, int height, Uri newsUri, boolean shouldAffectActionbar) {
        ArticleDetailFragment frag = new ArticleDetailFragment();
        Bundle args = new Bundle();
        args.putIntArray(ARG_SCREEN_LOCATION, screenLocation);
        args.putInt(ARG_WIDTH, width);
        args.putInt(ARG_HEIGHT, height);
        args.putParcelable(ARG_NEWS_URI, newsUri);
        args.putBoolean(ARG_CHANGE_ACTIONBAR_TITLE, shouldAffectActionbar);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Non-animated variant that lets the article drive the action bar title.
     */
    public static ArticleDetailFragment getInstance(Uri newsUri) {
        return getInstance(newsUri, true);
    }
    
    /**
     * Non-animated variant. No screen location is stored, so mShouldAnimate ends up false.
     */
    public static ArticleDetailFragment getInstance(Uri newsUri, boolean shouldAffectActionbar) {
        ArticleDetailFragment frag = new ArticleDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_NEWS_URI, newsUri);
        args.putBoolean(ARG_CHANGE_ACTIONBAR_TITLE, shouldAffectActionbar);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Variant keyed by feed id instead of a URI. onCreateLoader then queries FeedContent by its
     * feed_id column.
     */
    public static ArticleDetailFragment getInstance(String feedId, boolean shouldAffectActionbar) {
       ArticleDetailFragment frag = new ArticleDetailFragment();
       Bundle args = new Bundle();
       args.putString(ARG_FEED_ID, feedId);
       args.putBoolean(ARG_CHANGE_ACTIONBAR_TITLE, shouldAffectActionbar);
       frag.setArguments(args);
       return frag;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen size is read here because onLoadFinished asks for an image sized to the screen
        // width in pixels.
        mDisplayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        
        mUri = (Uri) getArguments().getParcelable(ARG_NEWS_URI);
        mFeedId = getArguments().getString(ARG_FEED_ID);
        // The presence of the screen location key alone selects the animated mode. The booleans
        // and sizes are not checked.
        mShouldAnimate = getArguments().containsKey(ARG_SCREEN_LOCATION);
        mShouldChangeABTitle = getArguments().getBoolean(ARG_CHANGE_ACTIONBAR_TITLE);
        
        if (mShouldAnimate) {
            mThumbnailLeft = getArguments().getIntArray(ARG_SCREEN_LOCATION)[0];
            mThumbnailTop = getArguments().getIntArray(ARG_SCREEN_LOCATION)[1];
            mThumbnailWidth = getArguments().getInt(ARG_WIDTH);
            mThumbnailHeight = getArguments().getInt(ARG_HEIGHT);
        }        
        setHasOptionsMenu(true);
    }

    
    /** Hides the fake split action bar after a short delay. */
    private Runnable runnableAutoHideSplitAB = new Runnable() {
        @Override
        public void run() {
            hideSplitAB();
        }
    };

    /**
     * Drops the pending auto-hide of the fake split action bar and stops any running show or hide
     * animation, so neither touches the bar while the fragment is paused.
     */
    @Override
    public void onPause() {
        if (mFakeSplitAB != null) {
            mFakeSplitAB.removeCallbacks(runnableAutoHideSplitAB);
        }

        if (mAnimationFakeABShow != null) {
            mAnimationFakeABShow.cancel();
        }

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_article_detail, container, false);
        mImageViewArticleHeader = (ImageView) v.findViewById(R.id.imageViewArticleHeader);
        mScrollViewArticleContent = (ObservableScrollView) v.findViewById(R.id.articleContent);
        mTextViewActionbarTitle = (FontTextView) v.findViewById(R.id.textViewActionbarTitle);
        mImageViewFeedImageParallax = (ImageView) v.findViewById(R.id.imageViewFeedImageParallax);
        mTextViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
        mTextViewAuthor = (TextView) v.findViewById(R.id.textViewAuthor);
        mTextViewDate = (TextView) v.findViewById(R.id.textViewDate);
        mActionBarProtection = v.findViewById(R.id.actionBarProtection);
        // The action bar title is capped at the article_title_limit resource integer and
        // ellipsized beyond it.
        mTextViewActionbarTitle.setTextLimit(getResources().getInteger(R.integer.article_title_limit));
        mImageViewFeedImageParallax2 =  (ImageView) v.findViewById(R.id.imageViewFeedImageParallax2);
        
        mTextViewActionbarTitle.setShouldEllipsize(true);
        mViewActionbarGradient = v.findViewById(R.id.viewActionbarGradient);
        initBackgroundColor(v);
        // Both start fully transparent. onScrollChanged later raises the protection's alpha as the
        // content scrolls.
        mTextViewActionbarTitle.setAlpha(0);
        mActionBarProtection.setAlpha(0);
        
        mScrollViewArticleContent.setScrollViewListener(this);
        
        // In animated mode the header stays hidden until the enter animation ends, so only the
        // moving image is visible during the transition.
        if (mShouldAnimate) {
            mImageViewArticleHeader.setVisibility(View.GONE);
        } else {
            mImageViewArticleHeader.setVisibility(View.VISIBLE);
        }

        if (!mShouldChangeABTitle) {
            mImageViewArticleHeader.setVisibility(View.GONE);
            mViewActionbarGradient.setVisibility(View.GONE);
            mActionBarProtection.setVisibility(View.GONE);
            
            // Fake split action bar, inflated from a ViewStub
            ViewStub fakeSplitABStub = (ViewStub) v.findViewById(R.id.viewStubFakeSplitAB);
            mFakeSplitAB = fakeSplitABStub.inflate();

            // The fake bar is shown first and slides away on its own after 1000 ms unless the
            // fragment pauses first.
            mFakeSplitAB.postDelayed(runnableAutoHideSplitAB, 1000);

            mImageViewClose = (ImageView) mFakeSplitAB.findViewById(R.id.imageViewClose);
            mImageViewShare = (ImageView) mFakeSplitAB.findViewById(R.id.imageViewShare);
            mImageViewClose.setOnClickListener(this);
            mImageViewShare.setOnClickListener(this);
            
        }else {
            // Only in action bar title mode does tapping the image open the fullscreen picture.
            v.findViewById(R.id.articleImageWrapper).setOnClickListener(this);
        }
        
        // Loader id 0 with this fragment as callbacks. initLoader reuses an existing loader with
        // that id, so a recreated view gets the cached cursor instead of a new query.
        getLoaderManager().initLoader(0, null, this);
        return v;
    }

    private void initBackgroundColor(View v) {
        mBackground = new ColorDrawable(Color.WHITE);
        // The drawable is kept in a field because both animations fade its alpha between 0 and
        // 255.
        v.setBackgroundDrawable(mBackground);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mDetailAnimationLisener = (DetailAnimationListener) activity;
        } catch (ClassCastException e) {
            LogWrap.l("Activity does not extend DetailAnimationListener");
        }
    }
    
    /**
     * Must run after the pre-draw step has set the deltas and scales. It first places the image
     * exactly over the thumbnail, then animates scale, translation and alpha back to the image's
     * own layout over ANIM_DURATION ms. The background and the article body fade in at the same
     * time.
     */
    public void startEnterAnimation() {

        mImageViewArticleHeader.setVisibility(View.GONE);
        // The image starts almost transparent and ends at alpha 1 together with the scale and
        // translation.
        mImageViewFeedImageParallax.setAlpha(.1f);
         //Set starting values for properties we're going to animate. These
         //values scale and position the full size version down to the thumbnail
         //size/location, from which we'll animate it back up
        mImageViewFeedImageParallax.setPivotX(0);
        // The pivot is at the top-left corner because the deltas were computed from top-left
        // screen positions. A centered pivot would make the scaled image drift away from the
        // thumbnail.
        mImageViewFeedImageParallax.setPivotY(0);
        mImageViewFeedImageParallax.setScaleX(mWidthScale);
        mImageViewFeedImageParallax.setScaleY(mHeightScale);
        mImageViewFeedImageParallax.setTranslationX(mLeftDelta);
        mImageViewFeedImageParallax.setTranslationY(mTopDelta);
        mScrollViewArticleContent.setAlpha(0);
        
        //fade in background
        ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0,
                255);
        bgAnim.setDuration(ANIM_DURATION);
        bgAnim.start();
        
        // A ViewPropertyAnimator starts on its own, so no start() is needed on this chain.
        mImageViewFeedImageParallax.animate().setDuration(ANIM_DURATION).scaleX(1)
            .scaleY(1).setInterpolator(sDecelerator)
            .setListener(new SimpleAnimationListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    //show the header only once the animation is over, and only in action bar
                    //title mode, where it has an image
                    if (mShouldChangeABTitle) {
                        mImageViewArticleHeader.setVisibility(View.VISIBLE);
                    }
                }
            }).translationX(0)
            .translationY(0).alpha(1.0f);
        
        mScrollViewArticleContent.animate().alpha(1.0f).setDuration(ANIM_DURATION).start();
    }
    
    /**
     * Mirrors startExitAnimation's counterpart in reverse: it shrinks and moves the image onto the
     * stored thumbnail bounds, fades it out with the background and body, and notifies the host
     * through onDetailExitAnimationComplete when the image animation ends.
     */
    public void startExitAnimation() {
        LogWrap.l("startExitAnimation");
        // With a single value, ofInt animates from the drawable's current alpha down to 0.
        ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0);
        bgAnim.setDuration(ANIM_DURATION);
        bgAnim.start();
        mImageViewArticleHeader.setVisibility(View.GONE);
        mImageViewFeedImageParallax.setPivotX(0);
        mImageViewFeedImageParallax.setPivotY(0);
        mImageViewFeedImageParallax.animate().setDuration(ANIM_DURATION)
            .scaleX(mWidthScale).scaleY(mHeightScale).alpha(0).translationX(mLeftDelta)
            .translationY(mTopDelta).setListener(new SimpleAnimationListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    LogWrap.l();
                    // The listener stays null when the host activity does not implement
                    // DetailAnimationListener. In that case nothing is told when the animation
                    // ends.
                    if (mDetailAnimationLisener != null) {
                        mDetailAnimationLisener.onDetailExitAnimationComplete();
                    }
                }
            }).start();
        
        mScrollViewArticleContent.animate().alpha(0).setDuration(ANIM_DURATION).start();
        
        // Put the fake split action bar away
        if (mFakeSplitAB != null) {
            hideSplitAB();
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader;
        
        // A URI takes priority over a feed id. With neither set, the loader cannot be built and
        // the method throws.
        if (mUri != null) {
            loader = new CursorLoaderBuilder(getActivity(), mUri).build();
        }else if (mFeedId != null) {
            
            LogWrap.l("We have been given a Feed ID (likely from a push notification) and need to display this specific article: " + mFeedId);
            // Matches rows whose FeedContent.feed_id equals the given id. Only the first row is
            // read in onLoadFinished.
            loader = new CursorLoaderBuilder(getActivity(), RevoltContract.FeedContent.CONTENT_URI)
                    .select(new SelectPart.Builder()
                             .column("FeedContent.feed_id")
                            .isEqualTo(mFeedId))
                    .build();
        }else {
            throw new IllegalArgumentException("Unknown CursorLoader configuration");
        }
        
        return loader;
    }

    @SuppressLint("SetJavaScriptEnabled") @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        LogWrap.l("onLoadFinished " + cursor.getCount());
        // Only the first row is used. An empty cursor with a known feed id still starts the sync,
        // which is expected to fetch the missing article.
        if (cursor.moveToFirst()) {
            // Overwrites the argument id with the row's id, so a URI-opened article still has a
            // feed id for the sync, share and fullscreen calls made after this line.
            mFeedId = cursor.getString(cursor.getColumnIndex("feed_id"));
            String author = cursor.getString(cursor.getColumnIndex("author_name"));
            long publishDate = cursor.getLong(cursor.getColumnIndex("date"));
            mTitle = cursor.getString(cursor.getColumnIndex("title"));
            mSlug = cursor.getString(cursor.getColumnIndex("slug"));
            mContent = cursor.getString(cursor.getColumnIndex("content"));
            mCurrentImageURL = cursor.getString(cursor .getColumnIndex("media_alternate"));
            
            // Runs before any view work. The mHasSynched guard keeps repeated deliveries from
            // starting the service again.
            attemptToSyncArticle();
            
            if (mCurrentImageURL != null) {
                // The image URL is requested for the screen width in pixels, with 0 passed as the
                // height.
                String externalImage = RevoltApplication.getInstance().getImageUrlWithWidthHeight(
                        mCurrentImageURL, mDisplayMetrics.widthPixels, 0);

                LogWrap.l("image: " + externalImage);

                Picasso.with(getActivity()).load(externalImage)
                        .into(mImageViewFeedImageParallax, new Callback() {

                            @Override
                            public void onSuccess() {
                                // The animation needs real on-screen bounds, so it waits for the
                                // next pre-draw pass after the bitmap is set. By then layout has
                                // given the view its final size and position.
                                if (mHasAnimated == false && mShouldAnimate) {
                                    mHasAnimated = true;
                                    ViewTreeObserver observer = mImageViewFeedImageParallax
                                            .getViewTreeObserver();
                                    observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                                        @Override
                                        public boolean onPreDraw() {
                                            LogWrap.l("onPreDraw");
                                            // The listener removes itself first so the measurement
                                            // and the animation happen only once. Returning true
                                            // lets the frame draw.
                                            mImageViewFeedImageParallax
                                                    .getViewTreeObserver()
                                                    .removeOnPreDrawListener(this);

                                            if (mShouldAnimate) {
                                                int[] screenLocation = new int[2];
                                                mImageViewFeedImageParallax
                                                        .getLocationOnScreen(screenLocation);
                                                // Example: a thumbnail at (40, 300) sized 200x150
                                                // and an image at (0, 80) sized 1080x810 give
                                                // leftDelta 40, topDelta 220 and both scales
                                                // 200/1080 ≈ 150/810 ≈ 0.185.
                                                mLeftDelta = mThumbnailLeft
                                                        - screenLocation[0];
                                                mTopDelta = mThumbnailTop
                                                        - screenLocation[1];
                                                mWidthScale = (float) mThumbnailWidth
                                                        / mImageViewFeedImageParallax
                                                                .getWidth();
                                                mHeightScale = (float) mThumbnailHeight
                                                        / mImageViewFeedImageParallax
                                                                .getHeight();

                                                LogWrap.l("heightScale: "
                                                        + mHeightScale
                                                        + " for image height "
                                                        + mImageViewFeedImageParallax
                                                                .getHeight()
                                                        + " measuredHeight: "
                                                        + mImageViewFeedImageParallax
                                                                .getMeasuredHeight()
                                                        + " and thumbnail height "
                                                        + mThumbnailHeight);

                                                startEnterAnimation();
                                            }
                                            return true;
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError() {
                            }
                        });
                // The header copy is needed only when it is visible, in action bar title mode. The
                // second parallax view always gets the image, and its size is what the fullscreen
                // picture intent receives.
                if (mShouldChangeABTitle) {
                    Picasso.with(getActivity()).load(externalImage)
                            .into(mImageViewArticleHeader);
                }

                Picasso.with(getActivity()).load(externalImage)
                        .into(mImageViewFeedImageParallax2);
            }

            // Html.fromHtml decodes entities and drops tags, so the title views show plain text.
            mTextViewTitle.setText(Html.fromHtml(mTitle).toString());
            mTextViewDate.setText(formatDate(publishDate));
            mContentTitle = new SpannableString(Html.fromHtml(mTitle)
                    .toString());
            // The span covers the whole title, from index 0 to its length.
            mContentTitle.setSpan(new CustomFont(getActivity()), 0, mContentTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (!TextUtils.isEmpty(author)) {
                Typeface semiBold = FontHelper.getTypeFaceForFont(
                        getActivity(), "fonts/Gibson-SemiBold.otf");

                // Two span instances are created because a single span object holds only one range
                // in a Spannable. The label and the name each need their own.
                CustomTypefaceSpan semiBoldSpan = new CustomTypefaceSpan("",
                        semiBold);
                CustomTypefaceSpan semiBoldSpan2 = new CustomTypefaceSpan("",
                        semiBold);
                SpannableStringBuilder builder = new SpannableStringBuilder("");
                // Produces "BY " in the light color followed by the author's name in US-locale
                // upper case in the bold color. With no author, the view keeps whatever text the
                // layout gave it.
                builder.append(new StylableString("BY ").setTypeFace(
                        semiBoldSpan).setForegroundColor(
                        getResources().getColor(R.color.text_light)));
                builder.append(new StylableString(author.toUpperCase(Locale.US))
                        .setTypeFace(semiBoldSpan2)
                        .setForegroundColor(
                                getResources()
                                        .getColor(R.color.text_light_bold)));
                mTextViewAuthor.setText(builder);
            }
            
            // Nothing is passed to the web content loader when the body is null or empty.
            if(!TextUtils.isEmpty(mContent)) {
                onLoadArticleContent(mContent);
            }
            
            // Page views are reported only when hosted by SingleArticleDetailActivity.
            if ((getActivity() != null) && (getActivity() instanceof SingleArticleDetailActivity)) {
                trackView(mTitle);
            }
            
        }else {
            if (!TextUtils.isEmpty(mFeedId)) {
                attemptToSyncArticle();
            }
        }
    }

    /**
     * Builds a new intent from the current fields on each call. Until a row has loaded, the title,
     * slug and feed id may still be unset.
     */
    public Intent getLastBuiltShareIntent() {
        return buildShareIntentForNews(getActivity(), mTitle, mSlug, mFeedId);
    }

    private void attemptToSyncArticle() {
        if (!mHasSynched) {
            mHasSynched = true;
            
            // Asks RevoltSyncService, with the action "get_article", to fetch this one article by
            // its feed id.
            Intent serviceIntent = new Intent(getActivity(), RevoltSyncService.class);
            serviceIntent.setAction("get_article");
            serviceIntent.putExtra("feed_id", mFeedId);
            getActivity().startService(serviceIntent);
        }
     }

    /**
     * The pattern gives the full month name, a two-digit day, a four-digit year and a 12-hour time
     * with an AM/PM marker. Month names are in English because of the US locale, and the time is
     * in the device's default time zone. A new formatter is made on each call.
     */
    private String formatDate(long time) {

        SimpleDateFormat articleTime = new SimpleDateFormat(
                "MMMM dd, yyyy h:mm a", Locale.US);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return articleTime.format(c.getTime());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the fullscreen picture sized to the second parallax view.
            // overridePendingTransition(0, 0) turns off the system's window animation so the
            // switch is immediate.
            case R.id.articleImageWrapper: 

                final Intent launchIntent = FullscreenPictureActivity
                .getIntent(getActivity(),
                        mImageViewFeedImageParallax2.getWidth(),
                        mImageViewFeedImageParallax2.getHeight(),
                        mFeedId);
                startActivity(launchIntent);
                getActivity().overridePendingTransition(0, 0);
            break;
            
            // Close, in split action bar mode, runs the exit animation. The host then reacts
            // through DetailAnimationListener.
            case R.id.imageViewClose: 
                 startExitAnimation();
            break;
            
            case R.id.imageViewShare: 
                // Nothing to share until the loader has delivered the article's row.
                if (mTitle == null) {
                    break;
                }
                Intent intent = buildShareIntentForNews(getActivity(), mTitle, mSlug, mFeedId);
                ShareCustom shareCustom = new ShareCustom(getActivity(), intent, getString(R.string.share_with));
                // Instagram gets the image from getImageUrl rather than the screen-width variant
                // used for display.
                if (mCurrentImageURL != null) {
                    shareCustom.withInstagramImage(RevoltApplication.getInstance().getImageUrl(mCurrentImageURL));   
                }
                trackShare(mTitle);                
                startActivity(shareCustom.build());
            break;

            default:
                break;
        }
    }
    
    /**
     * Sends a NEWS/ARTICLE page event labeled as a share, with the action set to "unknown" and the
     * article title as the name.
     */
    public static void trackShare(String title) {
        AnalyticsManager.getInstance().trackPage(new PageBuilder(AnalyticsManager.Category.NEWS).withType(AnalyticsManager.PageType.ARTICLE)
                .withLabel("rtv_action_category", "share")
                .withLabel("rtv_action", "unknown")
                .withName(title));
    }
    
    /**
     * Same category and type as trackShare, without the action labels.
     */
    public static void trackView(String title) {
        AnalyticsManager.getInstance().trackPage(new PageBuilder(AnalyticsManager.Category.NEWS).withType(AnalyticsManager.PageType.ARTICLE)
                .withName(title));
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
            int oldx, int oldy) {
        if (mMetrics == null) {
            mMetrics = getActivity().getResources().getDisplayMetrics();
        }

        // The padding resource is turned from pixels into dp before it is subtracted from y.
        float contentScrollPadding = convertPixelsToDp(
                getResources().getDimension(R.dimen.article_scoll_padding),
                getActivity());
        int headerHeight = mImageViewArticleHeader.getMeasuredHeight(); 

        // Example: padding 48 px at 320 dpi gives 24. With a header height of 600 and y = 300,
        // alpha = (276 / 600) / 1.5 ≈ 0.307, which is past the 0.3 threshold, so the title shows.
        // The division is in floats, so a header height of 0 gives infinity or NaN instead of an
        // exception.
        float newAlpha = ((y - contentScrollPadding) / headerHeight)
                * 1.0f / 1.5f;
        mActionBarProtection.setAlpha(newAlpha);
        
        if (mShouldChangeABTitle) {
            if (newAlpha >= .3f) {
                getActivity().getActionBar().setTitle(mContentTitle);
                getActivity().getActionBar().setDisplayShowTitleEnabled(true);

            } else {
                getActivity().getActionBar().setDisplayShowTitleEnabled(false);
            }
        }else {
            // At the top of the scroll (y of 0 or 1) the bar is brought back. Any further scroll
            // hides it. A non-zero translation means the bar is off-screen or still moving.
            if (y <= 1) {
                if ((mFakeSplitAB.getTranslationY() != 0) && !mIsAnimating) {
                    showSplitAB();
                }
            }else {
                if ((mFakeSplitAB.getTranslationY() == 0) && !mIsAnimating) {
                    hideSplitAB();
                }
            }
        }

    }

    /**
     * Slides the bar down by its own height. The animator is kept so onPause can cancel it, and
     * the listener flags the run in mIsAnimating.
     */
    protected void hideSplitAB() {
        mAnimationFakeABShow = mFakeSplitAB.animate()
                .translationY(mFakeSplitAB.getHeight())
                .setListener(new SimpleAnimationListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                mIsAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mIsAnimating = false;
            }

        });
    }

    /**
     * Snaps the bar to the hidden position first, so the slide always starts from fully
     * off-screen, even when a hide was stopped halfway.
     */
    protected void showSplitAB() {
        mFakeSplitAB.setTranslationY(mFakeSplitAB.getHeight());
        mAnimationFakeABShow = mFakeSplitAB.animate().translationY(0)
        .setListener(new SimpleAnimationListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                mIsAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mIsAnimating = false;
            }

        });
    }
    
    /**
     * Divides by the density scale, with 160 dpi as 1.0. For example, 48 px at 320 dpi gives 48 /
     * 2 = 24.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * @return an {@link Intent} pre-filled with formatted information about the provided news item.
     */
    public static Intent buildShareIntentForNews(Context context, String title, String slug, String feedId) {
        // The extra text is filled from the share_text string with the decoded title, a "news"
        // share URL and the app name.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.share_title, "Article"));
        intent.putExtra(
                Intent.EXTRA_TEXT,
                context.getString(
                        R.string.share_text,
                        Html.fromHtml(title).toString(),
                        RevoltApplication.buildShareUrl("news",
                                slug.trim().replaceAll(" ", "%20"), feedId),
                        context.getString(R.string.app_name)));
        return intent;
    }

    public String getCurrentImageURL() {
        return mCurrentImageURL;
    }

    public String getCurrentTitle() {
        return mTitle;
    }
    
    /**
     * Implemented by host activities that need to know when startExitAnimation's image animation
     * has finished. onAttach picks it up by casting the activity.
     */
    public static interface DetailAnimationListener {
        public void onDetailExitAnimationComplete();
    }
}
