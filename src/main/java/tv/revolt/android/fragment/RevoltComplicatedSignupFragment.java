/*
 * Shows a sign-up form, validates it field by field and creates an account, then opens the manual
 * login screen. A RuleValidator holds one rule per field and reports back through onRulesValidated
 * and onSingleRuleValidated, which keep Save disabled until every rule passes and mark each field
 * with a check or a cross. When built with a social Me, the form is prefilled from its Extra, and
 * that Extra is sent along with the new user. The date of birth comes from a DatePickerFragment
 * through onDatePicked. On success the fragment replaces itself with a manual login fragment after
 * a 2.5 second delay; on failure it re-enables Save for another try.
 */
package tv.revolt.android.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.model.CreateUser;
import tv.revolt.android.model.Extra;
import tv.revolt.android.model.Me;
import tv.revolt.android.util.CustomFont;
import tv.revolt.android.util.LogWrap;
import tv.revolt.android.util.validation.AbsValidationRule;
import tv.revolt.android.util.validation.ConfirmPasswordValidationRule;
import tv.revolt.android.util.validation.EmailValidationRule;
import tv.revolt.android.util.validation.LengthValidationRule;
import tv.revolt.android.util.validation.RequiredValidationRule;
import tv.revolt.android.util.validation.RuleValidator;
import tv.revolt.android.util.validation.RuleValidatorListener;
import tv.revolt.android.view.ProgressButton;

