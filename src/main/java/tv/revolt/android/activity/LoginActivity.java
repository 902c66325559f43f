/*
 * Hosts the login pager fragment and leaves for the main feed once the user is signed in. The
 * guest login flag travels from getIntent into the pager fragment and also decides, after a
 * successful login, whether the main screen is opened. Results from the password reset screen
 * become either a toast or a flag that shows an error dialog in onPostResume. Every activity
 * result is also passed on to the current fragments. Back is sent to an AnimatedAuthFragment in
 * the second placeholder when there is one, so it can animate out.
 */
package tv.revolt.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import java.util.List;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.fragment.AnimatedAuthFragment;
import tv.revolt.android.fragment.CouldNotResetPWDialogFragment;
import tv.revolt.android.fragment.LoginPagerFragment;
import tv.revolt.android.fragment.RevoltComplicatedAuthFragment;
import tv.revolt.android.util.LogWrap;

public class LoginActivity extends FragmentActivity implements
        RevoltComplicatedAuthFragment.LoginListener {


    private static final String TAG_FRAG_LOGIN_PAGER = "frag_login_pager";
    private static final String TAG_FRAG_ERROR = "frag_error";

    private static final String TAG = "LoginActivity";

    private static final String EXTRA_ALLOW_GUEST_LOGIN = "allow_guest_login";



    /**
     * Set in onActivityResult and used in onPostResume. onActivityResult runs before the activity
     * resumes, so the dialog is put off until fragment transactions can be committed.
     */
    private boolean mShouldShowResetFailedDialog;

    /**
     * Defaults to true, both here and when the extra is absent.
     */
    private boolean mShouldAllowGuestLogin = true;


    public static Intent getIntent(Context context, boolean shouldAllowGuestLogin) {

        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_ALLOW_GUEST_LOGIN, shouldAllowGuestLogin);
        return intent;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mShouldAllowGuestLogin = getIntent().getBooleanExtra(EXTRA_ALLOW_GUEST_LOGIN, true);


        // On recreation the fragment manager restores the pager itself, so adding it again would
        // give a second copy.
        if (savedInstanceState == null) {

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_placeholder,
                            LoginPagerFragment.getInstance(mShouldAllowGuestLogin), TAG_FRAG_LOGIN_PAGER)
                    .commit();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        getActionBar().hide();

        // A user who is already signed in, including on return to this screen, goes straight to
        // the feed, and this screen is closed so back does not land on it.
        if (RevoltApplication.getInstance().isAuthenticated()) {
            startActivity(MainActivity.getIntent(this,
                    getString(R.string.title_the_feed)));
            finish();
        }
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (mShouldShowResetFailedDialog) {
            mShouldShowResetFailedDialog = false;
            CouldNotResetPWDialogFragment diag = new CouldNotResetPWDialogFragment();
            diag.show(getSupportFragmentManager(), TAG_FRAG_ERROR);
        }
    }

    @Override
    public void onBackPressed() {
        // The cast expects any fragment in the second placeholder to be an AnimatedAuthFragment;
        // with none there, back behaves as usual.
        AnimatedAuthFragment loginFrag = (AnimatedAuthFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder_2);

        if (loginFrag != null) {
            loginFrag.startExitAnimation();
        } else {

            super.onBackPressed();
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogWrap.d(TAG, "onActivityResult");

        // RESULT_OK from the reset screen shows a toast at once, while RESULT_FIRST_USER only sets
        // the flag for the error dialog.
        if (requestCode == RevoltComplicatedAuthFragment.REQUEST_RESET_PASSWORD && resultCode == RESULT_OK) {
            Toast.makeText(this, R.string.reset_password_success, Toast.LENGTH_LONG).show();
        } else if (requestCode == RevoltComplicatedAuthFragment.REQUEST_RESET_PASSWORD && resultCode == RESULT_FIRST_USER) {
            mShouldShowResetFailedDialog = true;
        }
        FragmentManager fm = getSupportFragmentManager();

        List<Fragment> frags = fm.getFragments();

        // Forwards the result to every fragment, skipping null entries in the list, and skips
        // forwarding altogether when the app reports it is under test.
        for(Fragment frag : frags){
            if (frag != null && !RevoltApplication.getInstance().isTest()) {
                frag.onActivityResult(requestCode, resultCode, data);
            }
        }
    }


    @Override
    public void onRevoltLogin(boolean success) {
        LogWrap.l(success ? "success" : "failure");
        // A failed login leaves the user here to try again.
        if (!success) {
            return;
        }
        // The caller gets RESULT_OK. The main feed is opened only when guest login is allowed;
        // otherwise this screen just closes back to what started it.
        setResult(RESULT_OK);
        if (mShouldAllowGuestLogin) {
            startActivity(MainActivity.getIntent(this, getString(R.string.title_the_feed)));

        }
        finish();
    }
}
