/*
 * Reuses WatchNowAuthActivity's authorization flow; by overriding onAuthorized it swaps the
 * screen's content for WatchLiveVideoFragment playing the stream instead of returning a result.
 */
package tv.revolt.android.activity;

import android.content.Context;
import android.content.Intent;

import tv.revolt.android.fragment.WatchLiveVideoFragment;

/**
 * Live TV opened from the schedule: the same gate as {@link WatchNowAuthActivity}, but once
 * authorized it plays the stream itself, as no caller waits for a result.
 */
public class WatchNowActivity extends WatchNowAuthActivity {

    public static Intent getIntent(Context context) {
        return new Intent(context, WatchNowActivity.class);
    }

    @Override
    protected void onAuthorized(String streamUrl) {
        // The activity stays open and sets no result; the player fills the window's root content.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, WatchLiveVideoFragment.getInstance(streamUrl))
                .commit();
    }
}
