package ru.torteza.gui.screen.content.bilektron;

/**
 * A ticket type of a concert, chosen on the tickets screen.
 */
public class TicketType {
	private long id;
	private String name;

	public TicketType(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Swing lists render items via toString, so the name is what appears.
	 */
	public String toString() {
		return name;
	}
}
