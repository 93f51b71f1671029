package ru.torteza.gui.screen.content.barcode.parser;

/**
 * Implementations return null for unreadable input, and BaseBarcodeScreen then shows an error.
 */
public interface BarcodeParser {

    /**
     * Разбираем пришедший параметр.
     * @param barcode Строка штрихкода.
     * @return {@link BarcodeData} штрих-код в объекте.
     */
    BarcodeData parce(String barcode);
}
