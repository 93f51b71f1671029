/*
 * Hosts a CommonScreen as a timed popup. The inner LocalScreenListener receives the screen's
 * actions, and show registers the dialog with DialogTimer, displays the screen's panel and then
 * initialises that listener. A screen action, a request from the screen to open a popup, or
 * processDefaultActon all go through fireAction. fireAction hides the popup once and passes the
 * action, its data and its cancel callback to the optional ScreenListener given at construction.
 */
package ru.torteza.gui.screen.popup.dialog.screen;

import java.util.Collections;
import java.util.Map;

import javax.swing.JPanel;

import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.dialog.DialogTimer;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.SafeScreenAdapter;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.screen.description.ScreenDescription;

public class ScreenPopupDialog implements PopupScreen, DialogInterface {
	private int timeout;
	private CommonScreen screen;
	private LocalScreenListener localListener;

	private ScreenListener listener;
	protected long showTime;
	protected boolean complete;
	protected Shell shell;
	private String defaultAction;

	private boolean useUserAction;

	/**
	 * The default action, the listener and useUserAction default to null, null and false.
	 */
	public ScreenPopupDialog(CommonScreen screen, int timeout) {
		this(screen, timeout, null);
	}

	public ScreenPopupDialog(CommonScreen screen, int timeout, String defaultAction) {
		this(screen, timeout, defaultAction, false, null);
	}

	public ScreenPopupDialog(CommonScreen screen, int timeout, String defaultAction, boolean useUserAction,
			ScreenListener listener) {
		if (screen == null) {
			throw new IllegalArgumentException("Нуждаюсь в DialogPanel");
		}
		if (timeout <= 0) {
			// A timeout of zero is rejected as well as a negative one.
			throw new IllegalArgumentException("Таймаут должен быть неотрицательный");
		}

		this.screen = screen;
		this.timeout = timeout;

		this.localListener = new LocalScreenListener();
		// The screen reports its actions through this dialog's own listener instead of the
		// caller's listener directly.
		screen.setListener(this.localListener);

		this.defaultAction = defaultAction;
		this.useUserAction = useUserAction;
		this.listener = listener;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public JPanel getPanel() {
		return this.screen.getPanel();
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
		this.showTime = System.currentTimeMillis();

		DialogTimer.getInstance().addDialog(this);
		shell.showPopup(this);

		// The listener is initialised only after the popup has been handed to the shell.
		this.localListener.init();
	}

	public void processDefaultActon() {
		// The default action (null when none was given) is sent with an empty data map and no
		// cancel callback.
		this.localListener.onAction(this.defaultAction, Collections.EMPTY_MAP, null);
	}

	public boolean isUseUserAction() {
		return this.useUserAction;
	}

	private class LocalScreenListener extends SafeScreenAdapter {
		private LocalScreenListener() {
		}

		/**
		 * The complete flag is shared with the dialog, so only the first action after construction
		 * or setComplete(false) is passed on. If no ScreenListener was given, the action is
		 * dropped after the popup closes.
		 */
		private void fireAction(String action, Map<String, Object> data, Runnable cancelListener) {
			if (!ScreenPopupDialog.this.complete) {
				ScreenPopupDialog.this.complete = true;

				ScreenPopupDialog.this.shell.showPopup(null);
				if (ScreenPopupDialog.this.listener != null) {
					ScreenPopupDialog.this.listener.onAction(action, data, cancelListener);
				}
			}
		}

		public void onSafeAction(String action, Map<String, Object> data, Runnable cancelListener) {
			fireAction(action, data, cancelListener);
		}

		/**
		 * The screen cannot open a nested popup. Any such request closes this dialog and reports
		 * "Exit" with empty data, and the requested screen, its init and its listener are ignored.
		 */
		public void onSafePopup(ScreenDescription sd, ScreenInit si, ScreenListener listener) {
			fireAction("Exit", Collections.EMPTY_MAP, null);
		}
	}
}
