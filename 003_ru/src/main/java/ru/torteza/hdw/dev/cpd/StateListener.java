package ru.torteza.hdw.dev.cpd;

/**
 * Интерфейс для задания обработчика события изменения состояния 
 * шлюза (пересчет, загрузка, выгрузка). 
 */
public interface StateListener {
	
	/**
	 * Takes no arguments, so the listener must query the device for the new state.
	 */
	public void onStateChanged();
	
}
