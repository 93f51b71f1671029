/*
 * Cancel callback that re-enables the button that was disabled when an action started.
 */
package ru.torteza.gui2.screen.listener;

import javax.swing.JButton;

public class SimpleCancelListener implements Runnable {
	private JButton button;

	public SimpleCancelListener(JButton button) {
		this.button = button;
	}

	@Override
	public void run() {
		button.setEnabled(true);
	}

}
