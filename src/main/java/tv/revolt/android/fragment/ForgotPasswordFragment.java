/*
 * Sends a password-reset request for an email the user enters, with the submit button enabled only
 * while both validation rules pass. RuleValidator calls back into this fragment per rule, to set a
 * check or cross icon on the field, and for the whole set, to enable or disable the button.
 * Pressing the button fades in an overlay, starts the button's progress and sends a ResetEmail
 * through the shared Revolt client. The request reports back to success or failure, which set the
 * activity result and finish it when the activity is still there.
 */
package tv.revolt.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.annotations.SerializedName;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.util.LogWrap;
import tv.revolt.android.util.validation.AbsValidationRule;
import tv.revolt.android.util.validation.EmailValidationRule;
import tv.revolt.android.util.validation.RequiredValidationRule;
import tv.revolt.android.util.validation.RuleValidator;
import tv.revolt.android.util.validation.RuleValidatorListener;
import tv.revolt.android.view.ProgressButton;

/**
 * Sends a reset request for the entered email. The activity finishes with RESULT_OK on success and
 * RESULT_FIRST_USER on any failure, so that a failure is told apart from Back.
 */
public class ForgotPasswordFragment extends Fragment implements View.OnClickListener, Callback<Response>, RuleValidatorListener {

    private EditText mEditTextEmail;
    private ProgressButton mButtonSave;

    private View mViewOverlay;

    /**
     * Created in onCreate, before onCreateView adds its rules, and it reports to this fragment as
     * its RuleValidatorListener.
     */
    private RuleValidator mRuleValidator;

    public static ForgotPasswordFragment getInstance() {
        ForgotPasswordFragment frag = new ForgotPasswordFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRuleValidator = new RuleValidator(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup v;
        v = (ViewGroup) inflater.inflate(R.layout.frag_forgot_password, container, false);

        mEditTextEmail = (EditText) v.findViewById(R.id.editTextEmail);
        mButtonSave = (ProgressButton) v.findViewById(R.id.buttonSave);
        mViewOverlay = v.findViewById(R.id.viewOverlay);

        mButtonSave.setOnClickListener(this);

        /* Disabled until all validation rules pass */
        mButtonSave.setEnabled(false);
        mButtonSave.setText(getActivity().getString(R.string.forgot_password_submit));

        // Both rules watch the same field: one for emptiness with its own message, one for email
        // format.
        mRuleValidator.addRule(new RequiredValidationRule(mEditTextEmail, getString(R.string.validation_email_required)));
        mRuleValidator.addRule(new EmailValidationRule(mEditTextEmail));

        return v;
    }

    @Override
    public void onClick(View v) {
        // The overlay is made visible before its alpha animates, so the fade is seen; failure
        // hides it again.
        mViewOverlay.setVisibility(View.VISIBLE);
        mViewOverlay.animate()
                .alpha(1f)
                .setDuration(500)
                .start();

        mButtonSave.startProgress();
        // The entered text is sent as is, and this fragment receives the Retrofit callback.
        RevoltApplication.getInstance().getRevoltClient().resetUserPasswordWithEmail(new ResetEmail(mEditTextEmail.getText().toString()), this);
    }

    @Override
    public void failure(RetrofitError error) {
        // Network errors carry no response
        LogWrap.l("" + (error.getResponse() != null ? error.getResponse().getStatus() : null));

        // Overlay and button are restored before the activity finishes with a failure result.
        mViewOverlay.setAlpha(0f);
        mViewOverlay.setVisibility(View.GONE);

        // Re-enabled so the button works again if the screen stays open.
        mButtonSave.setEnabled(true);
        // After the user has left the screen, there is no activity left to finish.
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_FIRST_USER);
            getActivity().finish();
        }
    }

    @Override
    public void success(Response result, Response response) {
        LogWrap.l();
        // After the user has left the screen there is no activity left to finish, so nothing is
        // done.
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    public void onRulesValidated(boolean allValid) {
        // Passing allValid to setEnabled is always true on this branch; the label is set again
        // each time the rules all pass.
        if (allValid) {
            mButtonSave.setText(getActivity().getString(R.string.forgot_password_submit));
            mButtonSave.setEnabled(allValid);
        } else {
            mButtonSave.setEnabled(false);
        }
    }

    @Override
    public void onSingleRuleValidated(AbsValidationRule rule) {
        // Shows a check or a cross at the right edge of the rule's field; the error message is
        // only logged, not shown.
        if (rule.isValid()) {
            rule.getView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.revolt_android_login_signup_check, 0);
        } else {
            LogWrap.l(rule.getErrorMessage());
            rule.getView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.revolt_android_login_signup_x, 0);
        }
    }

    /**
     * Request body for the reset call. Gson writes the value under the JSON name "email" because
     * of SerializedName.
     */
    public class ResetEmail {

        private static final String FIELD_EMAIL = "email";

        @SerializedName(FIELD_EMAIL)
        private String mEmail = "";

        public ResetEmail(final String email) {
            mEmail = email;
        }
    }
}
