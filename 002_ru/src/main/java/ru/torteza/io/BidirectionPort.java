package ru.torteza.io;

import java.io.IOException;

import ru.torteza.io.serial.Flush;

/**
 * Двунаправленный тип интерфейса.
 */
public abstract class BidirectionPort extends BasePort {

	/**
	 * Only passes the name on. BasePort rejects a null or empty name.
	 */
	public BidirectionPort(String name) {
		super(name);
	}

	//Сброс буферов порта; по умолчанию ничего не делает
	public void flush(Flush flush) throws IOException {};
}
