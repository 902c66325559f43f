/*
 * Shows a list of sign-in choices and, when one is tapped, puts the matching auth screen into the
 * parent fragment's container. onCreateView inflates the layout, looks up the five choice views
 * and makes this fragment their shared click listener, and onClick routes by view id. The email,
 * Facebook, Twitter and LinkedIn choices each replace the content of fragment_placeholder_2 and
 * add that change to the back stack. Any other id, the Google Plus view included, only shows a
 * short toast.
 */
package tv.revolt.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import tv.revolt.android.R;

public class LoginSelectFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "LoginSelectFragment";
    /**
     * All four provider screens are added under this one tag.
     */
    private static final String TAG_FRAG_OATH_LOGIN = "frag_oath_login";
    private TextView mTextViewMyRevoltSignin;
    private TextView mTextViewFacebookSignin;
    private TextView mTextViewGooglePlusSignin;
    private TextView mTextViewTwitterSignin;
    private TextView mTextViewLinkedInSignin;

    /**
     * The arguments bundle is empty; setting it means getArguments() returns a bundle rather than
     * null.
     */
    public static LoginSelectFragment getInstance() {
        LoginSelectFragment frag = new LoginSelectFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.frag_revolt_login_select, container, false);
        mTextViewMyRevoltSignin = (TextView) v.findViewById(R.id.textViewEmail);
        mTextViewFacebookSignin = (TextView) v.findViewById(R.id.textViewFacebook);
        mTextViewGooglePlusSignin = (TextView) v.findViewById(R.id.textViewGooglePlus);
        mTextViewTwitterSignin = (TextView) v.findViewById(R.id.textViewTwitter);
        mTextViewLinkedInSignin = (TextView) v.findViewById(R.id.textViewLinkedIn);
        // One listener serves all five views, and onClick tells them apart by id, so these ids
        // must match its case labels.
        mTextViewMyRevoltSignin.setOnClickListener(this);
        mTextViewFacebookSignin.setOnClickListener(this);
        mTextViewGooglePlusSignin.setOnClickListener(this);
        mTextViewTwitterSignin.setOnClickListener(this);
        mTextViewLinkedInSignin.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.textViewEmail:
                // getParentFragment() means this fragment must be hosted as a child of another
                // fragment. The transaction runs on the parent's own fragment manager, which holds
                // fragment_placeholder_2. addToBackStack(null) lets Back undo the swap and bring
                // this list back.
                getParentFragment().getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_placeholder_2, RevoltComplicatedAuthFragment.getOathInstance(RevoltComplicatedAuthFragment.LoginProvider.Manual), TAG_FRAG_OATH_LOGIN)
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.textViewFacebook:
                getParentFragment().getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_placeholder_2, RevoltComplicatedAuthFragment.getOathInstance(RevoltComplicatedAuthFragment.LoginProvider.Facebook), TAG_FRAG_OATH_LOGIN)
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.textViewTwitter:
                getParentFragment().getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_placeholder_2, RevoltComplicatedAuthFragment.getOathInstance(RevoltComplicatedAuthFragment.LoginProvider.Twitter), TAG_FRAG_OATH_LOGIN)
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.textViewLinkedIn:
                getParentFragment().getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_placeholder_2, RevoltComplicatedAuthFragment.getOathInstance(RevoltComplicatedAuthFragment.LoginProvider.LinkedIn), TAG_FRAG_OATH_LOGIN)
                        .addToBackStack(null)
                        .commit();
                break;
            // The Google Plus view lands here, because its id has no case above.
            default:
                Toast.makeText(getActivity(), "TBD", Toast.LENGTH_SHORT).show();
                break;
        }
    }

}
