/*
 * Popup dialog around a CustomPanel. The panel reports user input through the inner
 * LocalPanelListener, and show registers the dialog with DialogTimer and displays it. A user
 * action and processDefaultActon both go through fireActionPerformed, which hides the popup once
 * and passes the data to every registered CustomDialogListener. Until setComplete(false) is
 * called, any later action is ignored.
 */
package ru.torteza.gui.screen.popup.dialog.custom;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.dialog.DialogTimer;
import ru.torteza.gui.screen.shell.Shell;

public class CustomPopupDialog
		implements PopupScreen, DialogInterface {
	private int timeout;
	/**
	 * A HashSet keeps the same listener only once, and it calls listeners in no fixed order.
	 */
	private Set<CustomDialogListener> listeners;
	private CustomPanel dialogPanel;
	protected long showTime;
	protected boolean complete;
	protected Shell shell;
	private Object defaultAction;
	private boolean useUserAction;

	/**
	 * With this constructor the default action is null and isUseUserAction returns false.
	 */
	public CustomPopupDialog(CustomPanel panel, int timeout) {
		if (panel == null) {
			throw new IllegalArgumentException("Нуждаюсь в DialogPanel");
		}
		// Zero and negative timeouts are both rejected.
		if (timeout <= 0) {
			throw new IllegalArgumentException("Таймаут должен быть неотрицательный");
		}

		this.dialogPanel = panel;

		this.timeout = timeout;
		this.listeners = new HashSet<CustomDialogListener>();

		// The panel's user actions are routed back into fireActionPerformed.
		panel.setListener(new CustomPopupDialog.LocalPanelListener());
	}

	public CustomPopupDialog(CustomPanel panel, int timeout, Object defaultAction) {
		this(panel, timeout, defaultAction, false);
	}

	/**
	 * When the timer fires, defaultAction is the data passed to listeners, and it may be null.
	 */
	public CustomPopupDialog(CustomPanel panel, int timeout, Object defaultAction, boolean useUserAction) {
		if (panel == null) {
			throw new IllegalArgumentException("Нуждаюсь в DialogPanel");
		}
		if (timeout <= 0) {
			throw new IllegalArgumentException("Таймаут должен быть неотрицательный");
		}

		this.dialogPanel = panel;

		this.timeout = timeout;
		this.listeners = new HashSet<CustomDialogListener>();

		panel.setListener(new CustomPopupDialog.LocalPanelListener());
		this.defaultAction = defaultAction;
		this.useUserAction = useUserAction;
	}

	public void addListener(CustomDialogListener listener) {
		// A null listener is silently ignored.
		if (listener != null) {
			this.listeners.add(listener);
		}
	}

	private void fireActionPerformed(Object data) {
		// The first call wins. For example, if the user acts and then the timer fires, only the
		// user's data reaches listeners.
		if (!this.complete) {
			this.complete = true;

			this.shell.showPopup(null);

			for (CustomDialogListener listener : this.listeners) {
				listener.onClose(data);
			}
		}
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public JPanel getPanel() {
		return this.dialogPanel.getPanel();
	}

	public long getShowTime() {
		return this.showTime;
	}

	public int getTimeOut() {
		return this.timeout;
	}

	public void show(Shell shell) {
		if (shell == null) {
			throw new IllegalArgumentException("Нуждаюсь в Shell");
		}
		this.shell = shell;
		// Show time is taken here for the timer.
		this.showTime = System.currentTimeMillis();

		DialogTimer.getInstance().addDialog(this);
		shell.showPopup(this);
	}

	/**
	 * Uses the same once-only path as a user action, so it does nothing if the dialog is already
	 * complete.
	 */
	public void processDefaultActon() {
		fireActionPerformed(this.defaultAction);
	}

	public boolean isUseUserAction() {
		return this.useUserAction;
	}

	/**
	 * Inner listener that forwards the panel's user actions to the enclosing dialog.
	 */
	private class LocalPanelListener
			implements PanelListener {
		private LocalPanelListener() {
		}

		public void onUserAction(Object data) {
			CustomPopupDialog.this.fireActionPerformed(data);
		}
	}
}
