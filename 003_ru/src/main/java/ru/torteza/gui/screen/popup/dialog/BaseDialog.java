/*
 * Runs a timed popup dialog. init loads the message, one button per displayed case and a default
 * case. show puts the dialog in the shell and registers it with DialogTimer. The first outcome,
 * either a button press or the timer's default action, hides the popup and tells each
 * DialogListener once, with the complete flag guarding that single delivery. init must come before
 * addListener and show because it creates the listener set.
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

public class BaseDialog implements ActionListener, PopupScreen, DialogScreen {

	protected DialogType type;

	protected String message;

	protected int timeout;

	protected DisplayedUserCase[] cases;

	protected UserCase defaultCase;

	protected Set<DialogListener> listeners;

	protected DialogPanel dialogPanel;

	protected long showTime;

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
	public void init(String message, int timeout, DisplayedUserCase[] cases, UserCase def) {
		// Zero and negative values are rejected. The timeout is in seconds, since DialogTimer
		// multiplies it by 1000.
		if (timeout <= 0) {
			throw new IllegalArgumentException("Таймаут должен быть неотрицательный");
		}
		this.message = message;
		this.timeout = timeout;
		this.cases = cases;
		this.defaultCase = def;
		// A new set for each init drops listeners left from a previous showing.
		this.listeners = new HashSet<DialogListener>();

		dialogPanel.setMessage(message);
		// Old buttons are cleared before the new ones are added.
		dialogPanel.resetButtons();
		if (cases != null) {
			for (DisplayedUserCase userCase : cases) {
				ClickButton button = dialogPanel.createButton(userCase.getText());
				button.putClientProperty("case", userCase.getUserCase());
				button.addActionListener(this);
			}
		}
		
		// Clearing the flag lets this showing deliver one result again.
		this.complete = false;

	}

	@Override
	public void addListener(DialogListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	private void fireActionPerformed(UserCase userCase) {
		if (!complete) {
			// The flag is set first, so a later press or timeout after the first result does
			// nothing. shell is set only in show, so show must have run before this point.
			complete = true;
			// The popup is hidden before listeners run, so a popup that a listener shows is not
			// replaced afterwards.
			shell.showPopup(null);
			for (DialogListener listener : listeners) {
				listener.dialogClosed(userCase);
			}
		}
	}
	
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
			ClickButton button = (ClickButton) e.getSource();
			fireActionPerformed((UserCase) button
					.getClientProperty("case"));
		}
	}

	@Override
	public void show(Shell shell) {
		if (shell == null) {
			throw new IllegalArgumentException("Нуждаюсь в Shell");
		}
		this.shell = shell;
		// DialogTimer treats a showTime of 0 as not yet shown, so timing starts here.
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
