package tv.revolt.android.util.validation;

import android.text.TextUtils;
import android.widget.EditText;

/**
 * Ensures both password views are equal, as well as the second view is not empty.
 */
public class ConfirmPasswordValidationRule extends SameTextValidationRule {

    public ConfirmPasswordValidationRule(EditText origianlPasswordView, EditText confirmPasswordView, String error) {
        super(origianlPasswordView, confirmPasswordView, error);
    }
    
    @Override
    public boolean checkIfValid() {
        // An empty confirmation fails even when the original is also empty, which
        // SameTextValidationRule alone would accept.
        return !TextUtils.isEmpty(getConfirmEditText().getText()) && super.checkIfValid();
    }
}
