/*
 * Collects validation rules and reruns all of them whenever a watched field changes or validate()
 * is called, then reports the results to a listener. addRule() attaches one text watcher per
 * distinct view ID. Each change reports every rule on that view on its own, and then the combined
 * result.
 */
package tv.revolt.android.util.validation;

import android.text.Editable;
import android.view.View;

import java.util.ArrayList;

import tv.revolt.android.util.SimpleTextWatcher;

public class RuleValidator {
    
    private ArrayList<AbsValidationRule> mRules;
    
    private RuleValidatorListener mListener;

    private boolean mDirtyHasInvalidRules = false;
    
    public RuleValidator(RuleValidatorListener listener) {
        mListener = listener;
        mRules = new ArrayList<AbsValidationRule>();
    }
    
    public void addRule(AbsValidationRule rule) {
        
        boolean foundViewAlready = false;
        
        // Rules that share a view ID share the watcher added by the first one; the later rules are
        // still added to the list.
        for (AbsValidationRule existingRule : mRules) {
            if (existingRule.getView().getId() == rule.getView().getId()) {
                foundViewAlready = true;
                break;
            }
        }

        if (!foundViewAlready) {
            final AbsValidationRule newRule = rule;
            // Only the rule's own view is watched, so a second view held by a rule, such as a
            // confirm field, triggers nothing unless another rule watches it.
            rule.getView().addTextChangedListener(new SimpleTextWatcher() {
    
                @Override
                public void afterTextChanged(Editable editable) {
                    validateRuleForView(newRule.getView());
                }
    
            });
        }
        
        mRules.add(rule);
    }
    
    public ArrayList<AbsValidationRule> getRules() {
        return mRules;
    }
    
    public void validateRuleForView(View view) {
        
        // Reset on each pass so the flag reflects only this run.
        mDirtyHasInvalidRules = false;
        
        for (AbsValidationRule rule : mRules) {
            if (!rule.processRule())
                mDirtyHasInvalidRules = true;
            
            if (rule.getView().getId() == view.getId())
                mListener.onSingleRuleValidated(rule);
        }
        
        mListener.onRulesValidated(!mDirtyHasInvalidRules);
        
    }

    public void validate() {
        
        mDirtyHasInvalidRules = false;
        
        for (AbsValidationRule rule : mRules) {
            if (!rule.processRule()) {
                mDirtyHasInvalidRules = true;
            }
        }
        
        mListener.onRulesValidated(!mDirtyHasInvalidRules);
    }
    
}
