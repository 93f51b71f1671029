package ru.torteza.gui.screen.content.bilektron;

/**
 * An entry of the entry point's place and performance lists.
 */
public class ListItem {
	private long id;
	private String name;

	public ListItem(long id, String name) {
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
