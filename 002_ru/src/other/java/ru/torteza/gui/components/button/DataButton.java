package ru.torteza.gui.components.button;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

/**
 * Кнопка, хранящая в себе информацию.
 * 
 * 
 * @param <V>
 *            the value type
 * @see DataButtonListener
 */
public class DataButton<V> extends ClickButton {
	/** Переданный объект. * */
	private V data;

	/** Множество слушателей. * */
	private Set<DataButtonListener<V>> listeners = new HashSet<DataButtonListener<V>>();

	public DataButton(String text, String symbol, int pressTime) {
		super(text, symbol, pressTime);
	}

	public DataButton(int pressTime) {
		super(pressTime);
	}

	public DataButton(String text, String symbol) {
		super(text, symbol);
	}

	public DataButton(String text) {
		super(text);
	}

	/**
	 * Instantiates a new data button.
	 */
	public DataButton() {
		super();
	}

	/**
	 * Constructs data button.
	 * 
	 * @param data
	 *            объект
	 */
	public DataButton(V data) {
		super();
		// Built through ClickButton(), so the text is empty and the press time is 40 ms.
		this.data = data;
	}

	/**
	 * Возвращает данные, хранящиеся в кнопке.
	 * 
	 * @return данные
	 */
	public V getData() {
		return data;
	}

	/**
	 * Sets the data.
	 * 
	 * @param data
	 *            новые данные
	 */
	public void setData(V data) {
		this.data = data;
	}

	/**
	 * Adds the data listener.
	 * 
	 * @param listener
	 *            data listener
	 */
	public void addDataListener(DataButtonListener<V> listener) {
		// Null listeners are ignored. The set registers a listener only once, and the call order
		// is unspecified.
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes the data listeners.
	 */
	public void removeDataListeners() {
		listeners.clear();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ru.torteza.gui.components.button.ClickButton#fireActionPerformed(java
	 * .awt.event.ActionEvent)
	 */
	@Override
	protected void fireActionPerformed(ActionEvent event) {
		// Data listeners run after the UserAction update and the ordinary ActionListeners, and
		// each receives the data held at fire time.
		super.fireActionPerformed(event);
		for (DataButtonListener<V> dbl : listeners) {
			dbl.update(data);
		}
	}
}
