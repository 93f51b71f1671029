package ru.torteza.gui.components.button;

/**
 * The listener interface for receiving dataButton events.
 * 
 * @param <V>
 *            the value type
 * @see DataButton
 */
public interface DataButtonListener<V> {
	
	/**
	 * Update.
	 * 
	 * @param data
	 *            the data
	 */
	public void update(V data);
}
