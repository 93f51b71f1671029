/*
 * Parallel-port counterpart of the two-way ESC/P printer. setConfig loads the capital Cyrillic
 * glyphs after the base configuration, and setModel prints upper-cased text remapped through
 * RussianFont.
 */
package ru.torteza.hardware.device.print.escp;

import java.io.IOException;

import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.io.parallel.ParallelPort;

public final class ParallelPrinter extends ru.torteza.hardware.device.print.drivers.ParallelPrinter{

    public ParallelPrinter(ParallelPort port) {
        super(port);
    }

    @Override
    public void setConfig(PrintOptions options) throws IOException {
        super.setConfig(options);
        // ESC % 1 selects the user-defined character set that the following glyph commands fill.
        port.write((byte) 0x1b, (byte) 0x25, (byte) 1);
        String cyrillicAlphabet = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
        for (int i = 0; i < cyrillicAlphabet.length(); i++) {
            char c = cyrillicAlphabet.charAt(i);            //символы загружаются начиная с кода 94 (0x5e)
            port.write(RussianFont.glyphCommand(c, RussianFont.getCodeIndex(c)));
        }
        log.info("Прошивка закончена");
    }

    @Override
    public void setModel(String text) throws IOException {
        log.debug("Start print, replace tags");
        String line = replaceTags(text);
        line = line.toUpperCase();
        log.debug("text=" + line);
        // The timeout scales with length, 1000 plus four per character.
        port.setTimeout(1000 + (line.length() << 2));
        // CP866 puts the capital Cyrillic letters at 128-159 and Ё at 240; mapBytes moves them to
        // the slots where the glyphs were loaded.
        port.write(RussianFont.mapBytes(line.getBytes("866")));
        log.debug("Stop print");
    }


}
