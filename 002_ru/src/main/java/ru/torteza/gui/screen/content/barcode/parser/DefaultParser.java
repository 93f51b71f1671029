package ru.torteza.gui.screen.content.barcode.parser;

// Парсер по умолчанию: данные не разбирает и всегда возвращает null.
public class DefaultParser implements BarcodeParser {
    @Override
    public BarcodeData parce(String barcode) {
        // Every scan therefore ends in the screen's error path.
        return null;
    }
}
