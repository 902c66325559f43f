package tv.revolt.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.NavUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import tv.revolt.android.R;
import tv.revolt.android.fragment.AbsUGCPreviewFragment;
import tv.revolt.android.fragment.UGCCaptionFragment;
import tv.revolt.android.fragment.UGCImagePreviewFragment;
import tv.revolt.android.fragment.UGCVideoPreviewFragment;
import tv.revolt.android.service.UGCUploadIntentService;
import tv.revolt.android.util.CustomFont;
import tv.revolt.android.util.LogWrap;

/**
 * Activity that displays a preview for an image or video. It dispatches a
 * {@link tv.revolt.android.service.UGCUploadIntentService} IntentService
 * responsible for uploading the selected content.
 *
 */
public class UGCPreviewActivity extends DrawerActivity implements UGCCaptionFragment.OnContentReadyToUploadListener,
        AbsUGCPreviewFragment.OnReadyToCaptionListener {
    /** Required Intent extra indicating the Uri of the image or video. */
    public static final String EXTRA_CONTENT_URI = "content_uri";

    /**
     * Required Intent extra boolean indicating whether or not the content is a
     * video or an image.
     */
    public static final String EXTRA_CONTENT_IS_IMAGE = "content_type";

    /** Intent extra indicating the maximum duration allowed for videos. */
    public static final String EXTRA_MAX_VIDEO_DURATION = "max_video_duration";

    /** Fragment tag used to find the Image or Video preview fragment. */
    public static final String TAG_FRAG_PREVIEW = "frag_preview";

    /** Fragment tag used to find the caption fragment. */
    public static final String TAG_CAPTION_FRAG = "caption_frag";

    /**
     * Returns an intent to start this activity to handle the image or video
     * uploading.
     *
     * @param context
     *            the target context
     * @param data
     *            the Uri of the image or video
     */
    public static Intent newIntent(Context context, Uri data, boolean isImage, long videoDuration) {
        // The duration is stored as EXTRA_MAX_VIDEO_DURATION, but onCreate reads it only on the
        // video path.
        Intent intent = new Intent(context, UGCPreviewActivity.class);
        intent.putExtras(newExtras(data, isImage, videoDuration));
        return intent;
    }

    /**
     * Returns a bundle to start this activity to handle the image or video
     * uploading.
     *
     * @param data
     *            the Uri of the image or video
     * @param isImage
     *            boolean indicating whether or not the content is a video or an
     *            image
     * @return the extras bundle for this activity
     */
    public static Bundle newExtras(Uri data, boolean isImage, long videoDuration) {
        Bundle extras = new Bundle();

        extras.putParcelable(EXTRA_CONTENT_URI, data);
        extras.putBoolean(EXTRA_CONTENT_IS_IMAGE, isImage);
        extras.putLong(EXTRA_MAX_VIDEO_DURATION, videoDuration);

        return extras;
    }

    private ActionBarDrawerToggle mDrawerToggle;
    private Uri mContentUri;
    private AbsUGCPreviewFragment mPreviewFragment;
    private UGCCaptionFragment mCaptionFrag;

    @Override
    protected int getContentView() {
        return R.layout.activity_ugc;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toggleTransparentActionBar(true);

        // Only drawer views with id R.id.menu drive the toggle's own handling. Every drawer event
        // still goes to getDrawerListener(), because setDrawerListener below makes the toggle the
        // layout's single listener.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.revolttv_ic_navigation_drawer,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                if (view.getId() == R.id.menu) super.onDrawerClosed(view);

                LogWrap.l();
                getDrawerListener().onDrawerClosed(view);

                // Closing a drawer re-applies the up arrow and the "Select" title.
                initActionBar();
            }

            @Override
            public void onDrawerOpened(View view) {
                if (view.getId() == R.id.menu) super.onDrawerOpened(view);
                getDrawerListener().onDrawerOpened(view);
            }

            @Override
            public void onDrawerSlide(View view, float slideOffset) {
                if (view.getId() == R.id.menu) super.onDrawerSlide(view, slideOffset);
                getDrawerListener().onDrawerSlide(view, slideOffset);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // State changes carry no view, so they always reach the toggle.
                super.onDrawerStateChanged(newState);
                getDrawerListener().onDrawerStateChanged(newState);
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Assumes the intent carries extras, as newIntent/newExtras build it. An intent with no
        // extras fails here.
        mContentUri = getIntent().getExtras().getParcelable(EXTRA_CONTENT_URI);

        // Without the image/video flag no preview fragment is created and mPreviewFragment stays
        // null.
        if (getIntent().hasExtra(EXTRA_CONTENT_IS_IMAGE)) {
            // The default of true never applies, because hasExtra was checked above.
            if (getIntent().getExtras().getBoolean(EXTRA_CONTENT_IS_IMAGE, true)) {
                // Add the preview only on first creation. After recreation the fragment manager
                // has already restored it, so look it up by tag instead of adding a duplicate.
                if (null == savedInstanceState) {
                    mPreviewFragment = UGCImagePreviewFragment.getInstance(mContentUri);

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_placeholder, mPreviewFragment, TAG_FRAG_PREVIEW).commit();
                } else {
                    // The cast matches the type committed on first creation, since the flag comes
                    // from the same intent.
                    mPreviewFragment = (UGCImagePreviewFragment) getSupportFragmentManager().findFragmentByTag(
                            TAG_FRAG_PREVIEW);
                }
            } else {
                if (null == savedInstanceState) {
                    // getLong yields 0 when EXTRA_MAX_VIDEO_DURATION is absent.
                    mPreviewFragment = UGCVideoPreviewFragment.getInstance(mContentUri,
                            getIntent().getExtras().getLong(EXTRA_MAX_VIDEO_DURATION));

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_placeholder, mPreviewFragment, TAG_FRAG_PREVIEW).commit();
                } else {
                    mPreviewFragment = (UGCVideoPreviewFragment) getSupportFragmentManager().findFragmentByTag(
                            TAG_FRAG_PREVIEW);
                }
            }
        }
        // After recreation the fragment manager has restored a caption fragment that was showing.
        mCaptionFrag = (UGCCaptionFragment) getSupportFragmentManager().findFragmentByTag(TAG_CAPTION_FRAG);
    }

    @Override
    protected void onResume() {
        super.onResume();

        initActionBar();
    }

    /**
     * Runs from onResume and after every drawer close, so the title and up arrow survive drawer
     * changes.
     */
    private void initActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);

        SpannableString content = new SpannableString("Select");
        content.setSpan(new CustomFont(this), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getActionBar().setTitle(content);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must see configuration changes to keep its indicator in step.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the options menu empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                NavUtils.navigateUpFromSameTask(this);
                consumed = true;
                break;
            }
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    /*
     * (non-Javadoc)
     *
     * @see tv.revolt.android.fragment.UGCCaptionFragment.
     * OnContentReadyToUploadListener
     * #onUploadContent(java.lang.String,
     * java.lang.String)
     */
    @Override
    public void onUploadContent(final String title, String caption) {
        // The upload runs in the IntentService, so finishing this activity afterwards does not
        // stop it.
        startService(UGCUploadIntentService.getIntent(this, title, caption, mContentUri));

        // mCaptionFrag is the instance created in onShowCaptionSlider, or restored in onCreate.
        getSupportFragmentManager().beginTransaction().remove(mCaptionFrag).commit();

        // Not cancelable, so this activity only finishes, with RESULT_OK, through the OK button.
        new AlertDialog.Builder(this).setCancelable(false)
                .setTitle(R.string.ugc_confirmation_title)
                .setMessage(R.string.ugc_confirmation_message)
                .setPositiveButton(R.string.ugc_btn_okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }).show();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * tv.revolt.android.fragment.
     * AbsUGCPreviewFragment.OnReadyToCaptionListener
     * #onShowCaptionSlider()
     */
    @Override
    public void onShowCaptionSlider() {
        // A new caption fragment is made on each call. replace keeps only one in the caption
        // placeholder.
        mCaptionFrag = UGCCaptionFragment.getInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_placeholder_caption, mCaptionFrag, TAG_CAPTION_FRAG).commit();
    }
}
