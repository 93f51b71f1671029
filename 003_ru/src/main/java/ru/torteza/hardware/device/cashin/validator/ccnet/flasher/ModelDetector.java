package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

/**
 * 
 * Сущность для определения модели
 * 
 *
 */
public interface ModelDetector {

	/**
	 * Returns model "unknown" when the device is not recognised.
	 */
	ModelInfo detect();

	/**
	 * ModelDetectorRegistry runs lower values first.
	 */
	int getPriority();
}
