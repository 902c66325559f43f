/*
 * Builds the no-connection alert for uploads. Callers get it from getInstance, and the dialog
 * holds only a title, a message and one button without a listener.
 */
package tv.revolt.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import tv.revolt.android.R;

/**
 * Tells the user the upload needs a network connection. OK only closes it.
 */
public class UGCNoConnectionDialogFragment extends DialogFragment {

    /**
     * Takes no arguments, so nothing needs to go into a Bundle for recreation.
     */
    public static UGCNoConnectionDialogFragment getInstance() {
        UGCNoConnectionDialogFragment frag = new UGCNoConnectionDialogFragment();
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Rebuilt from resource ids on each onCreateDialog, so it keeps no saved state.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ugc_no_connection_title)
                .setCancelable(false)
                .setMessage(R.string.no_internet_connection_available)
                .setPositiveButton(R.string.ugc_btn_okay, null)
                .create();
    }
}
