/*
 * Handles a button click by deferring work to the event thread. There it disables the clicked
 * button and sends its fixed action type with an empty map to the screen listener. The listener
 * can re-enable the button through the cancel callback.
 */
package ru.torteza.gui2.screen.listener;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;

import ru.torteza.gui2.screen.ScreenListener;

public class SimpleActionListener implements ActionListener {
	private String type;
	private ScreenListener listener;

	public SimpleActionListener(String type) {
		this.type = type;
	}

	public void setListener(ScreenListener listener) {
		this.listener = listener;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The event source must be a JButton, and setListener must have been called before
                // the first click.
                JButton button = (JButton)e.getSource();
                button.setEnabled(false);
                listener.onAction(type, new HashMap<String, Object>(), new SimpleCancelListener(button));
            }
        });
	}

}
