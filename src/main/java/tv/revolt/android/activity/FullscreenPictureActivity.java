/*
 * Shows one feed item's picture full screen, finding its row by feed id through a cursor loader
 * that also supplies the share text. On first creation a pre-draw listener holds off drawing until
 * Picasso reports the image loaded or failed. It then measures how far the image sits from its
 * starting spot, and startEnterAnimation slides it from there into its layout place while a black
 * background fades in. Back and the home button run startExitAnimation, which reverses the slide
 * and fade and then finishes with no window transition. Tapping the root view toggles the system
 * UI, and the action bar is shown and hidden in step with it.
 */
package tv.revolt.android.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.dorvofen.sharecustom.android.ShareCustom;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import net.npike.android.cursorloader.CursorLoaderBuilder;
import net.npike.android.cursorloader.SelectPart;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.provider.RevoltContract;
import tv.revolt.android.util.CustomFont;
import tv.revolt.android.util.LogWrap;
import tv.revolt.android.util.SimpleAnimationListener;
import tv.revolt.android.util.SystemUiHider;

/**
 * Receives the single feed row for mFeedId through the loader callbacks below.
 */
public class FullscreenPictureActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{

    private static final String TAG = "ArticleDetailActivity";
    /**
     * Extra keys written by getIntent and read back in onCreate.
     */
    private static final String EXTRA_FEED_ID = "feed_id";
    private static final String EXTRA_WIDTH = "width";
    private static final String EXTRA_HEIGHT = "height";

    /**
     * Built in onLoadFinished from the row's title and slug, and handed to ShareCustom when the
     * share item is picked.
     */
    private Intent mShareIntent;

    private SystemUiHider mSystemUiHider;

    private ColorDrawable mBackground;
    private String mFeedId;
    private View mRootView;

    /**
     * Thumbnail size in pixels as passed by the caller, or 0 when the extra is missing; it is only
     * used to compute the scale ratios.
     */
    private int mThumbnailWidth;
    private int mThumbnailHeight;

    /**
     * Pixel offsets from the image's layout position to its starting position; set once in the
     * pre-draw listener and reused by the exit animation to slide the image back.
     */
    protected int mLeftDelta;
    protected int mTopDelta;
    /**
     * Ratios of thumbnail size to full image view size.
     */
    protected float mWidthScale;
    protected float mHeightScale;

    /**
     * Set by both Picasso callbacks; the pre-draw listener keeps cancelling frames until it is
     * true.
     */
    protected boolean mImageLoadComplete;

    private ImageView mImageViewNewsImage;
    /**
     * Image path from the row's media_alternate column, turned into a full URL through
     * getImageUrl.
     */
    private String mNewsImage;

    /**
     * Milliseconds, shared by the slide and the background fade in both directions.
     */
    private static final int ANIM_DURATION = 500;

    private static final TimeInterpolator sDecelerator = new DecelerateInterpolator();


    /**
     * Packs the thumbnail size and feed id into the extras that onCreate reads.
     */
    public static Intent getIntent(Context context, int thumbnailWidth, int thumbnailHeight,
                                   String feedId) {
        Intent intent = new Intent(context, FullscreenPictureActivity.class);
        intent.putExtra(EXTRA_WIDTH, thumbnailWidth);
        intent.putExtra(EXTRA_HEIGHT, thumbnailHeight);
        intent.putExtra(EXTRA_FEED_ID, feedId);
        return intent;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_fullscreen_picture);

        // Setup action bar
        setupActionBar();

        // A missing feed id gives null, which the loader then matches against the feed_id column.
        mFeedId = getIntent().getStringExtra(EXTRA_FEED_ID);
        mThumbnailWidth = getIntent().getIntExtra(EXTRA_WIDTH, 0);
        mThumbnailHeight = getIntent().getIntExtra(EXTRA_HEIGHT, 0);
        mRootView = findViewById(R.id.root);

        mImageViewNewsImage = (ImageView) findViewById(R.id.imageViewNewsImage);

