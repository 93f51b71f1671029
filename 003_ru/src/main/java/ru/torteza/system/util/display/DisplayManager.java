package ru.torteza.system.util.display;

public interface DisplayManager {

	int SUCCESS = 0;
	int ERROR_IO = -1;
	int ERROR_INTERRUPTED = -2;
	int ERROR_INVALID_COMMAND = -3;
	int ERROR_FAILED = -4;
	int ERROR_UNKNOWN = -5;

	/**
	 * Отключить дисплей (устанавливается режим энергосбережения)
	 */
	 int turnOff();

	/**
	 * Включить дисплей из режима энергосбережения
	 */

	int turnOn();

}
