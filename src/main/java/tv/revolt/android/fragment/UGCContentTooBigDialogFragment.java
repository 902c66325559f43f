/*
 * Shows an alert that a chosen file exceeds the maximum size, stating both sizes as readable text
 * through UGCCommon.readableFileSize. The sizes go in through getInstance as fragment arguments
 * and are read back in onCreate. The single OK button runs whatever listener
 * setPositiveClickListener stored before the dialog was built.
 */
package tv.revolt.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import tv.revolt.android.R;
import tv.revolt.android.util.UGCCommon;

public class UGCContentTooBigDialogFragment extends DialogFragment {

    private static final String ARG_FILESIZE = "filesize";
    private static final String ARG_MAX_FILESIZE = "max_filesize";

    private long mFileSize;
    private long mMaxFileSize;

    private DialogInterface.OnClickListener mPositiveClickListener;

    public static UGCContentTooBigDialogFragment getInstance(long filesize, long maxsize) {
        UGCContentTooBigDialogFragment frag = new UGCContentTooBigDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_FILESIZE, filesize);
        args.putLong(ARG_MAX_FILESIZE, maxsize);
        // Fragment arguments are kept by the framework when the fragment is recreated, so both
        // sizes survive.
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getLong returns 0 for a missing key, so a fragment made without getInstance shows zero
        // sizes.
        mFileSize = getArguments().getLong(ARG_FILESIZE);
        mMaxFileSize = getArguments().getLong(ARG_MAX_FILESIZE);
    }

    public void setPositiveClickListener(DialogInterface.OnClickListener listener) {
        // Must be called before onCreateDialog, which hands this field to the OK button; with a
        // null listener the button only dismisses the dialog.
        mPositiveClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ugc_file_too_large_title)
                .setCancelable(false)
                .setMessage(getActivity().getString(R.string.ugc_video_toobig_message,
                        UGCCommon.readableFileSize(mFileSize),
                        UGCCommon.readableFileSize(mMaxFileSize)))
                .setPositiveButton(R.string.ugc_btn_okay, mPositiveClickListener)
                .create();
    }
}
