package ru.torteza.gui.screen.content.barcode;

import java.util.Locale;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.reference.menu.MenuItem;

/**
 * setField must be called before scanning, because it chooses the parser.
 */
public interface BarcodeScreen extends ContentScreen {
	/**
	 * Установка сканируемого поля.
	 * @param item
	 * @param field
	 */
	void setField(MenuItem item, BarcodeField field, Locale locale);

	/**
	 * Установка обработчика событий на экране сканирования.
	 * @param listener
	 */
	void addListener(BarcodeListener listener);
}
