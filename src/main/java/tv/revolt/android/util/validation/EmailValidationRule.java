/*
 * Validates an EditText as an email address, using a fixed error message.
 */
package tv.revolt.android.util.validation;

import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

public class EmailValidationRule extends AbsValidationRule {
    
    public EmailValidationRule(EditText view) {
        super(view, "Email address is not valid.");
    }

    @Override
    public boolean checkIfValid() {
        
        String target = getView().getText().toString();
        
        // Empty text fails; otherwise the whole string must match Android's EMAIL_ADDRESS pattern.
        return TextUtils.isEmpty(target) ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
        
    }

}
