package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.File;

/**
 * 
 * Интерфейс для поиска файла прошивки
 * 
 *
 */
interface FirmwareLocator {

	/**
	 * Returns null when there is no newer version or the firmware file cannot be read.
	 */
	File locateFirmware(String currentVersion);

	/**
	 * Производит сверку версий с наличием файла прошивки<br>
	 * 
	 * @param currentVersion
	 *            текущая версия прошивки
	 * @return новую версию прошивки, если найдена
	 */
	String findNewerVersion(String currentVersion);
}
