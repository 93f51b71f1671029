/*
 * Shows a DialogAction as a popup: init puts the action's message and one button per entry of its
 * action map on the DialogPanel, and show records the shell and show time, registers with
 * DialogTimer and displays the panel. A button click or processDefaultActon both go through
 * fireActionPerformed, which reports at most one choice per init back to the DialogAction. init
 * must come before show, and show before any choice, because the choice path reads dialogAction
 * and shell.
 */
package ru.torteza.gui.screen.popup.dialog.advanced;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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

public class AdvancedBaseDialog implements ActionListener, PopupScreen, DialogScreen {

	protected DialogPanel dialogPanel;

	protected DialogAction dialogAction;

	protected long showTime;

	protected boolean complete;

	protected Shell shell;

	public AdvancedBaseDialog(DialogPanel dialogPanel) {
		if (dialogPanel == null) {
			throw new IllegalArgumentException("Нуждаюсь в DialogPanel");
		}
		this.dialogPanel = dialogPanel;
	}

	public void init(String message, int timeout, DisplayedUserCase[] cases, UserCase defaultCase) {
	}

	public void init(DialogAction dialogAction) {
		if (dialogAction == null) {
			throw new IllegalArgumentException("DialogAction is null");
		}
		// The action is kept because getTimeOut and processDefaultActon read it later.
		this.dialogAction = dialogAction;
		dialogPanel.setMessage(dialogAction.getMessage());
		dialogPanel.resetButtons();
		if ((dialogAction.getActionMap() != null) && (dialogAction.getActionMap().getActions() != null)) {
			for (Action action : dialogAction.getActionMap().getActions()) {
				ClickButton cb;
				(cb = dialogPanel.createButton(action.getTitle())).putClientProperty("case", action.getType());
				cb.addActionListener(this);
			}
		}
		// Clearing the flag lets a dialog that is initialised again report a new choice.
		complete = false;
	}

	public void addListener(DialogListener listener) {
	}

	private void fireActionPerformed(String actionType) {
		// A click and the timer's default action can both arrive, but only the first one closes
		// the popup and reaches the DialogAction.
		if (!complete) {
			complete = true;
			// The popup is hidden before the action runs, so anything the action shows is not
			// covered by this dialog.
			shell.showPopup(null);
			dialogAction.onSelectAction(actionType);
		}
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public JPanel getPanel() {
		return dialogPanel.getPanel();
	}

	public DialogPanel getDialogPanel() {
		return dialogPanel;
	}

	public long getShowTime() {
		return showTime;
	}

	public int getTimeOut() {
		return dialogAction.getTimeout();
	}

	public void actionPerformed(ActionEvent e) {
		if ((e.getSource() instanceof ClickButton)) {
			ClickButton cb = (ClickButton) e.getSource();
			fireActionPerformed((String) cb.getClientProperty("case"));
		}
	}

	public void show(Shell shell) {
		if (shell == null) {
			throw new IllegalArgumentException("Нуждаюсь в Shell");
		}
		this.shell = shell;
		showTime = System.currentTimeMillis();

		DialogTimer.getInstance().addDialog(this);
		shell.showPopup(this);
	}

	public void processDefaultActon() {
		fireActionPerformed(dialogAction.getDefaultAction());
	}

	/**
	 * Always false for this dialog.
	 */
	public boolean isUseUserAction() {
		return false;
	}
}
