package tv.revolt.android.util.validation;

import android.text.TextUtils;
import android.widget.EditText;

/**
 * Validates a field's text length.
 */
public class LengthValidationRule extends AbsValidationRule {
    
    // The minimum length allowed for this field. If negative, don't enforce the min length.
    private int mMin = 0;
    
    // The maximum length allowed for this field. If negative, don't enforce the max length.
    private int mMax = -1;

    /**
     * Validates the field's text length.
     * 
     * @param view The field to inspect.
     * @param errorMessage The message to show if the rule fails.
     * @param min The minimum length allowed for this field. If negative, don't enforce the min length.
     * @param max The maximum length allowed for this field. If negative, don't enforce the max length.
     */
    public LengthValidationRule(EditText view, String errorMessage, int min, int max) {
        super(view, errorMessage);
        mMin = min;
        mMax = max;
    }

    /**
     * Validates the field's text length with no min or max enforced until set.
     * 
     * @param view The field to inspect.
     * @param errorMessage The message to show if the rule fails.
     */
    public LengthValidationRule(EditText view, String errorMessage) {
        this(view, errorMessage, 0, -1);
    }

    /**
     * Fluent setters, e.g. new LengthValidationRule(v, msg).min(6).max(20).
     */
    public LengthValidationRule min(int min) {
        mMin = min;
        return this;
    }
    
    public LengthValidationRule max(int max) {
        mMax = max;
        return this;
    }
    
    public int getMin() {
        return mMin;
    }
    
    public int getMax() {
        return mMax;
    }
    
    @Override
    public boolean checkIfValid() {
        boolean minOkay = true;
        boolean maxOkay = true;
        
        String content = getView().getText().toString();
        
        // A negative min skips the check. A min of 0 always passes, since every length is >= 0.
        if (mMin > -1) {
            if (mMin > 0) {
                // With min > 0, empty text fails, e.g. min 3 rejects "" and "ab" and accepts
                // "abc".
                minOkay = !TextUtils.isEmpty(content) && content.length() >= mMin;
            } else {
                minOkay = content.length() >= mMin;
            }
        }
        
        // A negative max skips the check. A max of 0 accepts only empty text.
        if (mMax > -1) {
            if (mMax > 0) {
                // With max > 0, empty text also fails, so setting a max alone makes the field
                // required. E.g. max 5 rejects "" and any six-character text.
                maxOkay = !TextUtils.isEmpty(content) && content.length() <= mMax;
            } else {
                maxOkay = content.length() <= mMax;
            }
        }
        return maxOkay && minOkay;
    }
}
