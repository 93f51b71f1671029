/*
 * Prints on an ESC/P printer over a two-way port. After the base configuration it uploads glyphs
 * for the capital Cyrillic letters, and it remaps CP866 text onto those glyphs when printing.
 */
package ru.torteza.hardware.device.print.escp;

import java.io.IOException;

import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.io.BidirectionPort;

public final class BidirectionalPrinter extends ru.torteza.hardware.device.print.drivers.BidirectionalPrinter {


    public BidirectionalPrinter(BidirectionPort port) {
        super(port);
    }

    @Override
    public void setConfig(PrintOptions options) throws IOException {
        super.setConfig(options);
        log.info("Прошиваю русский шрифт");
        // ESC % 1 selects the user-defined character set that the following glyph commands fill.
        port.write((byte) 0x1b, (byte) 0x25, (byte) 1);
        String cyrillicAlphabet = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
        for (int i = 0; i < cyrillicAlphabet.length(); i++) {
            char c = cyrillicAlphabet.charAt(i);            //символы загружаются начиная с кода 94 (0x5e)
            port.write(RussianFont.glyphCommand(c, RussianFont.getCodeIndex(c)));
        }
    }


    @Override
    public void setModel(String text) throws IOException {
        log.debug("Start print, replace tags");
        // Upper-casing keeps every Cyrillic letter among the capitals whose glyphs setConfig
        // loaded.
        text = replaceTags(text).toUpperCase();
        log.debug("text=" + text);
        // The timeout grows with the text, 1000 plus 4 per character; for example, 250 characters
        // give 2000.
        port.setTimeout(1000 + (text.length() << 2));
        port.write(RussianFont.mapBytes(text.getBytes("866")));
        log.debug("Stop print");
    }




}
