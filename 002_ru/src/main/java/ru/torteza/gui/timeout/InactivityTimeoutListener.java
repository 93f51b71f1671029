package ru.torteza.gui.timeout;

/**
 * Слушатель таймаута
 */
public interface InactivityTimeoutListener {
	
	/**
	 * Установить таймаут
	 * @param timeout таймаут
	 */
	void onChange(int timeout);

}
