/*
 * Filters every insertion into a Swing text field so the text stays all digits and no longer than
 * maxLength; a rejected string is dropped whole, never trimmed to fit.
 */
package ru.torteza.configurator.elements;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field document that takes digits only, up to the given length.
 */
public class DigitalDocument extends PlainDocument {
    private static final long serialVersionUID = 1L;

    private final int maxLength;

    public DigitalDocument(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        // The limit counts text already present: with maxLength 4 and "12" in the field, inserting
        // "345" makes 5 and adds nothing; a null string is ignored too.
        if (str == null || getLength() + str.length() > maxLength) {
            return;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return;
            }
        }
        super.insertString(offs, str, a);
    }
}
