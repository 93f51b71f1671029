/*
 * Contract for a content screen initialised from a MenuItem and a Locale that takes
 * AddressSelectorListener listeners.
 */
package ru.torteza.gui.screen.content.communal;

import java.util.Locale;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.reference.menu.MenuItem;

public interface AddressSelectorScreen extends ContentScreen {
	public void init(MenuItem data, Locale locale);

	public void addListener(AddressSelectorListener listener);
}
