/*
 * Shows a legal page, either terms of use or privacy, fetched from the Revolt API as HTML. The
 * type code passed to getInstance is stored in the arguments and sent to getLegalPage when the
 * view is built. While the request runs, a progress bar is shown. The Retrofit callback then
 * either renders the first page wrapped in an asset template, or hides the spinner and, on a
 * network error, shows a toast.
 */
package tv.revolt.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.RevoltClient;
import tv.revolt.android.model.Page;

public class SettingsWebViewFragment extends Fragment implements Callback<ArrayList<Page>> {
    /**
     * These type codes are sent unchanged as the legal page identifier: 1 for terms, 2 for
     * privacy.
     */
    public final static int TYPE_TERMS_OF_USE = 1;
    public final static int TYPE_PRIVACY = TYPE_TERMS_OF_USE + 1;

    /**
     * The key holds the int type code, not a URL.
     */
    private static final String ARG_TYPE = "url";

    private WebView mWebView;
    private ProgressBar mProgressBar;

    public SettingsWebViewFragment() {

    }

    public static SettingsWebViewFragment getInstance(int type) {
        SettingsWebViewFragment frag = new SettingsWebViewFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_settings_webview, container, false);

        mWebView = (WebView)v.findViewById(R.id.webView);
        mProgressBar = (ProgressBar)v.findViewById(R.id.progressBar);
        // The web view stays hidden until a page arrives, leaving the progress bar visible.
        mWebView.setVisibility(View.GONE);

        RevoltClient.Revolt revoltApi = RevoltApplication.getInstance().getRevoltClient();
        // The request is asynchronous, and this fragment receives the result through success or
        // failure.
        revoltApi.getLegalPage(getArguments().getInt(ARG_TYPE), this);

        return v;
    }

    @Override
    public void success(ArrayList<Page> pages, Response response) {
        // Only the first page is used; an empty list leaves the spinner showing.
        if (pages.size() > 0) {
            mProgressBar.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);

            // Wrap the page body in the HTML template from the assets
            String wrapper = RevoltApplication.getInstance().getStringFromAssets("settings_html_wrapper.html");
            // String.format puts the body into the template's format specifier, so any literal
            // percent sign in the template must be written as %%.
            String wrappedContent = String.format(Locale.US, wrapper, pages.get(0).getBody());
            mWebView.loadData(wrappedContent, "text/html; charset=UTF-8", null);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        // The spinner stops; without a network the user is told, as the feeds do.
        mProgressBar.setVisibility(View.GONE);
        // A toast needs an attached activity, hence the null check.
        if (error.isNetworkError() && getActivity() != null) {
            Toast.makeText(getActivity(), R.string.no_internet_connection_available, Toast.LENGTH_SHORT).show();
        }
    }
}
