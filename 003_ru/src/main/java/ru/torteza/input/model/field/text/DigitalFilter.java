/*
 * Accepts digits at every position, and '.' as well when dotAllow is set. The position is ignored,
 * so the filter cannot limit how many dots are typed. Character.isDigit also accepts non-ASCII
 * Unicode digits.
 */
package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Фильтр разрешает использование символов, соответствующих правилам для коротких целых чисел.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class DigitalFilter implements Filter {
    private static final long serialVersionUID = 1L;

    private boolean dotAllow;

    public DigitalFilter() {
    }

    /**
     * The JSON property is named "allow", not "dotAllow".
     */
    @JsonCreator
    public DigitalFilter(@JsonProperty("allow") boolean dotAllow) {
        this.dotAllow = dotAllow;
    }

    public boolean isDotAllow() {
        return dotAllow;
    }

    @Override
    public boolean isAllowed(char ch, int pos) {
        return Character.isDigit(ch) || (dotAllow && ch == '.');
    }

}
