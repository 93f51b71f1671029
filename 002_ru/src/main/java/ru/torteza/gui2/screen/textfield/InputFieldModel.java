/*
 * Editable field value built one character at a time, with each change announced to registered
 * listeners.
 */
package ru.torteza.gui2.screen.textfield;

public interface InputFieldModel {
	public void add(char ch);
	public void clear();    
	public void clearLast();
    public void setValue(String value);
	public String getValue();
    public String getClearValue();

	public void addListener(FieldListener listener);
}
