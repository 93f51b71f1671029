/*
 * Callbacks that pass a TicketType and ticket count on data change and on the next action, plus
 * cancellation.
 */
package ru.torteza.gui.screen.content.bilektron;

public interface BilektronConcertTicketsListener {
	public void onDataChange(TicketType tType, int ticketCount);
	public void onNextAction(TicketType tType, int ticketCount);
	public void onCancel();
}
