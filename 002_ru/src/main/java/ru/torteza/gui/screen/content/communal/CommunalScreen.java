/*
 * Contract for a content screen initialised with a menu item, a CommunalField, a Calculation and a
 * Locale; callers then push ServiceDescriptor changes and removals through notifyChange and
 * notifyRemove, and add CommunalListener listeners.
 */
package ru.torteza.gui.screen.content.communal;

import java.util.Locale;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.srv.api.communal.Calculation;
import ru.torteza.srv.api.communal.ServiceDescriptor;

public interface CommunalScreen extends ContentScreen {
	
	public void init(MenuItem topItem, CommunalField id, Calculation calc, Locale locale);
	
	public void notifyChange(ServiceDescriptor ds);

	public void notifyRemove(ServiceDescriptor ds);

	public void addListener(CommunalListener listener);
}
