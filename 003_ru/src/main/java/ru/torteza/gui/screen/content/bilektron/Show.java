package ru.torteza.gui.screen.content.bilektron;

/**
 * One show of a hall: its id and the title its button carries.
 */
public class Show {
	private long id;
	private String title;

	public Show(long id, String title) {
		this.id = id;
		this.title = title;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
