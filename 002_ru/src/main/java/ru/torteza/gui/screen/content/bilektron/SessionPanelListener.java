/*
 * Receives the Show picked in a SessionPanel, or null when a button is deselected.
 */
package ru.torteza.gui.screen.content.bilektron;

public interface SessionPanelListener {

	public void onSelect(Show show);
}
