/*
 * Builds the JToggleButton for one Seat, leaving its look to the implementation.
 */
package ru.torteza.gui.screen.content.bilektron;

import javax.swing.JToggleButton;

public interface SeatFactory {
	
	public JToggleButton createSeatButton(Seat s);

}
