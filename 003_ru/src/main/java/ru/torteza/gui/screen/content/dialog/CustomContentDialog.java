/*
 * Shows a custom panel as a content screen that reports its closing to listeners. User actions on
 * the panel arrive through the inner LocalPanelListener, and processDefaultActon closes with null
 * data; both go through fireActionPerformed, which the complete flag limits to one notification
 * unless setComplete(false) re-arms it. show stores the shell, stamps showTime and registers the
 * dialog with DialogTimer before asking the shell to display it.
 */
package ru.torteza.gui.screen.content.dialog;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.dialog.DialogTimer;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.PanelListener;
import ru.torteza.gui.screen.shell.Shell;

public class CustomContentDialog implements ContentScreen, DialogInterface {

	private int timeout;
	private Set<CustomDialogListener> listeners;
	private CustomPanel dialogPanel;
	protected long showTime;
	protected boolean complete;
	protected Shell shell;

	public CustomContentDialog(CustomPanel panel, int timeout) {
		if (panel == null) {
			throw new IllegalArgumentException("Нуждаюсь в DialogPanel");
		}
		// Zero is rejected as well as negative values.
		if (timeout <= 0) {
			throw new IllegalArgumentException("Таймаут должен быть неотрицательный");
		}
		this.dialogPanel = panel;
		this.timeout = timeout;
		// A set ignores duplicate listeners, and the order in which they are notified is not
		// defined.
		this.listeners = new HashSet<CustomDialogListener>();
		panel.setListener(new LocalPanelListener());
	}

	public void addListener(CustomDialogListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/**
	 * Notifies listeners only on the first call; later calls do nothing until setComplete(false)
	 * clears the flag.
	 */
	private void fireActionPerformed(Object data) {
		if (!complete) {
			complete = true;
			for (CustomDialogListener listener : listeners) {
				listener.onClose(data);
			}
		}
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	@Override
	public JPanel getPanel() {
		return dialogPanel.getPanel();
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
	public void show(Shell shell) {
		if (shell == null) {
			throw new IllegalArgumentException("Нуждаюсь в Shell");
		}
		this.shell = shell;
		showTime = System.currentTimeMillis();
		DialogTimer.getInstance().addDialog(this);
		shell.showContent(this);
	}

	@Override
	public void afterShow() {
	}

	@Override
	public void afterHide() {
	}

	@Override
	public void processDefaultActon() {
		fireActionPerformed(null);
	}

	@Override
	public boolean isUseUserAction() {
		return false;
	}

	private class LocalPanelListener implements PanelListener {
		@Override
		public void onUserAction(Object data) {
			fireActionPerformed(data);
		}
	}
}
