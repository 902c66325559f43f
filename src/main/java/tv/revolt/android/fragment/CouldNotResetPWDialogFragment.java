/*
 * Builds a simple alert from the forgot-password dialog strings: a title, a message and one
 * positive button whose null listener means a tap only closes the dialog.
 */
package tv.revolt.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import tv.revolt.android.R;

public class CouldNotResetPWDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.forgotpassword_dialog_title);
		builder.setMessage(R.string.forgotpassword_dialog_message);
		builder.setPositiveButton(R.string.forgotpassword_dialog_okay, null);

		return builder.create();
	}
}