        // Starts the row query; its result in onLoadFinished is what starts the image load and so
        // lets the enter animation begin.
        getSupportLoaderManager().initLoader(0, null, this);

        // Kept hidden until the enter animation ends.
        getActionBar().hide();

        // Black background that fades in with the image
        initBackgroundColor(mRootView);


        // Hides the navigation bar along with the system UI, and the listener shows or hides the
        // action bar to match.
        mSystemUiHider = SystemUiHider.getInstance(this, mRootView, SystemUiHider.FLAG_HIDE_NAVIGATION);
        mSystemUiHider.setup();

        mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
            @Override
            public void onVisibilityChange(boolean visible) {
                if (visible) {

                    getActionBar().show();
                } else {

                    getActionBar().hide();
                }
            }
        });

        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mSystemUiHider.toggle();
            }
        });

        // After recreation there is no enter animation, so the image simply stays at its layout
        // position.
        if (savedInstanceState == null) {
            final ViewTreeObserver observer = mImageViewNewsImage.getViewTreeObserver();
            observer.addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        // Returning false cancels the frame, so the image is never drawn at its
                        // final place before its start offset is applied. The listener removes
                        // itself once the image has loaded or failed, so the animation starts once.
                        @Override
                        public boolean onPreDraw() {
                            LogWrap.d(TAG, "onPreDraw");
                            if (mImageLoadComplete) {
                                mImageViewNewsImage.getViewTreeObserver().removeOnPreDrawListener(this);

                                // Figure out where the image is relative to the screen
                                int[] screenLocation = new int[2];
                                mImageViewNewsImage.getLocationOnScreen(screenLocation);

                                 // Worked example: with the image at screen (0, 300), root top 0
                                 // and a 75 pixel status bar, mLeftDelta is 0 and mTopDelta is 0 -
                                 // 300 + 75 = -225, so the image starts 225 pixels higher.
                                 mLeftDelta = (0) - (screenLocation[0]);
                                 mTopDelta = (mRootView.getTop() - screenLocation[1]) + getStatusBarHeight();

                                LogWrap.d(TAG, "screenLocation[1] " + screenLocation[1] + " mTopDelta: " + mTopDelta + " mRoot Top "+mRootView.getTop());

                                // Calculate the scale factor
                                mWidthScale = (float) mThumbnailWidth / mImageViewNewsImage.getWidth();
                                // Example: a 270 pixel high thumbnail over a 1080 pixel high view
                                // gives 0.25; a view still 0 wide or high gives Infinity, since
                                // the division is in float.
                                mHeightScale = (float) mThumbnailHeight / mImageViewNewsImage.getHeight();

                                startEnterAnimation();

                                // Lets this frame draw, now with the start offset that
                                // startEnterAnimation has just applied.
                                return true;
                            }

                            return false;
                        }
                    });
        }

    }

    /**
     * Looks the system status bar dimension up by name; getIdentifier returns 0 when it is not
     * found, and the height then stays 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * The drawable is kept in a field so both animations can change its alpha.
     */
    private void initBackgroundColor(View rootView) {
        mBackground = new ColorDrawable(Color.BLACK);
        rootView.setBackgroundDrawable(mBackground);
    }


    public void startEnterAnimation() {
        LogWrap.d(TAG, "startAnimation");


        // Offset the image to its starting position, from which it
        // animates back to its natural location
        mImageViewNewsImage.setPivotX(0);
        mImageViewNewsImage.setPivotY(0);
        mImageViewNewsImage.setTranslationX(mLeftDelta);
        mImageViewNewsImage.setTranslationY(mTopDelta);


        // Animate background fade
        ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0, 255);
        // Fades the black background in from transparent to opaque while the image slides.
        bgAnim.setDuration(ANIM_DURATION);
        bgAnim.start();


        // Animate image view to natural position
        mImageViewNewsImage.animate()
                .setDuration(ANIM_DURATION)
                .setInterpolator(sDecelerator)
                .translationX(0)
                .translationY(0)

                .setListener(new SimpleAnimationListener() {
                    // The action bar appears only once the picture has settled.
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        getActionBar().show();
                    }
                });

    }



    /**
     * Reverses the enter animation and finishes the activity when the slide ends, so back and home
     * both leave through here.
     */
    public void startExitAnimation() {

        // With only an end value given, the fade starts from the drawable's current alpha and goes
        // to 0.
        ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0);
        bgAnim.setDuration(ANIM_DURATION);
        bgAnim.start();


        // Animate the image view back to its original position
        mImageViewNewsImage.setPivotX(0);
        mImageViewNewsImage.setPivotY(0);
        // The bar is hidden straight away so it does not stay over the image during the slide.
        getActionBar().hide();
        mImageViewNewsImage.animate().setDuration(ANIM_DURATION)
                .translationX(mLeftDelta)
                .translationY(mTopDelta)
                .setListener(new SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Closing waits for the slide to end so the full exit animation is seen.
                        finish();
                    }
                }).start();

    }

    /**
     * Shows a back arrow and a "PHOTO" title drawn with the CustomFont span over the whole text.
     */
    private void setupActionBar() {
        // Display the custom font in the action bar title.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        SpannableString contentTitle = new SpannableString("PHOTO");
        contentTitle.setSpan(new CustomFont(
                        FullscreenPictureActivity.this),
                0, contentTitle.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        getActionBar().setTitle(contentTitle);
        getActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Pressing the home button animates the picture away and closes
            // the screen.
            case android.R.id.home:
                startExitAnimation();
                return true;
            // Opens a share chooser built from mShareIntent, adding the image URL for Instagram
            // when an image path is known.
            case R.id.menu_item_share:
                ShareCustom shareCustom = new ShareCustom(this, mShareIntent, getString(R.string.share_with));
                if (mNewsImage != null)
                    shareCustom.withInstagramImage(RevoltApplication.getInstance().getImageUrl(mNewsImage));
                startActivity(shareCustom.build());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {

        super.finish();
        // Turns off the window transition so the custom exit animation is the only one shown.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {

        // Back runs the exit animation instead of closing at once; finish is called when the slide
        // ends.
        startExitAnimation();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Selects the FeedContent rows whose feed_id equals mFeedId.
        return new CursorLoaderBuilder(this, RevoltContract.FeedContent.CONTENT_URI).select(
                        new SelectPart.Builder()
                                .column("feed_id").isEqualTo(
                                        mFeedId))
                .build();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        LogWrap.d(TAG, "onLoadFinished " + cursor.getCount());
        // Only the first row is used; an empty cursor leaves the image, share intent and image
        // path unset.
        if (cursor.moveToFirst()) {


            mNewsImage = cursor.getString(cursor.getColumnIndex("media_alternate"));
            String title = cursor.getString(cursor.getColumnIndex("title"));

            String slug = cursor.getString(cursor.getColumnIndex("slug"));
            mShareIntent = new Intent(Intent.ACTION_SEND);
            mShareIntent.setType("text/plain");
            mShareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title, "Article"));
            // The title is passed through Html.fromHtml to get plain text, and the slug is trimmed
            // with spaces turned into %20, so " my slug " becomes "my%20slug" in the share URL.
            String extraText = getString(R.string.share_text, Html.fromHtml(title).toString(), RevoltApplication
                            .buildShareUrl("news", slug.trim().replaceAll(" ", "%20"),
                                    mFeedId),
                    getString(R.string.app_name));
            mShareIntent.putExtra(Intent.EXTRA_TEXT, extraText);


            // Either callback sets mImageLoadComplete, so the pre-draw listener can go on to start
            // the enter animation on a later pass.
            Picasso.with(FullscreenPictureActivity.this).load(RevoltApplication.getInstance().getImageUrl(mNewsImage)).into
                    (mImageViewNewsImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            mImageLoadComplete = true;
                        }

                        @Override
                        public void onError() {
                            // Without the image the frame is drawn all the same.
                            mImageLoadComplete = true;
                        }
                    });
        }
    }

    /**
     * The cursor is not held in a field, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds the menu that holds the share item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_frag_article_details, menu);
        return true;
    }
}
