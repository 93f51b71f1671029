package ru.torteza.module;

import ru.torteza.action.Action2;

public interface Module {

	/**
	 * ModuleRegistrar compares against the literal values 1 and 3, so renumbering TYPE_1 or TYPE_3
	 * changes which timeouts come from point options.
	 */
	int TYPE_0 = 0;
	int TYPE_1 = 1;
	int TYPE_2 = 2;
	int TYPE_3 = 3;
	int TYPE_4 = 4;
	int TYPE_5 = 5;
	int TYPE_6 = 6;
	int TYPE_7 = 7;
	int TYPE_8 = 8;
	int TYPE_9 = 9;
	int TYPE_10 = 10;
	int TYPE_11 = 11;
	int TYPE_12 = 12;

	int getType();

	/**
	 * Получить таймаут неактивности для данного модуля. Таймаут неактивности -
	 * это время (в секундах), которое должно пройти с момента предыдущего
	 * пользовательского действия, чтобы модуль автоматически завершил свою
	 * работу.
	 * 
	 * @return таймаут неактивности в секундах
	 */
	int getInactivityTimeout();

	/**
	 * Принудительно отменить шаг, выполнив действие action.
	 * 
	 * @param action действие, выполняемое при отмене
	 */
	void cancel(Action2 action);

}
