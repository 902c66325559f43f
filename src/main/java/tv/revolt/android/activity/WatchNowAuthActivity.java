/*
 * Asks the TV-provider sign-in to authorize the live stream each time the screen starts, and acts
 * on the answer. onCreate registers this activity as the AuthFlowDelegate's AuthorizationListener,
 * onStart calls AccessEnablerClient.authorize, and onAuthorization arrives on the main thread. A
 * grant builds the stream URL and passes it to onAuthorized, which subclasses may override; a
 * refusal ends the screen.
 */
package tv.revolt.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.accessenabler.AuthFlowDelegate;

/**
 * The TV-provider gate in front of live TV. Once the provider authorizes the live stream it
 * returns RESULT_OK with {@link #EXTRA_STREAM_URL}; otherwise it tells the user a TV provider
 * sign-in is needed and returns RESULT_CANCELED.
 */
public class WatchNowAuthActivity extends BaseActivity implements AuthFlowDelegate.AuthorizationListener {

    public static final String EXTRA_STREAM_URL = "stream_url";

    /**
     * The live stream, on the API host.
     */
    private static final String LIVE_STREAM_PATH = "/live/stream.m3u8";

    public static Intent getIntent(Context context) {
        return new Intent(context, WatchNowAuthActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getAuthFlowDelegate().setAuthorizationListener(this);
    }

    @Override
    protected void onStart() {
        // super hands this screen's delegate to the client, so the answer comes back here.
        super.onStart();
        // Runs on every start, so coming back to the screen asks again.
        RevoltApplication.getInstance().getAccessEnablerClient().authorize();
    }

    @Override
    public void onAuthorization(boolean isAuthorized) {
        if (isAuthorized) {
            // The URL is API_URL with the fixed path appended, so it follows whatever host API_URL
            // names.
            onAuthorized(RevoltApplication.API_URL + LIVE_STREAM_PATH);
        } else {
            Toast.makeText(this, R.string.watch_live_provider_required, Toast.LENGTH_LONG).show();
            // Set explicitly, so the caller sees a cancel after the toast.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Hands the stream back to the caller.
     */
    protected void onAuthorized(String streamUrl) {
        Intent data = new Intent();
        data.putExtra(EXTRA_STREAM_URL, streamUrl);
        setResult(RESULT_OK, data);
        finish();
    }
}
