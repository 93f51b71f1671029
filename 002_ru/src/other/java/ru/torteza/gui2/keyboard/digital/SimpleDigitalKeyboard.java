/*
 * Lays out ten digit buttons from a DigitalKeyFactory as a 1–9 grid with 0 spanning the bottom
 * row. It routes clicks from those buttons and from caller-supplied X and C buttons to the
 * registered KeyboardListeners. The X and C buttons only get the listener, since the panel holds
 * just the digits. Each click is handled later on the event queue rather than inside the click
 * callback. init and setLocale do nothing, so the keyboard type never changes which keys work.
 */
package ru.torteza.gui2.keyboard.digital;

import info.clearthought.layout.TableLayout;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.input.model.field.text.Keyboard;

public class SimpleDigitalKeyboard implements GuiKeyboard {

    private JPanel panel;
    /**
     * A HashSet drops duplicate listeners but leaves the notification order undefined.
     */
    private Set<KeyboardListener> listeners;
    /**
     * Indexed by digit: buttons[d] is the key that factory.create(d) made.
     */
    private JButton[] buttons;
    private JButton cButton;
    private JButton xButton;

    public SimpleDigitalKeyboard(DigitalKeyFactory factory,
            JButton xButton, JButton cButton) {
        // Uses -1.0 for both gap track sizes.
        this(-1.0, -1.0, factory, xButton, cButton);
    }

    public SimpleDigitalKeyboard(double hGap, double vGap,
            DigitalKeyFactory factory,
            JButton xButton, JButton cButton) {
        if (factory == null) {
            throw new IllegalArgumentException("Нуждаюсь в DigitalKeyFactory");
        }
        // Either may be null; a null button never matches an event source, so its branch is simply
        // never taken.
        this.xButton = xButton;
        this.cButton = cButton;
        listeners = new HashSet<>();
        panel = new JPanel();
        panel.setOpaque(false);
        // Three equal columns and four equal rows, separated by gap tracks of size hGap and vGap.
        panel.setLayout(new TableLayout(
                new double[]{
            1.0 / 3, hGap, 1.0 / 3, hGap, 1.0 / 3
        }, new double[]{
            1.0 / 4, vGap, 1.0 / 4, vGap, 1.0 / 4, vGap, 1.0 / 4,}));

        LocalActionListener lal = new LocalActionListener();

        buttons = new JButton[10];

        for (int i = 0; i < 10; i++) {
            buttons[i] = factory.create(i);
            buttons[i].addActionListener(lal);
        }

        if (xButton != null) {
            xButton.addActionListener(lal);
        }
        if (cButton != null) {
            cButton.addActionListener(lal);
        }

        panel.add(buttons[1], "0,0");
        panel.add(buttons[2], "2,0");
        panel.add(buttons[3], "4,0");

        panel.add(buttons[4], "0,2");
        panel.add(buttons[5], "2,2");
        panel.add(buttons[6], "4,2");

        panel.add(buttons[7], "0,4");
        panel.add(buttons[8], "2,4");
        panel.add(buttons[9], "4,4");

        // Spans columns 0 to 4 of the bottom row, centered horizontally and aligned to the top of
        // the cell.
        panel.add(buttons[0], "0,6,4,6,c,t");
    }

    public JPanel getPanel() {
        return panel;
    }

    public void setLocale(Locale locale) {
    }

    /**
     * Ignores the keyboard, so all digit keys stay enabled and X always clears.
     */
    public void init(Keyboard keyboard) {
    }

    public void addKeyboardListener(KeyboardListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    private class LocalActionListener implements ActionListener {

        public void actionPerformed(final ActionEvent e) {
            // Defers the notification to a later event-queue task, so listeners run only after the
            // current click handling has returned.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    if (e.getSource() == xButton) {
                        for (KeyboardListener listener : listeners) {
                            listener.onClear();
                        }
                    } else if (e.getSource() == cButton) {
                        for (KeyboardListener listener : listeners) {
                            listener.onClearLast();
                        }
                    } else {
                        for (KeyboardListener listener : listeners) {
                            // Any source other than X or C is taken to be a digit button; its
                            // symbol's first character is sent, so that symbol must not be empty.
                            listener.onKeyPress(((ClickButton) e.getSource()).
                                    getSymbol().charAt(0));
                        }
                    }
                }
            });
        }
    }
}
