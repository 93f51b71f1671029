/*
 * Popup dialog driven by a DialogAction. init fills the panel with the action's message and one
 * button per action in its action map. show puts the dialog on a shell and registers it with
 * DialogTimer, and the first button press or default action closes it. Each button's action type
 * travels as the client property "case" from init to actionPerformed. Calls must go init, then
 * addListener and show, because init creates the listener set and closing uses the shell. The
 * complete flag lets the dialog close at most once per init.
 */
package ru.torteza.gui.screen.popup.dialog.advanced;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogPanel;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogTimer;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;

public class AdvancedBaseDialog implements DialogScreen, ActionListener, PopupScreen {

    protected DialogPanel dialogPanel;
    protected DialogAction dialogAction;
    protected long showTime;
    /**
     * Set on the first close and cleared by init; setComplete lets callers reset it or block
     * closing.
     */
    protected boolean complete;
    //это шелл в котором показывается 
    protected Shell shell;
    protected Set<DialogListener> listeners;
    
    public AdvancedBaseDialog(DialogPanel dialogPanel) {
        super();
        if (dialogPanel == null)
            throw new IllegalArgumentException("Нуждаюсь в DialogPanel");
        this.dialogPanel = dialogPanel;
    }

    @Override
    public void init(String message, int timeout, DisplayedUserCase[] cases, UserCase defaultCase) {
        
    }
    
    public void init(DialogAction dialogAction) {
        if (dialogAction == null)
            throw new IllegalArgumentException("DialogAction is null");
        this.dialogAction = dialogAction;
        
        dialogPanel.setMessage(dialogAction.getMessage());
        dialogPanel.resetButtons();
        
        // A fresh set on each init, so listeners added for an earlier action are dropped.
        listeners = new HashSet<DialogListener>();
        if (dialogAction.getActionMap() != null && dialogAction.getActionMap().getActions() != null)
            for (Action action : dialogAction.getActionMap().getActions()) {
                ClickButton cb = dialogPanel.createButton(action.getTitle());
                cb.putClientProperty("case", action.getType());
                cb.addActionListener(this);
        }
        complete = false;
    }
    
    @Override
    public void addListener(DialogListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    private void fireActionPerformed(String actionType) {
        if (!complete) {
            complete = true;
            shell.showPopup(null);
            // The action gets the chosen type, while listeners always get UserCase.Ok whichever
            // button was pressed.
            dialogAction.onSelectAction(actionType);
            for (DialogListener listener : listeners)
                listener.dialogClosed(UserCase.Ok);
        }
    }
    
    public void setComplete(boolean complete) {
        this.complete = complete;
    }
    
    @Override
    public JPanel getPanel() {
        return dialogPanel.getPanel();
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
        return dialogAction.getTimeout();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Events from other sources are ignored; the cast expects the String that init stored
        // under "case".
        if (e.getSource() instanceof ClickButton) {
            ClickButton cb = (ClickButton)e.getSource();
            fireActionPerformed((String)cb.getClientProperty("case"));
        }
    }

    @Override
    public void show(Shell shell) {
        if (shell == null)
            throw new IllegalArgumentException("Нуждаюсь в Shell");
        this.shell = shell;
        // Start time read through getShowTime, while getTimeOut comes from the DialogAction.
        showTime = System.currentTimeMillis();
        DialogTimer.getInstance().addDialog(this);
        shell.showPopup(this);
    }

    @Override
    public void processDefaultActon() {
        // Uses the DialogAction's default action type and closes the same way as a button press,
        // unless the dialog is already complete.
        fireActionPerformed(dialogAction.getDefaultAction());
    }

    @Override
    public boolean isUseUserAction() {
        return false;
    }
}
