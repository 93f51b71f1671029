/*
 * Drives the barcode screen through a panel that only counts setError calls and supplies a real
 * text area and buttons. setField attaches key listeners to the area that react to the field's
 * configured stop key. Sending a release of that key to every listener ends the scan on the text
 * typed so far.
 */
package ru.torteza.gui.screen.content.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;

class BaseBarcodeScreenTest {

    @Test
    void configuredStopKeyEndsTheScan() {
        JTextArea area = new JTextArea();
        // A one-element array lets the anonymous panel change a count that the test can read
        // afterwards.
        int[] errors = {0};
        BaseBarcodeScreen screen = new BaseBarcodeScreen(new BarcodePanel() {
            private final JButton next = new JButton(), exit = new JButton();
            public void init(Locale locale) { }
            public void setStage(BarcodeStage stage) { }
            public void setView(String[] value) { }
            public void setError() { errors[0]++; }
            public JTextArea getTextArea() { return area; }
            public JButton getNext() { return next; }
            public JButton getExit() { return exit; }
            public void setInfo(String image) { }
        });
        MenuItem item = new MenuItem();
        item.setService(new Service(1));
        BarcodeField field = new BarcodeField("code");
        // VK_TAB is set as the stop key, so the release event built below is the one that ends the
        // scan.
        field.setStopKey(KeyEvent.VK_TAB);
        screen.setField(item, field, Locale.ROOT);
        area.setText("123");
        // The listeners are called directly with a KEY_RELEASED event, so no window, focus or
        // event queue is needed.
        KeyEvent tab = new KeyEvent(area, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_TAB, '\t');
        for (KeyListener l : area.getKeyListeners()) {
            l.keyReleased(tab);
        }
        // The default parser reads nothing, so the scan ends in the error path with the area cleared.
        assertEquals(1, errors[0]);
        assertEquals("", area.getText());
    }
}
