/*
 * Contract DialogTimer relies on to read show time and timeout and fire the default action.
 */
package ru.torteza.gui.screen.popup.dialog;

import ru.torteza.gui.screen.shell.Shell;

public interface DialogInterface {
    public void show(Shell shell);
    public void processDefaultActon();
    public boolean isUseUserAction();
    public long getShowTime();
    public int getTimeOut();
}
