/*
 * Loads a page from the API host into a WebView, keeping it hidden behind a progress bar until
 * onPageFinished swaps the two. onResume asks the hosting OverlayActionbarBaseActivity to keep the
 * view below its overlaid action bar. The cast there means the fragment works only inside that
 * activity.
 */
package tv.revolt.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.activity.OverlayActionbarBaseActivity;

/**
 * The RMC page of the drawer, loaded from the API host. The progress bar shows until the page has
 * finished loading.
 */
public class RMCWebViewFragment extends Fragment {

    private static final String RMC_PATH = "/rmc";

    private WebView mWebView;
    private ProgressBar mProgressBar;

    /**
     * The empty public constructor lets the system recreate the fragment.
     */
    public RMCWebViewFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_settings_webview, container, false);

        mWebView = (WebView) v.findViewById(R.id.webView);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        // Hidden at first, so a half-drawn page never shows; onPageFinished reveals it.
        mWebView.setVisibility(View.GONE);

        // The client also keeps links inside this WebView.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished also fires for later navigations, where these calls just set the
                // same state again.
                mProgressBar.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            }
        });
        // Loaded on each view creation, so coming back from the back stack reloads the page.
        mWebView.loadUrl(RevoltApplication.API_URL + RMC_PATH);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((OverlayActionbarBaseActivity) getActivity()).keepContentBelowActionBar(getView());
    }
}
