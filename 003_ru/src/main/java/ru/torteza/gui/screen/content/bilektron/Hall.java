package ru.torteza.gui.screen.content.bilektron;

/**
 * A hall by name with the shows that run in it.
 */
public class Hall {
	private String name;
	private Show[] shows;

	public Hall(String name, Show[] shows) {
		this.name = name;
		this.shows = shows;
	}

	public String getName() {
		return name;
	}

	public Show[] getShows() {
		return shows;
	}
}
