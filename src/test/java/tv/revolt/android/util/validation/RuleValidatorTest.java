/*
 * Builds four EditText fields with valid values and a RuleValidator over the sign-up rules. The
 * validator's listener copies each whole-form result into mAllValid. Each test then sets one
 * field's text and reads mAllValid right afterwards, relying on the validator re-checking every
 * rule on each text change. sameTextRule instead runs a single rule on its own through
 * processRule.
 */
package tv.revolt.android.util.validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The sign-up form's rules, joined as RevoltComplicatedSignupFragment joins them; typing into a
 * field re-validates the whole form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RuleValidatorTest {

    private EditText mFirstname;
    private EditText mEmail;
    private EditText mPassword;
    private EditText mPasswordConfirm;
    /**
     * The last whole-form result passed to onRulesValidated.
     */
    private boolean mAllValid;

    @Before
    public void setUp() {
        mFirstname = field(1, "Ada");
        mEmail = field(2, "ada@example.com");
        mPassword = field(3, "secret123");
        mPasswordConfirm = field(4, "secret123");
        // Only the whole-form result is used; per-rule results are ignored.
        RuleValidator validator = new RuleValidator(new RuleValidatorListener() {
            @Override
            public void onRulesValidated(boolean isValid) {
                mAllValid = isValid;
            }

            @Override
            public void onSingleRuleValidated(AbsValidationRule rule) {
            }
        });
        validator.addRule(new RequiredValidationRule(mFirstname, "required"));
        validator.addRule(new RequiredValidationRule(mEmail, "required"));
        // The email field carries two rules, so an empty address and a badly formed one fail by
        // separate rules.
        validator.addRule(new EmailValidationRule(mEmail));
        validator.addRule(new RequiredValidationRule(mPassword, "required"));
        // With min(8), "short12" (7 characters) fails and "longer123" (9) passes below.
        validator.addRule(new LengthValidationRule(mPassword, "length").min(8));
        // The confirm field is checked against the current text of mPassword.
        validator.addRule(new ConfirmPasswordValidationRule(mPasswordConfirm, mPassword, "match"));
        // The initial values must all pass, so every test starts from a valid form and its single
        // change decides the outcome.
        validator.validate();
        assertTrue(mAllValid);
    }

    private EditText field(int id, String text) {
        EditText view = new EditText(RuntimeEnvironment.getApplication());
        view.setId(id);
        view.setText(text);
        return view;
    }

    /**
     * Returns mAllValid straight after setText, so validation has to run synchronously inside
     * setText for this to see the new result.
     */
    private boolean validAfterTyping(EditText view, String text) {
        view.setText(text);
        return mAllValid;
    }

    @Test
    public void requiredRule() {
        assertFalse(validAfterTyping(mFirstname, ""));
        assertTrue(validAfterTyping(mFirstname, "Grace"));
    }

    @Test
    public void emailRule() {
        // "foo@" has nothing after the @ and fails the email rule.
        assertFalse(validAfterTyping(mEmail, "foo@"));
        assertTrue(validAfterTyping(mEmail, "grace@example.org"));
    }

    @Test
    public void lengthRule() {
        // The confirmation is changed first so the match rule still holds and only the length rule
        // decides: "short12" is 7 characters.
        mPasswordConfirm.setText("short12");
        assertFalse(validAfterTyping(mPassword, "short12"));
        mPasswordConfirm.setText("longer123");
        assertTrue(validAfterTyping(mPassword, "longer123"));
    }

    @Test
    public void confirmPasswordRule() {
        assertFalse(validAfterTyping(mPasswordConfirm, "secret124"));
        // An empty confirmation fails as well as a different one.
        assertFalse(validAfterTyping(mPasswordConfirm, ""));
        assertTrue(validAfterTyping(mPasswordConfirm, "secret123"));
    }

    @Test
    public void sameTextRule() {
        // This rule is not added to the validator: processRule returns its result directly and
        // compares the two fields' current texts on each call.
        SameTextValidationRule rule = new SameTextValidationRule(mPassword, mPasswordConfirm, "same");
        assertTrue(rule.processRule());
        mPasswordConfirm.setText("other");
        assertFalse(rule.processRule());
    }
}
