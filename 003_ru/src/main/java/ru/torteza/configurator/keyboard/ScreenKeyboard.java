package ru.torteza.configurator.keyboard;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * An on-screen keyboard dialog: init loads the value, length limit and title before it is shown,
 * and the confirmed text goes to the KeyBoardListener.
 */
@SuppressWarnings("serial")
public abstract class ScreenKeyboard extends JDialog {

    public ScreenKeyboard(Dialog owner, boolean modal) {
        super(owner, modal);
    }

    public ScreenKeyboard(Frame owner, boolean modal) {
        super(owner, modal);
    }

    public abstract void setKeyBoardListener(KeyBoardListener keyBoardListener);

    public abstract void init(String value, int maxLen, boolean showExtSymbols, String title);
}
