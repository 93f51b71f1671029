package ru.torteza.system.util;

/**
 * Интрефейс получения времени в виде Unix Time
 */
public interface TimeSource {

	/**
	 * Возвращает текущее время в секундах с 01.01.1970, 00:00:00
	 */
	public long getSeconds();
}
