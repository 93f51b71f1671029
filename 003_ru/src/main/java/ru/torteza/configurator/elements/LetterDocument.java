/*
 * Works like DigitalDocument but also lets letters through, using Character.isLetterOrDigit, so
 * letters of any script pass while spaces and punctuation are refused.
 */
package ru.torteza.configurator.elements;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field document that takes letters and digits only, up to the given length.
 */
public class LetterDocument extends PlainDocument {
    private static final long serialVersionUID = 1L;

    private final int maxLength;

    public LetterDocument(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str == null || getLength() + str.length() > maxLength) {
            return;
        }
        for (int i = 0; i < str.length(); i++) {
            // One refused character drops the whole string: inserting "ab-1" adds nothing, not
            // "ab".
            if (!Character.isLetterOrDigit(str.charAt(i))) {
                return;
            }
        }
        super.insertString(offs, str, a);
    }
}
