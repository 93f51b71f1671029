package ru.torteza.hardware.device.print.kkm.tablelogger;

import java.io.IOException;
import java.util.ResourceBundle;

/**
 * Задаёт интерфейс объекту, производящему взаимодействие с табличной
 * системой ККМ.
 */
public interface Loggable {
	/**
	 * Возвращает тексты для таблиц модели.
	 *
	 * @return модельные тексты для таблиц.
	 */
	ResourceBundle getTables();

	/**
	 * Возвращает значение таблицы
	 *
	 * @param tableNumber - номер таблицы
	 * @param lineNumber - номер строки
	 * @param fieldNumber - номер поля
	 * @return значение в виде байтового массива
	 */
	byte[] getTableValue(int tableNumber, int lineNumber, int fieldNumber)
	throws IOException;
}
