/*
 * Sets app.home to a temporary folder, writes a version file and an Intel HEX image under
 * data/firmware/ccnet, and gets the locator and the parser from the factory for model "SME". The
 * previous app.home is restored afterwards because system properties are shared by the whole JVM.
 * The other two tests give HEX images straight to HexFileParser. They check that lines under a
 * repeated extended address are kept, and that the data after the last whole block makes a shorter
 * block.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.hdw.UpdateFailureException;

/**
 * J40: for an SME bill validator a newer firmware in the firmware folder is found by its version
 * file, and the Intel HEX image becomes the 256-byte blocks framed for the device (everything the
 * update does before it talks to the validator).
 */
class FirmwareImageTest {

    @Test
    void newerImageIsFoundAndFramedInBlocks(@TempDir Path home) throws Exception {
        // Kept so the finally block can put back the value, or clear the property if it was unset.
        String appHome = System.getProperty("app.home");
        System.setProperty("app.home", home.toString());
        try {
            Path dir = Files.createDirectories(home.resolve("data/firmware/ccnet"));
            Files.writeString(dir.resolve("sm_ssf.version"), "SM-RU1234\n");
            // The first record, type 04, sets the extended linear address to 0x0001 for the lines
            // after it.
            StringBuilder hex = new StringBuilder(":020000040001F9\n");
            for (int line = 0; line < 16; line++) {
                // Each data record holds 16 bytes (0x10) at offset line * 16, all equal to the
                // line number, so 16 lines give 256 bytes, one full block.
                hex.append(String.format(":10%04X00%s00%n", line * 16, String.format("%02X", line).repeat(16)));
            }
            // Type 01 is the end-of-file record.
            Files.writeString(dir.resolve("sm.ssf"), hex.append(":00000001FF\n"));
            Logger log = Logger.getLogger("test");
            UpdateFactory factory = UpdateFactories.createFactory("SME", null, null, log);

            FirmwareLocator locator = factory.createSearcher();
            // A device version equal to the one in the version file has no newer firmware.
            assertNull(locator.findNewerVersion("SM-RU1234"), "the device already runs it");
            // An older device version yields the image file.
            File image = locator.locateFirmware("SM-RU1200");
            List<FirmwareBlock> blocks = factory.createParser().parse(image, 256);
            assertEquals(1, blocks.size());
            byte[] frame = blocks.get(0).toFrame();
            // Six header bytes plus 256 data bytes.
            assertEquals(262, frame.length);
            assertEquals(2, frame[0]);
            assertEquals(0x01, frame[5], "extended address 0x0001 is the top address byte");
            assertEquals(15, frame[6 + 255], "the last line's data ends the block");
            // An unknown model has no update family and throws.
            assertThrows(UpdateFailureException.class, () -> UpdateFactories.createFactory("XYZ", null, null, log));
        } finally {
            if (appHome == null) {
                System.clearProperty("app.home");
            } else {
                System.setProperty("app.home", appHome);
            }
        }
    }

    @Test
    void linesUnderARepeatedAddressAreKeptAtTheEnd(@TempDir Path home) throws Exception {
        // Part 0 is at 0x0001, part 1 at 0x0002, and part 2 returns to 0x0001 at offsets 256 and
        // up. Each part has 256 bytes.
        StringBuilder hex = new StringBuilder();
        for (int part = 0; part < 3; part++) {
            hex.append(part == 1 ? ":020000040002F8\n" : ":020000040001F9\n");
            for (int line = 0; line < 16; line++) {
                hex.append(String.format(":10%04X00%s00%n", (part == 2 ? 256 : 0) + line * 16, String.format("%02X", part).repeat(16)));
            }
        }
        File image = Files.writeString(home.resolve("sm.ssf"), hex.append(":00000001FF\n")).toFile();
        List<FirmwareBlock> blocks = new HexFileParser(Logger.getLogger("test")).parse(image, 256);
        // If the repeated address overwrote or merged into the first part, fewer than three blocks
        // would come out.
        assertEquals(3, blocks.size(), "both parts under address 0x0001 become blocks");
    }

    @Test
    void linesPastTheLastWholeBlockMakeAShorterBlock(@TempDir Path home) throws Exception {
        StringBuilder hex = new StringBuilder(":020000040001F9\n");
        // 20 lines make 320 bytes: one 256-byte block and 64 bytes left over.
        for (int line = 0; line < 20; line++) {
            hex.append(String.format(":10%04X00%s00%n", line * 16, String.format("%02X", line).repeat(16)));
        }
        File image = Files.writeString(home.resolve("sm.ssf"), hex.append(":00000001FF\n")).toFile();
        List<FirmwareBlock> blocks = new HexFileParser(Logger.getLogger("test")).parse(image, 256);
        assertEquals(2, blocks.size());
        byte[] frame = blocks.get(1).toFrame();
        // The short block keeps the six header bytes and carries only its 64 data bytes.
        assertEquals(6 + 64, frame.length);
        // Index 4 is the high byte of the block's offset, 0x0100.
        assertEquals(0x01, frame[4], "the block starts at line 16, offset 0x0100");
        assertEquals(19, frame[6 + 63]);
    }
}
