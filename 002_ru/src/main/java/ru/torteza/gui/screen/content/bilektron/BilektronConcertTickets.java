/*
 * Contract for a content screen set up for one Concert that takes ticket listeners, lets callers
 * enable or disable its next action, and exposes a JLabel through getSummLabel.
 */
package ru.torteza.gui.screen.content.bilektron;

import javax.swing.JLabel;

import ru.torteza.gui.screen.content.ContentScreen;

public interface BilektronConcertTickets extends ContentScreen {
	
	public void init(boolean enableNextAction);
	
	public void setData(Concert concert);

	public void addListener(BilektronConcertTicketsListener listener);
	
	public void setEnableNext(boolean enabled);
	
	public JLabel getSummLabel();

}
