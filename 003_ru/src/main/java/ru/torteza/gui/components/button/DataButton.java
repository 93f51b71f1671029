/*
 * A ClickButton that carries a value of type V and hands it to its data listeners each time an
 * action fires. The listeners are notified after the normal action listeners have run.
 */
package ru.torteza.gui.components.button;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

public class DataButton<V> extends ClickButton {

	private V data;

	/**
	 * Being a HashSet, the set registers a listener only once, and notification order is
	 * unspecified.
	 */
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

	public DataButton() {
		super();
	}

	public DataButton(V data) {
		super();
		this.data = data;
	}

	public V getData() {
		return data;
	}

	public void setData(V data) {
		this.data = data;
	}

	/**
	 * A null listener is ignored.
	 */
	public void addDataListener(DataButtonListener<V> listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeDataListeners() {
		listeners.clear();
	}

	@Override
	protected void fireActionPerformed(ActionEvent event) {
		// Data listeners receive the value held at fire time, after UserAction and the regular
		// action listeners have run.
		super.fireActionPerformed(event);
		for (DataButtonListener<V> dbl : listeners) {
			dbl.update(data);
		}
	}
}
