/*
 * Callbacks from RuleValidator, one for the combined result and one for each individual rule.
 */
package tv.revolt.android.util.validation;

public interface RuleValidatorListener {
    public void onRulesValidated(boolean isValid);
    public void onSingleRuleValidated(AbsValidationRule rule);
}