public class RevoltComplicatedSignupFragment extends AnimatedAuthFragment implements View.OnClickListener,
        DatePickerFragment.DatePickerListener,
        Callback<Response>,
        RuleValidatorListener {

    private static final String TAG = "SimpleSignupFragment";
    private static final String ARG_SOCIAL_USER = "social_user";

    private EditText mEditTextFirstname;
    private EditText mEditTextEmail;
    private EditText mEditTextPassword;
    private EditText mEditTextPasswordConfirm;
    private EditText mEditTextLastname;
    private EditText mEditTextDOB;
    private EditText mEditTextUsername;
    private ProgressButton mButtonSave;

    /**
     * All zero until onDatePicked runs; the month is stored as picker month plus one.
     */
    private int mDOBDay;
    private int mDOBMonth;
    private int mDOBYear;
    private View mViewOverlay;
    private ViewGroup mLinearLayoutRoot;
    private RuleValidator mRuleValidator;
    /**
     * Holds the delayed navigation posted in success; cleared in onPause, so pausing during the
     * delay drops that navigation.
     */
    private Handler animationHandler = new Handler();

    public static RevoltComplicatedSignupFragment getInstance() {
        RevoltComplicatedSignupFragment frag = new RevoltComplicatedSignupFragment();
        return frag;
    }

    public static RevoltComplicatedSignupFragment getInstance(Me me) {
        RevoltComplicatedSignupFragment frag = new RevoltComplicatedSignupFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SOCIAL_USER, me);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRuleValidator = new RuleValidator(this);
    }

    /**
     * Looks up the platform's status bar height by resource name and returns 0 when no such
     * resource exists.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.frag_signup_email, container, false);
        mLinearLayoutRoot = (ViewGroup) v.findViewById(R.id.linearLayoutRoot);
        mEditTextFirstname = (EditText) v.findViewById(R.id.editTextFirstname);
        mEditTextLastname = (EditText) v.findViewById(R.id.editTextLastname);
        mEditTextUsername = (EditText) v.findViewById(R.id.editTextUsername);
        mEditTextEmail = (EditText) v.findViewById(R.id.editTextEmail);
        mEditTextPassword = (EditText) v.findViewById(R.id.editTextPassword);
        mEditTextPasswordConfirm = (EditText) v.findViewById(R.id.editTextPasswordConfirm);
        mEditTextDOB = (EditText) v.findViewById(R.id.editTextDOB);
        mButtonSave = (ProgressButton) v.findViewById(R.id.buttonSave);
        mViewOverlay = v.findViewById(R.id.viewOverlay);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLinearLayoutRoot.getLayoutParams();
            // On KitKat and later the form is moved down by the status bar height.
            params.topMargin += getStatusBarHeight();
        }
        // The overlay starts fully transparent and is faded in by onClick when the user saves.
        mViewOverlay.setAlpha(0);
        mButtonSave.setOnClickListener(this);
        // In test mode the date field gets no click listener, so the date picker is never opened
        // from it.
        if (!RevoltApplication.getInstance().isTest()) {
            mEditTextDOB.setOnClickListener(this);
        }


        // Every field is required. The email must also be well formed, the password at least 8
        // characters, and the confirmation must match the password.
        mRuleValidator.addRule(new RequiredValidationRule(mEditTextFirstname, getString(R.string.signup_firstname_required)));
        mRuleValidator.addRule(new RequiredValidationRule(mEditTextLastname, getString(R.string.signup_lastname_required)));
        mRuleValidator.addRule(new RequiredValidationRule(mEditTextUsername, getString(R.string.signup_username_required)));
        mRuleValidator.addRule(new RequiredValidationRule(mEditTextEmail, getString(R.string.validation_email_required)));
        mRuleValidator.addRule(new EmailValidationRule(mEditTextEmail));
        mRuleValidator.addRule(new RequiredValidationRule(mEditTextPassword, getString(R.string.signup_password_required)));
        mRuleValidator.addRule(new LengthValidationRule(mEditTextPassword, getString(R.string.signup_password_length_required)).min(8));
        mRuleValidator.addRule(new ConfirmPasswordValidationRule(mEditTextPasswordConfirm, mEditTextPassword, getString(R.string.signup_password_mustmatch)));
        mRuleValidator.addRule(new RequiredValidationRule(mEditTextDOB, getString(R.string.signup_dob_required)));

        startEnterAnimation(v);

        if (getArguments() != null && getArguments().containsKey(ARG_SOCIAL_USER)) {
            Me socialUser = getArguments().getParcelable(ARG_SOCIAL_USER);
            String firstName = socialUser.getExtra().getFirstName();
            String lastName = socialUser.getExtra().getLastName();
            String email = socialUser.getExtra().getEmail();
            String username = socialUser.getExtra().getUsername();
            // A null username falls back to the screen name here; the later check also covers an
            // empty one.
            if (username == null) {
                username = socialUser.getExtra().getScreenName();
            }

            // Splits a full name at its last space when no first name was given. Example: "Mary
            // Ann Smith" gives first "Mary Ann" and last "Smith". A name with no space, or with
            // only a leading one, is not split.
            if (TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(socialUser.getExtra().getName()) && socialUser.getExtra().getName().lastIndexOf(" ") > 0) {
                firstName = socialUser.getExtra().getName().substring(0, socialUser.getExtra().getName().lastIndexOf(" "));
                lastName = socialUser.getExtra().getName().substring(socialUser.getExtra().getName().lastIndexOf(" ") + 1);
            }
            if (TextUtils.isEmpty(username) && !TextUtils.isEmpty(socialUser.getExtra().getScreenName())) {
                username = socialUser.getExtra().getScreenName();
            }
            mEditTextFirstname.setText(firstName);
            mEditTextLastname.setText(lastName);
            mEditTextEmail.setText(email);
            mEditTextUsername.setText(username);
        }
        // Save stays disabled until onRulesValidated reports every rule valid.
        mButtonSave.setEnabled(false);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSave:
                // The overlay fades in over 500 ms while the button shows progress, until success
                // or failure answers.
                mViewOverlay.setVisibility(View.VISIBLE);
                mViewOverlay.animate().alpha(1).setDuration(500).start();
                mButtonSave.startProgress();
                CreateUser newUser = new CreateUser(mEditTextFirstname.getText().toString(),
                        mEditTextLastname.getText().toString(),
                        mEditTextUsername.getText().toString(),
                        mEditTextEmail.getText().toString(),
                        mEditTextPassword.getText().toString(),
                        mDOBDay,
                        mDOBMonth,
                        mDOBYear);
                if (getArguments() != null && getArguments().containsKey(ARG_SOCIAL_USER)) {
                    // The social profile's Extra is sent with the new user, so the request carries
                    // the social data as well as the typed fields.
                    Extra socialExtra = ((Me) getArguments().getParcelable(ARG_SOCIAL_USER)).getExtra();
                    newUser.setExtra(socialExtra);
                }

                RevoltApplication.getInstance().getRevoltClient().createNewAccountWithEmail(newUser, this);
                break;
            case R.id.editTextDOB:
                showDateDialog();
                break;
        }
    }

    private void showDateDialog() {
        DatePickerFragment frag = new DatePickerFragment();
        frag.show(getChildFragmentManager(), "date_picker_frag");
    }

    @Override
    public void onDatePicked(int year, int month, int day) {
        // Example: year 1990, month 4, day 7 stores month 5 and shows "5-7-1990". validate then
        // reruns the rules, since the field was filled in code.
        mDOBMonth = month + 1;
        mDOBDay = day;
        mDOBYear = year;
        mEditTextDOB.setText(String.format(Locale.US, "%d-%d-%d", mDOBMonth, mDOBDay, mDOBYear));
        mRuleValidator.validate();
    }

    @Override
    public void failure(RetrofitError error) {
        LogWrap.d(TAG, "failure " + error.getLocalizedMessage());
        // Hides the overlay and re-enables Save so the same form can be submitted again.
        mButtonSave.stopProgress("FAILED");
        mViewOverlay.setAlpha(0);
        mViewOverlay.setVisibility(View.GONE);
        mButtonSave.setEnabled(true);
    }

    @Override
    public void success(Response result, Response response) {
        LogWrap.d(TAG, "success", result.getBody().toString());
        mButtonSave.stopProgress("SUCCESS");
        // After 2500 ms the back stack is popped and the placeholder is replaced by a Manual login
        // fragment, which itself goes on the back stack.
        animationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, RevoltComplicatedAuthFragment.getOathInstance(RevoltComplicatedAuthFragment.LoginProvider.Manual), "foo").addToBackStack(null).commit();
            }
        }, 2500);
    }

    @Override
    public void onPause() {
        super.onPause();
        animationHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRulesValidated(boolean allValid) {
        LogWrap.d(TAG, "onRulesValidated " + allValid);
        if (allValid) {
            // Valid input sets the label back to "SAVE" before enabling the button.
            mButtonSave.setText("SAVE");
            mButtonSave.setEnabled(allValid);
        } else {
            mButtonSave.setEnabled(false);
        }
    }

    @Override
    protected void configureActionbar() {
        getActivity().getActionBar().show();
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        SpannableString contentTitle = new SpannableString(getString(R.string.login_sign_up));
        contentTitle.setSpan(new CustomFont(getActivity()), 0, contentTitle.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        getActivity().getActionBar().setTitle(contentTitle);
    }

    @Override
    public void onSingleRuleValidated(AbsValidationRule rule) {
        if (rule.isValid()) {
            // The check or cross drawable goes at the right end of the field checked by that rule.
            rule.getView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.revolt_android_login_signup_check, 0);
        } else {
            LogWrap.d(TAG, rule.getErrorMessage());
            rule.getView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.revolt_android_login_signup_x, 0);
        }

    }
}
