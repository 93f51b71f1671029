/*
 * Builds a Swing keypad of digits 1–9 in a grid and a bottom row of X, 0 and C, with buttons from
 * a DigitalKeyFactory and clicks forwarded to registered KeyboardListeners. It makes two X buttons
 * in the same cell: a plain one and one carrying images taken from its client properties. init
 * shows exactly one of them. When the current Keyboard has an extra character and the image button
 * has an icon, the image button is shown. Otherwise the plain X shows the character or its own
 * symbol, and both X buttons act alike when clicked.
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

import javax.swing.Icon;
import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;

public class ImageDigitalKeyboard implements GuiKeyboard {

    /**
     * Client-property keys read from the factory's X button; their values become the image X
     * button's normal and pressed icons.
     */
    public static final String EXTRA_BUTTON_IMAGE_KEY = "extra-button-image";
    public static final String EXTRA_BUTTON_IMAGE_PRESS_KEY = "extra-button-press-image";

    private JPanel main = new JPanel();
    /**
     * Digits 1 to 9, then 0; init enables or disables them together.
     */
    private List<ClickButton> digits;
    private ClickButton c;
    private ClickButton x;
    /**
     * Second X button sharing cell 0,6 with x; init keeps only one of the two visible.
     */
    private ClickButton extraX;
    private Set<KeyboardListener> listeners;
    /**
     * Last enabled state given to the digits, starting true so the constructor's Digital keyboard
     * leaves them untouched.
     */
    private boolean lastEnable;
    private String xTitle;
    private Keyboard keyboard;

    public ImageDigitalKeyboard(DigitalKeyFactory factory) {
        main.setLayout(new TableLayout(
            new double[]{1.0 / 3, 0.0, 1.0 / 3, 0.0, 1.0 / 3},
            new double[]{1.0 / 4, 0.0, 1.0 / 4, 0.0, 1.0 / 4, 0.0, 1.0 / 4}
        ));
        final ActionListener al = new LocalActionListener();
        digits = new LinkedList<>();
        for (int i = 0; i < 9; i++) {
            ClickButton clickButton = factory.create(i + 1);
            clickButton.addActionListener(al);
            digits.add(clickButton);
            // Column (i % 3) * 2 and row (i / 3) * 2 skip the zero-width gap tracks; i = 8 (digit
            // 9) gives cell 4,4.
            main.add(clickButton, "" + (i % 3) * 2 + "," + (i / 3) * 2);
        }

        x = factory.createX();
        x.addActionListener(al);
        xTitle = x.getSymbol();
        main.add(x, "0,6");
        extraX = factory.createX();
        // Casts whatever is stored under the key to Icon; with nothing stored the icon stays null,
        // and init then never shows this button.
        extraX.setIcon((Icon) extraX.getClientProperty(EXTRA_BUTTON_IMAGE_KEY));
        extraX.setPressedIcon((Icon) extraX.getClientProperty(EXTRA_BUTTON_IMAGE_PRESS_KEY));
        extraX.addActionListener(al);
        main.add(extraX, "0,6");

        ClickButton cb = factory.create(0);
        cb.addActionListener(al);
        digits.add(cb);
        main.add(cb, "2,6");

        c = factory.createC();
        c.addActionListener(al);
        main.add(c, "4,6");

        listeners = new LinkedHashSet<>();
        lastEnable = true;
        init(new Keyboard(KeyboardType.Digital));
    }

    public void setLocale(Locale locale) {
    }

    public final void init(Keyboard keyboard) {
        this.keyboard = keyboard;
        boolean enable = keyboard.getType() != KeyboardType.Letter;
        if (lastEnable != enable) {
            for (ClickButton cb : digits) {
                cb.setEnabled(enable);
            }
            lastEnable = enable;
        }
        // Reset to the plain X first, so an earlier switch to the image button is undone when the
        // new keyboard has no extra character.
        x.setVisible(true);
        extraX.setVisible(false);
        if (keyboard.getExtraCharacter() != null) {
            // With an image, the text X is hidden and the picture shown; the extra character is
            // written on neither button.
            if (extraX.getIcon() != null) {
                x.setVisible(false);
                extraX.setVisible(true);
            } else {
                x.setText("" + keyboard.getExtraCharacter());
            }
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
            if (e.getSource() == c) {
                for (KeyboardListener kl : listeners) {
                    kl.onClearLast();
                }
                return;
            }
            // Either X button sends the extra character as a key press when one is set, and
            // otherwise calls onClear.
            if (e.getSource() == x || e.getSource() == extraX) {
                if (keyboard.getExtraCharacter() != null) {
                    for (KeyboardListener kl : listeners) {
                        kl.onKeyPress(keyboard.getExtraCharacter());
                    }
                } else {
                    for (KeyboardListener kl : listeners) {
                        kl.onClear();
                    }
                }
                return;
            }
            ClickButton b = (ClickButton) e.getSource();
            for (KeyboardListener kl : listeners) {
                // Only digit buttons reach here; the first character of the symbol is sent, so a
                // symbol must not be empty.
                kl.onKeyPress(b.getSymbol().charAt(0));
            }
        }
    }
}
