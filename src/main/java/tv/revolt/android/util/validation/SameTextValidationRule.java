/*
 * Passes when the rule's view and a second view hold the same text.
 */
package tv.revolt.android.util.validation;

import android.text.TextUtils;
import android.widget.EditText;

/**
 * Verifies another view's text is the same as this one.
 */
public class SameTextValidationRule extends AbsValidationRule {
    
    private EditText mAnotherView;

    public SameTextValidationRule(EditText originalEditText, EditText confirmEditText, String error) {
        super(originalEditText, error);
        mAnotherView = confirmEditText;
    }
    
    public EditText getConfirmEditText() {
        return mAnotherView;
    }
    
    @Override
    public boolean checkIfValid() {
        // TextUtils.equals compares contents, so two empty fields count as equal and pass.
        return TextUtils.equals(getView().getText(), mAnotherView.getText());
    }

}
