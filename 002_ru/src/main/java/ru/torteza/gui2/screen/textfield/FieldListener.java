/*
 * Callback that receives a field's new string value after each change.
 */
package ru.torteza.gui2.screen.textfield;

public interface FieldListener {
	public void onChange(String value);
}
