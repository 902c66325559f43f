/*
 * Builds a fixed error alert with a title, a message and an OK button whose null listener means OK
 * only dismisses it.
 */
package tv.revolt.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import tv.revolt.android.R;

/**
 * Tells the user the sign-in could not be completed; the login page is shown again behind it.
 */
public class LoginErrorDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built anew on each onCreateDialog, so a recreated dialog shows the same text.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.login_error_title)
                .setMessage(R.string.login_error_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
