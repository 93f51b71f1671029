/*
 * Runs a popup dialog. init sets the message and one button per user case, show places the dialog
 * in the shell and registers it with DialogTimer, and the first of a button press or
 * processDefaultActon closes it and gives listeners the chosen case. Calls must come in order:
 * init creates the listener set, so addListener has to follow it, and show stores the shell that
 * closing needs.
 */
package ru.torteza.gui.screen.popup.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.screen.shell.Shell;

public class BaseDialog implements DialogScreen, ActionListener, PopupScreen {

    protected DialogType type;
    
    protected String message;

    protected int timeout;

    protected DisplayedUserCase[] cases;

    protected UserCase defaultCase;

    protected Set<DialogListener> listeners;

    protected DialogPanel dialogPanel;

    /**
     * Wall-clock milliseconds recorded by show.
     */
    protected long showTime;

    /**
     * Guards against closing twice: init clears it and the first close sets it.
     */
    protected boolean complete;

    protected Shell shell;

    protected JPanel panel;

    public BaseDialog(DialogPanel panel, DialogType type) {
        if (panel == null) {
            throw new IllegalArgumentException("Нуждаюсь в DialogPanel");
        }
        if (type == null) {
            throw new IllegalArgumentException("Нуждаюсь в DialogType");
        }
        this.dialogPanel = panel;
        this.panel = panel.getPanel();
        this.type = type;
    }

    @Override
    public void init(String message, int timeout, DisplayedUserCase[] cases, UserCase defaultCase) {
        // Zero is rejected along with negatives, so a timeout of 1 is the smallest value accepted.
        if (timeout <= 0) {
            throw new IllegalArgumentException("Таймаут должен быть неотрицательный");
        }
        this.message = message;
        this.timeout = timeout;
        this.cases = cases;
        this.defaultCase = defaultCase;

        // A fresh set on each init drops listeners from earlier use; the HashSet ignores a
        // listener that is added twice.
        listeners = new HashSet<DialogListener>();
        dialogPanel.setMessage(message);
        // Buttons from the previous init are reset before the new cases add theirs, and each
        // button carries its UserCase as the case property.
        dialogPanel.resetButtons();

        if (cases != null) {
            for (DisplayedUserCase duc : cases) {
                ClickButton button = dialogPanel.createButton(duc.getText());
                button.putClientProperty("case", duc.getUserCase());
                button.addActionListener(this);
            }
        }

        complete = false;
    }

    @Override
    public void addListener(DialogListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    private void fireActionPerformed(UserCase userCase) {
        if (!complete) {
            // The flag is set before the popup is hidden and the listeners run, so a button press
            // and the default action cannot both report; HashSet iteration leaves the listener
            // order unfixed.
            complete = true;
            shell.showPopup(null);
            for (DialogListener listener : listeners) {
                listener.dialogClosed(userCase);
            }
        }
    }

    /**
     * Lets outside code mark the dialog finished, which suppresses later reports, or re-arm it.
     */
    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

    public DialogPanel getDialogPanel() {
        return dialogPanel;
    }

    @Override
    public long getShowTime() {
        return showTime;
    }

    @Override
    public int getTimeOut() {
        return timeout;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof ClickButton) {
            ClickButton cb = (ClickButton) e.getSource();
            fireActionPerformed((UserCase) cb.getClientProperty("case"));
        }
    }

    @Override
    public void show(Shell shell) {
        if (shell == null) {
            throw new IllegalArgumentException("Нуждаюсь в Shell");
        }
        this.shell = shell;
        showTime = System.currentTimeMillis();
        DialogTimer.getInstance().addDialog(this);
        shell.showPopup(this);
    }

    @Override
    public void processDefaultActon() {
        fireActionPerformed(defaultCase);
    }

    @Override
    public boolean isUseUserAction() {
        return false;
    }
}
