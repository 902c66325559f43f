/*
 * Offers the sign-up choices: email or a social login provider. Each click replaces a container
 * through the parent fragment's own fragment manager, not through this fragment's manager. Email
 * opens the sign-up form in fragment_placeholder_2, while Facebook, Twitter and LinkedIn open the
 * auth fragment in fragment_placeholder, set up for that provider. Every transaction goes on the
 * back stack, so Back returns here.
 */
package tv.revolt.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.revolt.android.R;

/**
 * Sign up for an account
 * <p/>
 * Sign in with Facebook/Twitter/LinkedIn or ask for an email
 */
public class SignupFragment extends Fragment implements View.OnClickListener {

    protected static final String TAG = "SignupFragment";
    /**
     * One tag is shared by every screen this fragment pushes.
     */
    private static final String TAG_FRAG_SIGNUP = "frag_signup";

    private TextView mTextViewEmail;
    private TextView mTextViewFacebook;
    private TextView mTextViewTwitter;
    private TextView mTextViewGooglePlus;
    private TextView mTextViewLinkedIn;

    public SignupFragment() {
    }

    public static SignupFragment getInstance() {
        SignupFragment frag = new SignupFragment();
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view.
        View v = inflater.inflate(R.layout.frag_revolt_signup, container, false);


        mTextViewEmail = (TextView)v.findViewById(R.id.textViewEmail);
        mTextViewFacebook = (TextView)v.findViewById(R.id.textViewFacebook);
        mTextViewTwitter = (TextView)v.findViewById(R.id.textViewTwitter);
        mTextViewGooglePlus = (TextView)v.findViewById(R.id.textViewGooglePlus);
        mTextViewLinkedIn = (TextView)v.findViewById(R.id.textViewLinkedIn);

        // All five rows route their clicks to the switch in onClick.
        mTextViewEmail.setOnClickListener(this);
        mTextViewFacebook.setOnClickListener(this);
        mTextViewTwitter.setOnClickListener(this);
        mTextViewLinkedIn.setOnClickListener(this);
        mTextViewGooglePlus.setOnClickListener(this);


        return v;
    }

    @Override
    public void onClick(View v) {
        // Ids are compared with resource constants, so each case needs the matching id in
        // frag_revolt_signup.
        switch(v.getId()) {
            case R.id.textViewEmail:
                // getParentFragment().getFragmentManager() is the manager that holds the parent,
                // so the replacement happens at the parent's level. This call needs the fragment
                // to be nested in a parent.
                getParentFragment().getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_placeholder_2, RevoltComplicatedSignupFragment.getInstance(), TAG_FRAG_SIGNUP)
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.textViewFacebook:
                // Each social row builds an auth fragment for its provider through
                // getOathInstance, and it replaces fragment_placeholder rather than the email
                // container.
                getParentFragment().getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_placeholder, RevoltComplicatedAuthFragment.getOathInstance(RevoltComplicatedAuthFragment.LoginProvider.Facebook), TAG_FRAG_SIGNUP)
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.textViewTwitter:
                getParentFragment().getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_placeholder, RevoltComplicatedAuthFragment.getOathInstance(RevoltComplicatedAuthFragment.LoginProvider.Twitter), TAG_FRAG_SIGNUP)
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.textViewLinkedIn:
                getParentFragment().getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_placeholder, RevoltComplicatedAuthFragment.getOathInstance(RevoltComplicatedAuthFragment.LoginProvider.LinkedIn), TAG_FRAG_SIGNUP)
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }
}
