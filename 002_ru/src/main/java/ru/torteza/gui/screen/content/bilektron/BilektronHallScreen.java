/*
 * Contract for a hall screen built from a Seat array that can unlock one seat by id and takes
 * listeners.
 */
package ru.torteza.gui.screen.content.bilektron;

import ru.torteza.gui.screen.content.ContentScreen;

public interface BilektronHallScreen extends ContentScreen{
	
	public void init(Seat[] seats);
	
	
	public void unlockSeat(long seatId);
	
	
	public void addListener(BilektronHallListener listener);

}
