/*
 * Source of a Swing panel that reports user actions to a PanelListener.
 */
package ru.torteza.gui.screen.popup.dialog.custom;

import javax.swing.JPanel;

public interface CustomPanel {

    void setListener(PanelListener listener);
    
    JPanel getPanel();
}
