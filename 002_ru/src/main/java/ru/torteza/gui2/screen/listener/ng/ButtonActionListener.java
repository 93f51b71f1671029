/*
 * Binds a fixed action name to a click and forwards it to an action notifier on each event.
 */
package ru.torteza.gui2.screen.listener.ng;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ButtonActionListener implements ActionListener {

	private String action;
	private ActionNotifier notifier;

	public ButtonActionListener(String action, ActionNotifier notifier) {
		// Both arguments are checked here, so a missing value fails when the listener is wired
		// rather than on the first click.
		if (action == null)
			throw new NullPointerException("Action");

		if (notifier == null)
			throw new NullPointerException("ActionNotifier");

		this.action = action;
		this.notifier = notifier;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		notifier.notify(action);
	}

}
