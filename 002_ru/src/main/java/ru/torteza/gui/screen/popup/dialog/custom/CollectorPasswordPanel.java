/*
 * Complete panel that can also be told whether an attempt failed.
 */
package ru.torteza.gui.screen.popup.dialog.custom;

public interface CollectorPasswordPanel extends CompletePanel {

    void setFailAttemp(boolean failAttempt);
}
