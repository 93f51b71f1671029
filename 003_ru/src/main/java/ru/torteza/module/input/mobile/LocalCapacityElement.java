/*
 * One local rewrite rule: a provider id, a pattern the whole number must match, and a pattern and
 * replacement used to rewrite it. applyRules uses the validate and replace parts. ProviderResolver
 * matches the replace pattern and returns the provider.
 */
package ru.torteza.module.input.mobile;

public final class LocalCapacityElement {

    private int provider;
    private String validateRegex;
    private String replaceRegex;
    private String replaceValue;

    /**
     * Leaves provider at 0 and all three strings null; the setters are private, so the other
     * constructor is the only way to fill them.
     */
    public LocalCapacityElement() {
    }

    /**
     * loadRules passes a short parsed from the p attribute, widened here to int.
     */
    public LocalCapacityElement(int provider, String validateRegex, String replaceRegex, String replaceValue) {
        this.provider = provider;
        this.validateRegex = validateRegex;
        this.replaceRegex = replaceRegex;
        this.replaceValue = replaceValue;
    }


    public final int getProvider() {
        return provider;
    }

    private void setProvider(int provider) {
        this.provider = provider;
    }

    public final String getReplaceRegex() {
        return replaceRegex;
    }

    private void setReplaceRegex(String replaceRegex) {
        this.replaceRegex = replaceRegex;
    }


    public final String getValidateRegex() {
        return validateRegex;
    }

    private void setValidateRegex(String validateRegex) {
        this.validateRegex = validateRegex;
    }

    public final String getReplaceValue() {
        return replaceValue;
    }

    private void setReplaceValue(String replaceValue) {
        this.replaceValue = replaceValue;
    }

    @Override
    public final String toString() {
        return "LocalCapacityElement[provider=" + provider + ",validateRegex=" + validateRegex + ",replaceRegex=" + replaceRegex + ",replaceValue=" + replaceValue + ']';
    }
}
