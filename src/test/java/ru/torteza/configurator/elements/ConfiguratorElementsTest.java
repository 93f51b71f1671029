/*
 * Checks two configurator widgets: a document that takes only digits up to a set length, and combo
 * box items that match by value alone.
 */
package ru.torteza.configurator.elements;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

class ConfiguratorElementsTest {

    @Test
    void digitalDocumentTakesDigitsUpToItsLength() throws Exception {
        DigitalDocument doc = new DigitalDocument(5);
        doc.insertString(0, "123", null);
        // "4a" contains a letter, so the whole insert is refused and the text stays "123".
        doc.insertString(3, "4a", null);
        // "456" would make six digits, which is over the cap of 5, so it is refused too; "45" fits
        // exactly.
        doc.insertString(3, "456", null);
        doc.insertString(3, "45", null);
        assertEquals("12345", doc.getText(0, doc.getLength()));
    }

    @Test
    void itemMadeWithAnyTitleSelectsTheEntryWithTheSameValue() {
        JComboBox<ComboBoxItem> model = new JComboBox<>(new ComboBoxItem[] {
                new ComboBoxItem(null, "<?>"), new ComboBoxItem(9600, "9600"), new ComboBoxItem(19200, "19200")});
        // An item with a null title still selects the entry whose value is 19200, and a null value
        // matches the entry whose value is null.
        model.setSelectedItem(new ComboBoxItem(19200, null));
        assertEquals("19200", model.getSelectedItem().toString());
        model.setSelectedItem(new ComboBoxItem(null, null));
        assertEquals("<?>", model.getSelectedItem().toString());
    }
}
