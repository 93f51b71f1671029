/*
 * Accepts only digits, except at the first position, which refuses '8' and '7' and lets any other
 * character through.
 */
package ru.torteza.input.model.field.text;

@Deprecated
public class MobileFilter implements Filter {

    @Override
    public boolean isAllowed(char ch, int pos) {
        if (pos == 0)
            return ch != '8' && ch != '7';
        return Character.isDigit(ch);
    }
}
