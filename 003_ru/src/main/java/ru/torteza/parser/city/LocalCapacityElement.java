/*
 * Holds one city rule: an operator code, a validate pattern, a replace pattern and the replacement
 * text, which is used with String.replaceAll, so group references such as "$1" in it are honoured.
 */
package ru.torteza.parser.city;

public final class LocalCapacityElement {
    private String validateRegex;
    private String replaceRegex;
    private String replaceValue;
    /**
     * Returned by CityProfile when a number fully matches the replace pattern.
     */
    private short operator;

    /**
     * Leaves all three patterns null and the operator 0; the setters are private, so only this
     * class could change them.
     */
    public LocalCapacityElement() {}

    public LocalCapacityElement(short operator, String validateRegex, String replaceRegex, String replaceValue) {
        this.operator = operator;
        this.validateRegex = validateRegex;
        this.replaceRegex = replaceRegex;
        this.replaceValue = replaceValue;
    }

    public final short getOperator() {
        return operator;
    }

    private void setOperator(short operator) {
        this.operator = operator;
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
        return "LocalCapacityElement{"
                + "operator=" + operator + ", validateRegex=" + validateRegex
                + ", replaceRegex=" + replaceRegex + ", replaceValue=" + replaceValue + '}';
    }
}
