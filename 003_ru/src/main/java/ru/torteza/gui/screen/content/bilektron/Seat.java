package ru.torteza.gui.screen.content.bilektron;

/**
 * One seat of the hall screen, known by its id (see BilektronHallScreen.unlockSeat).
 */
public class Seat {
	private long id;

	public Seat(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}
}
