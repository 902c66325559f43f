/*
 * Shows article HTML inside a WebView and follows the sync service's progress. The loader callback
 * starts RevoltSyncService once for the first row's feed_id. Subclasses pass fetched HTML to
 * onLoadArticleContent, which caches it, wraps it in an asset template and loads it. A local
 * broadcast receiver, registered in onResume and unregistered in onPause, shows or hides the
 * loading spinners as the service reports sync start and stop. onResume loads the cached HTML
 * again after the reload done in onPause.
 */
package tv.revolt.android.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.Locale;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.service.RevoltSyncService;
import tv.revolt.android.util.LogWrap;

public abstract class AbsWebViewContentFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "AbsWebViewContentFragment";

    private WebView mWebViewContent;
    private ProgressBar mProgressBarContentLoading;

    /**
     * Last value given to onLoadArticleContent, kept even when empty, so onResume can redraw it.
     */
    private String mCachedContent;
    /**
     * Template read from assets in initWebView; it is used as a format string with the article
     * HTML as its single argument.
     */
    private String mWebviewContentWrapper;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mWebViewContent = (WebView) view.findViewById(R.id.webViewContent);

        // find the loading spinner
        mProgressBarContentLoading = (ProgressBar) view.findViewById(
                R.id.progressBarContentLoading);


        // Without a WebView in the layout, no listener or settings are set up.
        if (mWebViewContent != null) {
            // swallow move events so the content cannot be dragged around
            mWebViewContent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes only move events; down, up and the rest still reach
                    // the WebView, so taps keep working.
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });

            initWebView();
        } else {
            Log.e(TAG, "No view with the id of webViewContent available.");
        }
    }

    @Override
    public void onPause() {
        mWebViewContent.onPause();
        mWebViewContent.reload();
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mRevoltSyncServiceReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        LogWrap.l();

        if (mWebViewContent != null) {
            mWebViewContent.onResume();
            // Empty cached content is skipped, so a hidden WebView stays hidden.
            if (!TextUtils.isEmpty(mCachedContent)) {
                onLoadArticleContent(mCachedContent);
            }
        }

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mRevoltSyncServiceReceiver,
                        new IntentFilter("tv.revolt.android.revoltsyncservice"));
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebView() {
        mWebViewContent.getSettings().setLoadWithOverviewMode(true);
        mWebViewContent.getSettings().setUseWideViewPort(false);

        // Must run before onLoadArticleContent, which formats with this wrapper.
        mWebviewContentWrapper = RevoltApplication.getInstance().getStringFromAssets(
                "news_html_wrapper.html");

        mWebViewContent.getSettings().setJavaScriptEnabled(true);
        mWebViewContent.getSettings().setBuiltInZoomControls(true);
        mWebViewContent.getSettings().setDisplayZoomControls(false);
        mWebViewContent.getSettings().setSupportZoom(false);
    }

    protected void onLoadArticleContent(String articleContent) {
        mCachedContent = articleContent;

        if (!TextUtils.isEmpty(articleContent)) {
            // Loading an empty document first clears the previous article's page before the new
            // one is drawn.
            mWebViewContent.loadDataWithBaseURL("same://ur/l/tat/does/not/work",
                    "",
                    "text/html",
                    "utf-8",
                    null);
            mProgressBarContentLoading.setVisibility(View.GONE);
            mWebViewContent.setVisibility(View.VISIBLE);

            articleContent = articleContent.replaceAll("src=\"//", "src=\"http://");

            // Locale.US keeps the formatting independent of the device locale.
            String finishedContent = String.format(Locale.US, mWebviewContentWrapper,
                    articleContent);

            mWebViewContent.loadDataWithBaseURL(null, finishedContent, null, "utf-8", null);
        } else {
            LogWrap.l("Article content is empty.");
            // An earlier article's page is no longer shown.
            mWebViewContent.setVisibility(View.GONE);
        }
    }

    private BroadcastReceiver mRevoltSyncServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Intents with no extras are ignored.
            if (bundle != null) {
                String serviceState = bundle.getString("service_state");
                // Compared case-insensitively; any other state, or a missing one, changes nothing.
                if ("sync_feed_start".equalsIgnoreCase(serviceState)) {
                    // The broadcast can arrive while the fragment has no activity, so the spinner
                    // calls are guarded.
                    if (getActivity() != null) {
                        getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
                        mProgressBarContentLoading.setVisibility(View.VISIBLE);
                    }
                } else if ("sync_feed_stop".equalsIgnoreCase(serviceState)) {
                    if (getActivity() != null) {
                        getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
                        mProgressBarContentLoading.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor starts nothing; only the first row's feed_id is used.
        if (cursor.moveToFirst()) {
            String feedId = cursor.getString(
                    cursor.getColumnIndex("feed_id"));
            // Later loader deliveries, for example after the content changes, do not start the
            // service again for this fragment instance.
            if (!mHasSynched) {
                mHasSynched = true;
                Intent serviceIntent = new Intent(getActivity(), RevoltSyncService.class);
                serviceIntent.setAction("get_article");
                serviceIntent.putExtra("feed_id", feedId);
                getActivity().startService(serviceIntent);
            }
        }
    }

    private boolean mHasSynched = false;

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Hides only the spinner; the WebView's visibility is left as it is.
     */
    public void setNoArticleContent() {
        mProgressBarContentLoading.setVisibility(View.GONE);
    }

}
