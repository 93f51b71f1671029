/*
 * Builds a Swing keypad with digits 1–9 in a three-by-three grid and a bottom row of X, 0 and C,
 * all made by a DigitalKeyFactory. One shared action listener turns button clicks into calls on
 * the registered KeyboardListeners. init may be called again at any time to switch to another
 * Keyboard. It enables or disables the digit keys and relabels X. On each X click the listener
 * reads the stored keyboard to decide what X does.
 */
package ru.torteza.gui2.keyboard.digital;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;

public class DigitalKeyboard implements GuiKeyboard {

    private JPanel main = new JPanel();
    /**
     * Holds the ten digit buttons, 1 to 9 then 0; init toggles their enabled state together.
     */
    private List<ClickButton> digits;
    private ClickButton c;
    private ClickButton x;
    /**
     * Insertion-ordered, so listeners are notified in the order they were added, and a listener
     * added twice is called once.
     */
    private Set<KeyboardListener> listeners;
    /**
     * Last enabled state applied to the digit buttons, so init only touches them when the state
     * changes.
     */
    private boolean lastEnable;
    /**
     * Symbol the factory gave the X button, restored as its label when the keyboard has no extra
     * character.
     */
    private String xTitle;
    private Keyboard keyboard;

    public DigitalKeyboard(DigitalKeyFactory factory) {
        this(factory, false);
    }

    public DigitalKeyboard(DigitalKeyFactory factory, boolean reversClearButtons) {
        // Three equal columns and four equal rows, with zero-width gap tracks between them;
        // buttons sit only at even column and row indices.
        main.setLayout(new TableLayout(
            new double[]{1.0 / 3, 0.0, 1.0 / 3, 0.0, 1.0 / 3},
            new double[]{1.0 / 4, 0.0, 1.0 / 4, 0.0, 1.0 / 4, 0.0, 1.0 / 4}
        ));
        final ActionListener al = new LocalActionListener();
        digits = new LinkedList<>();
        ClickButton clickButton;
        for (int i = 0; i < 9; i++) {
            clickButton = factory.create(i + 1);
            clickButton.addActionListener(al);
            digits.add(clickButton);
            // Cell is column (i % 3) * 2, row (i / 3) * 2; digit 5 (i = 4) lands at column 2, row
            // 2.
            main.add(clickButton, (i % 3) * 2 + "," + (i / 3) * 2);
        }

        x = factory.createX();
        x.addActionListener(al);
        xTitle = x.getSymbol();
        // The flag swaps the X and C cells in the bottom row, putting X on the right and C on the
        // left.
        if (reversClearButtons) {
            main.add(x, "4,6");
        } else {
            main.add(x, "0,6");
        }

        ClickButton cb = factory.create(0);
        cb.addActionListener(al);
        digits.add(cb);
        main.add(cb, "2,6");

        c = factory.createC();
        c.addActionListener(al);
        if (reversClearButtons) {
            main.add(c, "0,6");
        } else {
            main.add(c, "4,6");
        }

        listeners = new LinkedHashSet<>();
        // Starting at true means the first init with a Digital keyboard leaves the digits' enabled
        // state as the factory set it.
        lastEnable = true;
        init(new Keyboard(KeyboardType.Digital));
    }

    public void setLocale(Locale locale) {
    }

    /**
     * Final, so the call from the constructor always runs this version and never a subclass
     * override.
     */
    public final void init(Keyboard keyboard) {
        this.keyboard = keyboard;
        // Only a Letter keyboard disables the digits; any other type enables them.
        boolean enable = keyboard.getType() != KeyboardType.Letter;
        if (lastEnable != enable) {
            for (ClickButton cb : digits) {
                cb.setEnabled(enable);
            }
            lastEnable = enable;
        }
        if (keyboard.getExtraCharacter() != null) {
            x.setText(String.valueOf(keyboard.getExtraCharacter()));
        } else {
            x.setText(xTitle);
        }
    }

    public void addKeyboardListener(KeyboardListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public JPanel getPanel() {
        return main;
    }

    private class LocalActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // C removes the last character through onClearLast; anything past this branch is X or
            // a digit.
            if (e.getSource() == c) {
                for (KeyboardListener kl : listeners) {
                    kl.onClearLast();
                }
                return;
            }
            if (e.getSource() == x) {
                // With an extra character, listeners get only the key press;
                // without one they get only onClear.
                if (keyboard.getExtraCharacter() != null) {
                    for (KeyboardListener kl : listeners) {
                        kl.onKeyPress(keyboard.getExtraCharacter());
                    }
                    return;
                }
                for (KeyboardListener kl : listeners) {
                    kl.onClear();
                }
                return;
            }
            ClickButton b = (ClickButton) e.getSource();
            for (KeyboardListener kl : listeners) {
                // Sends the first character of the clicked button's symbol, so each digit button
                // needs a non-empty symbol.
                kl.onKeyPress(b.getSymbol().charAt(0));
            }
        }
    }
}
