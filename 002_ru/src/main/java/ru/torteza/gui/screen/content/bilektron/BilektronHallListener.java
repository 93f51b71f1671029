/*
 * Callbacks for a seat change with its locked flag and a seat array, an action on seats, and
 * cancel.
 */
package ru.torteza.gui.screen.content.bilektron;

public interface BilektronHallListener {
	public void onChange(Seat seat, boolean locked, Seat[] list);
	public void onAction(Seat[] list);
	public void onCancel();
}
