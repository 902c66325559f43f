/*
 * Shows an alert that cannot be cancelled, telling the user a video exceeds the allowed length and
 * giving the cap in whole seconds. Callers build it with getInstance, may chain
 * setPositiveClickListener, then show it. Both durations travel in the arguments and are read back
 * in onCreate, before onCreateDialog builds the dialog from them.
 */
package tv.revolt.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import tv.revolt.android.R;

public class UGCVideoTooLongDialogFragment extends DialogFragment {

	private long mDuration;

    private long mMaxDuration;

    private static final String ARG_DURATION = "filesize";

    private static final String ARG_MAX_DURATION = "max_filesize";

	/**
	 * Held only on this instance and not in the arguments, so a dialog the system recreates has no
	 * listener and OK just dismisses it.
	 */
	private DialogInterface.OnClickListener mPositiveClickListener;

    public UGCVideoTooLongDialogFragment() {
        
    }
    
    public static UGCVideoTooLongDialogFragment getInstance(long duration, long maxVideoDuration) {
    	UGCVideoTooLongDialogFragment frag = new UGCVideoTooLongDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DURATION, duration);
        args.putLong(ARG_MAX_DURATION, maxVideoDuration);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDuration = getArguments().getLong(ARG_DURATION);
        mMaxDuration = getArguments().getLong(ARG_MAX_DURATION);
        // The fragment's flag, not the builder's, decides whether Back cancels the dialog.
        setCancelable(false);
    }
    
    public UGCVideoTooLongDialogFragment setPositiveClickListener(DialogInterface.OnClickListener listener) {
    	mPositiveClickListener = listener;
    	return this;
    }
    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
  
    	// Integer division drops the remainder: a 45500 ms cap is shown as 45.
    	return new AlertDialog.Builder(getActivity())
    		.setTitle(R.string.ugc_your_video_is_too_long)
    		.setCancelable(false)
    		.setMessage(getActivity().getString(R.string.ugc_video_toolong_message, mMaxDuration / 1000))
    		.setPositiveButton(R.string.ugc_btn_okay, mPositiveClickListener).create();
    }
    
}
