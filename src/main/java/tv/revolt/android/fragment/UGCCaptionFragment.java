/*
 * Collects a title and caption for user-generated content and hands them to the hosting activity.
 * The view slides in from 500 pixels above, and Submit stays disabled until the caption has text.
 * A tap on Submit checks for a network: with one, the view slides back up and, when the animation
 * ends, the activity receives both strings if it implements OnContentReadyToUploadListener;
 * without one, a no-connection dialog is shown. Cancel finishes the activity.
 */
package tv.revolt.android.fragment;

import android.animation.Animator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.util.SimpleAnimationListener;
import tv.revolt.android.util.SimpleTextWatcher;
import tv.revolt.android.view.FontEditTextView;
import tv.revolt.android.view.SimpleFontTextView;

public class UGCCaptionFragment extends Fragment implements View.OnClickListener {

    private static final String TAG_FRAG_NO_NETWORK = "frag_no_network";

    private FontEditTextView mEditTextTitle;
    private FontEditTextView mEditTextCaption;
    private SimpleFontTextView mTextViewAuthor;
    private TextView mTextViewCancel;
    private TextView mTextViewSubmit;

    public static UGCCaptionFragment getInstance() {
        UGCCaptionFragment frag = new UGCCaptionFragment();
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_ugc_caption, container, false);

        mEditTextTitle = (FontEditTextView) v.findViewById(R.id.editTextTitle);
        mEditTextCaption = (FontEditTextView) v.findViewById(R.id.editTextCaption);
        mTextViewAuthor = (SimpleFontTextView) v.findViewById(R.id.textViewAuthor);
        mTextViewCancel = (TextView) v.findViewById(R.id.textViewCancel);
        mTextViewSubmit = (TextView) v.findViewById(R.id.textViewSubmit);

        // The author line is filled from the signed-in user's name through the ugc_posted_by
        // format string.
        mTextViewAuthor.setText(getString(R.string.ugc_posted_by, RevoltApplication.getInstance().getAuthenticatedUserName()));

        mTextViewCancel.setOnClickListener(this);
        mTextViewSubmit.setOnClickListener(this);

        // Disabled at the start; only the caption watcher turns it on, so the title may stay
        // empty.
        mTextViewSubmit.setEnabled(false);

        mEditTextCaption.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Checked again after every edit, so clearing the caption disables Submit again.
                mTextViewSubmit.setEnabled(!TextUtils.isEmpty(s.toString()));
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts 500 pixels above its place and animates to 0; Submit reverses the same offset.
        view.setTranslationY(-500f);
        view.animate().translationY(0f);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.textViewCancel:
                getActivity().finish();
                break;
            case R.id.textViewSubmit:
                // The network is checked when Submit is tapped, while the text is read only after
                // the exit animation ends.
                if (RevoltApplication.getInstance().checkForNetwork()) {
                    getView().animate().translationY(-500f).setListener(new SimpleAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The activity may be gone when the animation ends, so null and type
                            // are both checked; if either check fails, the text is not delivered.
                            if (getActivity() != null && getActivity() instanceof OnContentReadyToUploadListener) {
                                ((OnContentReadyToUploadListener) getActivity()).onUploadContent(mEditTextTitle.getText().toString(), mEditTextCaption.getText().toString());
                            }
                        }
                    });
                } else {
                    UGCNoConnectionDialogFragment.getInstance().show(getFragmentManager(), TAG_FRAG_NO_NETWORK);
                }
                break;
        }
    }

    /**
     * Implemented by the host activity to receive the entered title and caption.
     */
    public interface OnContentReadyToUploadListener {
        public void onUploadContent(String title, String caption);
    }
}
