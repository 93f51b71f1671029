/*
 * Print block for a run of plain text, sent to the printer unchanged; null or empty text prints
 * nothing, which covers the empty pieces TemplateParser produces between adjacent tags.
 */
package ru.torteza.hardware.device.print.posprinter.pblock;

import java.io.IOException;

import ru.torteza.hardware.device.print.posprinter.api.PrinterApi;

public class TextPrintBlock implements PrintBlock {

    private final String text;

    public TextPrintBlock(String text) {
        this.text = text;
    }

    @Override
    public void print(PrinterApi api) throws IOException {
        if (text != null && !text.isEmpty()) {
            api.print(text);
        }
    }

    @Override
    public String toString() {
        return "TextPrintBlock{" + "text=" + text + '}';
    }

}
