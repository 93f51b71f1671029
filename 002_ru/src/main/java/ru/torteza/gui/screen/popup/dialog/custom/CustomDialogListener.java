/*
 * Callback given the data a custom dialog closed with.
 */
package ru.torteza.gui.screen.popup.dialog.custom;

public interface CustomDialogListener {
    
    void onClose(Object data);
}
