/*
 * Places ForgotPasswordFragment over the whole window on first creation and leaves all behaviour
 * to it.
 */
package tv.revolt.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import tv.revolt.android.fragment.ForgotPasswordFragment;

/**
 * Hosts {@link ForgotPasswordFragment}, which sets the result and finishes.
 */
public class ForgotPasswordActivity extends FragmentActivity {

    private static final String TAG_FRAG_FORGOT_PASSWORD = "frag_forgot_password";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            // Replacing into android.R.id.content puts the fragment in the window's root content,
            // with no layout of the activity's own.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, ForgotPasswordFragment.getInstance(), TAG_FRAG_FORGOT_PASSWORD)
                    .commit();
        }
    }
}
