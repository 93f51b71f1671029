package ru.torteza.gui.screen.content.bilektron;

/**
 * One session title row and its halls.
 */
public class Session {
	private String title;
	private Hall[] halls;

	public Session(String title, Hall[] halls) {
		this.title = title;
		this.halls = halls;
	}

	public String getTitle() {
		return title;
	}

	public Hall[] getHalls() {
		return halls;
	}
}
