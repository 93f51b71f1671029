/*
 * Contract for a content screen that is initialised, filled with ConcertListItem entries, and
 * takes BilektronConcertMainListener listeners.
 */
package ru.torteza.gui.screen.content.bilektron;

import ru.torteza.gui.screen.content.ContentScreen;

public interface BilektronConcertMain extends ContentScreen {

	public void init(boolean previouseScreen);
	public void setData(ConcertListItem[] data);

	public void addListener(BilektronConcertMainListener listener);
}
