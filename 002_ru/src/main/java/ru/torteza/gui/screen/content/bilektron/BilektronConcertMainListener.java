/*
 * Callbacks for a chosen date, a chosen Concert, or cancellation.
 */
package ru.torteza.gui.screen.content.bilektron;

import java.util.Date;

public interface BilektronConcertMainListener {
	public void onSelectDate(Date date);
	public void onSelectPerformance(Concert perform);
	
	public void onCancel();
}
