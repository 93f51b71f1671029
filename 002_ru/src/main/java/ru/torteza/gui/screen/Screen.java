/*
 * Declares the contract for a screen that supplies its Swing panel.
 */
package ru.torteza.gui.screen;

import javax.swing.JPanel;

public interface Screen {

    public JPanel getPanel();
}
