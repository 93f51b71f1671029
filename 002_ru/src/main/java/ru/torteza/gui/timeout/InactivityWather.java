package ru.torteza.gui.timeout;

/**
 * Смотритель за таймаутом не активности
 */
public class InactivityWather implements InactivityTimeoutListener {

	/** Инстанс */
	private static InactivityWather instance = new InactivityWather();

	/** таймаут, изначально -1 */
	private int timeout = -1;

	/**
	 * Синглтон
	 * 
	 * @return синглтон
	 */
	public static InactivityWather getInstance() {
		return instance;
	}

	/**
	 * Установить таймаут
	 * 
	 * @param timeout таймаут
	 */
	public void onChange(int timeout) {
		// Only the latest value is kept. Earlier values are not queued.
		this.timeout = timeout;
	}

	/**
	 * Получить таймаут
	 * 
	 * @return таймаут
	 */
	public int getTimeout() {
		return timeout;
	}

}
