/*
 * Contract for a content screen initialised from SessionData that takes BilektronSessionListener
 * listeners.
 */
package ru.torteza.gui.screen.content.bilektron;

import ru.torteza.gui.screen.content.ContentScreen;

public interface BilektronSessions extends ContentScreen{

	public void init(SessionData sessionData);
	
	public void addListener(BilektronSessionListener listener);

}
