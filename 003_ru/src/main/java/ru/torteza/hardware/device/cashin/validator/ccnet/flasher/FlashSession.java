package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.IOException;
import java.util.List;

import ru.torteza.hdw.UpdateFailureException;

/**
 * 
 * Процесс обновления ройма
 * 
 *
 */
interface FlashSession {

	/**
	 * Выполняет вход в режим обновления
	 * 
	 * @return размер блока
	 */
	int beginUpdate() throws UpdateFailureException, IOException;

	/**
	 * Основоной процесс записи прошивки
	 * 
	 * @param blockList
	 *            список блоков прошивки
	 */
	void writeRom(List<FirmwareBlock> blockList) throws UpdateFailureException, IOException;

	/**
	 * Выполняет выход из режима обновления с последующей ресетом устройства
	 */
	void finishUpdate() throws IOException, UpdateFailureException;

	/**
	 * Выполняем только reset устройства
	 */
	void resetDevice() throws IOException;
}
