package ru.torteza.gui.screen;

import java.io.Serializable;

/**
 * Поле формы экрана, различаемое по строковому идентификатору.
 */
public class IdentityFormField implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String id;

	public IdentityFormField(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
