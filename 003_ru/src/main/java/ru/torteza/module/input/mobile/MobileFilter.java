/*
 * Decides for each typed character whether mobile number input accepts it: position 0 rejects '8'
 * and '7', and every later position accepts only digits.
 */
package ru.torteza.module.input.mobile;

import ru.torteza.input.model.field.text.Filter;

public class MobileFilter implements Filter {

    @Override
    public boolean isAllowed(char ch, int position) {

        if (position == 0) {
            if (ch == '8' || ch == '7') {
                return false;
            } else {
                return true;
            }
        } else {
            return Character.isDigit(ch);
        }
    }
}
