/*
 * Turns a menu button press into menu-layer callbacks: the button's "item" client property picks
 * the call, with a ServiceType going to onGroup and a MenuItem going to onMenuItem on every
 * registered listener. The work is posted with EventQueue.invokeLater, so listeners run in a later
 * event-queue pass, and items of any other type are ignored.
 */
package ru.torteza.gui.screen.menu.listeners;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JButton;

import ru.torteza.gui.screen.menu.MenuLayerListener;
import ru.torteza.gui2.screen.listener.SimpleCancelListener;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

public class CommonButtonListener implements ActionListener {

	/**
	 * The set is held by reference, so listeners that its owner adds later are also notified.
	 */
	private Set<MenuLayerListener> listeners;

	public CommonButtonListener(Set<MenuLayerListener> listeners) {
		this.listeners = listeners;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {
				JButton button;
				Object item = (button = (JButton) e.getSource())
						.getClientProperty("item");
				if (item instanceof ServiceType) {
					ServiceType type = (ServiceType) item;
					for (MenuLayerListener listener : listeners) {
						listener.onGroup(type);
					}
				} else if (item instanceof MenuItem) {
					MenuItem menu = (MenuItem) item;
					for (MenuLayerListener listener : listeners) {
						// Each listener gets its own SimpleCancelListener wrapping the pressed
						// button.
						listener.onMenuItem(menu, new SimpleCancelListener(
								button));
					}
				}
			}
		});
	}

}
