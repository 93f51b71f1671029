/*
 * Contract for turning a firmware file into address-tagged blocks no larger than blockSize,
 * failing with UpdateFailureException.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.File;
import java.util.List;

import ru.torteza.hdw.UpdateFailureException;

/**
 * 
 * Разбирает файлы прошивки в блоки байт
 * 
 *
 */
interface RomParser {

	List<FirmwareBlock> parse(File updateFile, int blockSize) throws UpdateFailureException;

}
