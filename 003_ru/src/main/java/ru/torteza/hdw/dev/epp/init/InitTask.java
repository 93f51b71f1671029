package ru.torteza.hdw.dev.epp.init;

/**
 * Представляет собой базовый интерфейс для задания на выполнение задачи инициализации устройства.
 */
public interface InitTask extends Runnable {

	/**
	 * Mode codes shared by init tasks. Only these two values are defined.
	 */
	int MODE_IDLE = 0;

	int MODE_ACTIVE = 1;

	void execute();

}
