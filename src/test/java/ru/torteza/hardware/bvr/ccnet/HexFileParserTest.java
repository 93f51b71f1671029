package ru.torteza.hardware.bvr.ccnet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HexFileParserTest {

    /** An upper address that comes back before the end record keeps all its records. */
    @Test
    void recordsOfARepeatedAddressBeforeTheEndAreKept(@TempDir Path dir) throws Exception {
        StringBuilder hex = new StringBuilder(":020000040001F9\n");
        for (int line = 0; line < 8; line++) {
            hex.append(String.format(":10%04X0000000000000000000000000000000000%n", line * 16));
        }
        hex.append(":020000040002F8\n");
        for (int line = 0; line < 16; line++) {
            hex.append(String.format(":10%04X0000000000000000000000000000000000%n", line * 16));
        }
        hex.append(":020000040001F9\n");
        for (int line = 8; line < 16; line++) {
            hex.append(String.format(":10%04X0000000000000000000000000000000000%n", line * 16));
        }
        File image = dir.resolve("image.hex").toFile();
        Files.writeString(image.toPath(), hex.append(":00000001FF\n"));
        List<CcnetFrame> frames = HexFileParser.parseHexFile(image, 256);
        assertEquals(2, frames.size());
    }
}
