/*
 * Contract for a content screen filled with two ListItem arrays, places and performances, that
 * takes BilektronEntryPointListener listeners.
 */
package ru.torteza.gui.screen.content.bilektron;

import ru.torteza.gui.screen.content.ContentScreen;

public interface BilektronEntryPoint extends ContentScreen{
	
	public void init(boolean enableNextAction);
	
	public void setData(ListItem[] places, ListItem[] perform);
	
	public void addListener(BilektronEntryPointListener listener);
}
