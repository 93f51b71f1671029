/*
 * Writes small Intel HEX images and checks how parseHexFile groups data records into frames of 256
 * bytes by their upper address. Each :10 line is a 16-byte data record. The :02 records of type 04
 * switch the upper address, and :00000001FF ends the file.
 */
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

    /** Records past the last whole block of an address group make a last, shorter frame. */
    @Test
    void trailingRecordsOfAGroupAreKept(@TempDir Path dir) throws Exception {
        StringBuilder hex = new StringBuilder(":020000040001F9\n");
        for (int line = 0; line < 20; line++) {
            // Record n carries sixteen copies of byte n, so a data byte shows which record it came
            // from.
            hex.append(String.format(":10%04X00%s00%n", line * 16, String.format("%02X", line).repeat(16)));
        }
        File image = dir.resolve("image.hex").toFile();
        Files.writeString(image.toPath(), hex.append(":00000001FF\n"));
        List<CcnetFrame> frames = HexFileParser.parseHexFile(image, 256);
        // 20 records are 320 bytes, one full 256-byte frame plus 64 bytes from records 16 to 19.
        assertEquals(2, frames.size());
        byte[] last = frames.get(1).toBytes();
        // Six bytes come before the 64 data bytes; byte 2 holds 64 + 12, and bytes 3 and 4 read 00
        // 01, the same as the group's upper address.
        assertEquals(6 + 64, last.length);
        assertEquals(64 + 12, last[2]);
        assertEquals(0x00, last[3]);
        assertEquals(0x01, last[4]);
        // The last data byte is 19, from record 19, so the shorter frame ends with the final
        // record of the group.
        assertEquals(19, last[6 + 63]);
    }
}
