/*
 * Holds one piece of template text and hands it to the printer's text output.
 */
package ru.torteza.hdw.dev.printer.pos.block;

import java.io.IOException;

import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;

/**
 * Служебный класс для печати текста
 */
public final class TextPrintBlock implements PrintBlock {
    private final String text;

    /**
     * Конструктор
     *
     * @param text - текст.
     */
    public TextPrintBlock(final String text) {
        this.text = text;
    }

    @Override
    public final void print(final PosPrinterApi api) throws IOException {
        // Null or empty text sends nothing, which covers the empty piece the parser makes when the
        // template starts with a tag.
        if (text != null && !text.isEmpty()) {
            api.printText(text);
        }
    }

    @Override
    public final String toString() {
        return "TextPrintBlock{" + "text=" + text + '}';
    }
}
