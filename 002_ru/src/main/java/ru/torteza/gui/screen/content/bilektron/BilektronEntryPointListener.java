/*
 * Callbacks for a chosen date, a performance or place given by its long id, and cancellation.
 */
package ru.torteza.gui.screen.content.bilektron;

import java.util.Date;

public interface BilektronEntryPointListener {
	public void onSelectDate(Date date);
	public void onSelectPerformance(long performId);
	public void onSelectPlace(long placeId);
	
	public void onCancel();
}
