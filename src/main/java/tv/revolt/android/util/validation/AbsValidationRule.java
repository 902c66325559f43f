/*
 * Base class for field validation rules. Each rule wraps one EditText and an error message.
 * processRule() runs the subclass's checkIfValid() and stores the result, so isValid() can report
 * it later; isValid() returns false before the first run.
 */
package tv.revolt.android.util.validation;

import android.view.View;
import android.widget.EditText;

public abstract class AbsValidationRule {

    private EditText mView;
    
    private String mErrorMessage;

    private boolean mWasValidLastCheck = false;
    
    public AbsValidationRule(EditText view, String errorMessage) {
        mView = view;
        mErrorMessage = errorMessage;
        // Validators match rules to views by ID, so a view without one is rejected here.
        if (mView.getId() == View.NO_ID)
            throw new RuntimeException("Views used for validation must have a unique ID assigned to them.");
    }

    public EditText getView() {
        return mView;
    }
    
    public String getErrorMessage() {
        return mErrorMessage;
    }

    public boolean isValid() {
        return mWasValidLastCheck;
    }

    public void setValid(boolean isValid) {
        mWasValidLastCheck = isValid;
    }

    public boolean processRule() {
        
        boolean isValid = checkIfValid();
        
        setValid(isValid);
        
        return isValid;
    }
    
    public abstract boolean checkIfValid();
}
