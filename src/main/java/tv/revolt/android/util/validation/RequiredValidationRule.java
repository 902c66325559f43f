/*
 * Fails when the field's text is null or empty; any character, including a single space, passes.
 */
package tv.revolt.android.util.validation;

import android.text.TextUtils;
import android.widget.EditText;

public class RequiredValidationRule extends AbsValidationRule {
    
    public RequiredValidationRule(EditText view, String errorMessage) {
        super(view, errorMessage);
    }

    @Override
    public boolean checkIfValid() {
        return !TextUtils.isEmpty(getView().getText());
    }

}
