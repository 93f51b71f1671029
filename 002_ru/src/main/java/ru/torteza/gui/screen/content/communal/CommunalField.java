/*
 * An IdentityFormField built from a string id, with no behaviour of its own.
 */
package ru.torteza.gui.screen.content.communal;

import ru.torteza.gui.screen.IdentityFormField;

public class CommunalField extends IdentityFormField{
	public CommunalField(String id) {
		super(id);
	}
}
