package ru.torteza.gui.screen.content.barcode.parser;

public class BarcodeParserFactory {
    /**
     * Возвращаем парсер по его имени
     * @param parser - техническое имя парсера.
     * @return BarcodeParser
     */
    public static BarcodeParser createParcer(String parser) {
        // Names are matched case-sensitively. Null or an unknown name falls back to DefaultParser.
        if ("AutoInfo".equals(parser)) {
            return new AutoInfoParser();
        } else if ("AutoInfoTo".equals(parser)) {
            return new AutoInfoParserTo();
        } else {
            return new DefaultParser();
        }
    }
}
