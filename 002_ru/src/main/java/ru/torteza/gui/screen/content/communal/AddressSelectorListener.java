/*
 * Callbacks for a selected PayerId, plus onPrevios and onExit navigation.
 */
package ru.torteza.gui.screen.content.communal;

import ru.torteza.srv.api.communal.PayerId;

public interface AddressSelectorListener {
	public void onSelect(PayerId id);

	public void onPrevios();

	public void onExit();
}
