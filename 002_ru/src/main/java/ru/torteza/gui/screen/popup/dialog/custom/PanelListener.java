/*
 * Receives the data of a user action from a custom panel.
 */
package ru.torteza.gui.screen.popup.dialog.custom;

public interface PanelListener {
    
    void onUserAction(Object data);
}
