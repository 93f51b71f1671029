package ru.torteza.cards.v2.connector.sequence;

import java.io.IOException;

public interface SequenceProvider {	
	/**
	 * Получить значение счетчика и увеличить
	 * @return значение счетчика
	 * @throws IOException
	 */
	public String next() throws IOException;
	
	/**
	 * Advances the counter like next() and returns the new value as a number.
	 */
	long nextLong() throws IOException;
	/**
	 * Получить текущее значение счетчика
	 * @return значение счетчика
	 * @throws IOException
	 */
	public long value() throws IOException;
	
}
