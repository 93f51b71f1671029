/*
 * Ignores both the character and its position, so it never restricts input.
 */
package ru.torteza.input.model.field.text;

/**
 * Lets every character through.
 */
public class VoidFilter implements Filter {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean isAllowed(char ch, int pos) {
        return true;
    }
}
