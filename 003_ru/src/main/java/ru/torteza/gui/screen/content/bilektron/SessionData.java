package ru.torteza.gui.screen.content.bilektron;

/**
 * The sessions shown on the sessions screen, in display order.
 */
public class SessionData {
	private Session[] sessions;

	public SessionData(Session[] sessions) {
		this.sessions = sessions;
	}

	public Session[] getSessions() {
		return sessions;
	}
}
