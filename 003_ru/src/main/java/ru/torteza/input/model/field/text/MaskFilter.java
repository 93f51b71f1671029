/*
 * Checks each typed character against the mask letter at the same position. 'd' needs a digit, 'c'
 * a letter, and '*' takes anything, while any other mask letter rejects. Positions outside the
 * mask are refused, which caps the input at the mask's length. For example, with mask "dd*c", '5'
 * is allowed at position 0 but 'a' is not.
 */
package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Фильтр позволяет вводить только строки по заданной маске.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class MaskFilter implements Filter {
    private static final long serialVersionUID = 1L;
    private String mask;

    /**
     * Leaves mask null, and isAllowed needs a non-null mask.
     */
    public MaskFilter() {
    }

    @JsonCreator
    public MaskFilter(@JsonProperty("mask") String mask) {
        if (mask == null) {
            throw new NullPointerException("mask");
        }
        this.mask = mask;
    }

    public String getMask() {
        return mask;
    }

    @Override
    public boolean isAllowed(char ch, int pos) {
        if (pos < 0 || mask.length() <= pos) {
            return false;
        }

        if (mask.charAt(pos) == 'd') {
            return Character.isDigit(ch);
        } else if (mask.charAt(pos) == 'c') {
            return Character.isLetter(ch);
        } else if (mask.charAt(pos) == '*') {
            return true;
        } else {
            return false;
        }
    }
}
