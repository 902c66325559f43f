/*
 * Shows a splash screen for three seconds, then opens LoginActivity and finishes, recording in the
 * default shared preferences that the wait has happened. onCreate starts a sync service with the
 * sync_feed action. The countdown pauses with the activity: onPause cancels the timer, and
 * onResume starts a new one from mRemainingTime. The remaining time survives recreation through
 * the saved state.
 */
package tv.revolt.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;

import tv.revolt.android.R;
import tv.revolt.android.service.RevoltSyncService;

public class SplashActivity extends Activity {

    private static final String REMAINING_TIME = "REMAINING_TIME";
    private static final String PREF_HAS_WAITED_BEFORE = "HAS_WAITED_BEFORE";

    /**
     * Milliseconds left, updated on each tick; resuming after a pause with 1200 ms left counts
     * down 1200 ms, not 3000.
     */
    private long mRemainingTime;
    private CountDownTimer mAutoRefreshTimer = null;

    private void continueToMainActivity() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (savedInstanceState == null) {
            mRemainingTime = 3 * 1000;
        } else {
            mRemainingTime = savedInstanceState.getLong(REMAINING_TIME);
        }

        Intent serviceIntent = new Intent(this, RevoltSyncService.class);
        serviceIntent.setAction("sync_feed");
        startService(serviceIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAutoRefreshTimer != null) {
            mAutoRefreshTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A 1 ms tick interval keeps mRemainingTime near the true remaining time when the timer is
        // cancelled.
        mAutoRefreshTimer = new CountDownTimer(mRemainingTime, 1) {

            public void onFinish() {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
                sp.edit().putBoolean(PREF_HAS_WAITED_BEFORE, true).apply();
                continueToMainActivity();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                mRemainingTime = millisUntilFinished;
            }
        };

        mAutoRefreshTimer.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the remaining time lets a recreated splash continue the countdown instead of
        // restarting at three seconds.
        outState.putLong(REMAINING_TIME, mRemainingTime);
    }
}
