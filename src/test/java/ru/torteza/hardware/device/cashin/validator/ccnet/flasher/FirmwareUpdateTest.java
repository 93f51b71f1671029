/*
 * Checks the update steps that come before the device is contacted. Model "SME-2" selects the
 * factory; its locator compares the device version with the version file under app.home; its
 * parser splits the HEX data into 32-byte blocks and frames them. The two data records at 0x2000
 * and 0x2010 hold bytes 0x00 to 0x1F, so they fill exactly one block. The unknown model is tested
 * after app.home is restored, because that check does not read the folder.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.hdw.UpdateFailureException;

/**
 * The validator firmware update's preparation: the model picks the update family, a newer version
 * named in the home's firmware folder selects the image, the Intel HEX image becomes blocks at their
 * addresses and each block is framed for the device; an unknown model has no update.
 */
class FirmwareUpdateTest {

    @Test
    void newerSmImageIsFoundAndFramedInBlocks(@TempDir Path home) throws Exception {
        Path dir = Files.createDirectories(home.resolve("data/firmware/ccnet"));
        Files.write(dir.resolve("sm_ssf.version"), "SM-RU1234\n".getBytes(StandardCharsets.US_ASCII));
        Files.write(dir.resolve("sm.ssf"), (":020000040001F9\n"
                + ":10200000000102030405060708090A0B0C0D0E0F68\n"
                + ":10201000101112131415161718191A1B1C1D1E1F58\n"
                + ":00000001FF\n").getBytes(StandardCharsets.US_ASCII));
        Logger log = Logger.getLogger("test");
        String old = System.getProperty("app.home");
        System.setProperty("app.home", home.toString());
        try {
            UpdateFactory factory = UpdateFactories.createFactory("SME-2", null, null, log);
            // Here locateFirmware itself returns null when the device already has the listed
            // version.
            assertNull(factory.createSearcher().locateFirmware("SM-RU1234"));
            File image = factory.createSearcher().locateFirmware("SM-RU1000");
            assertEquals(dir.resolve("sm.ssf").toFile(), image);

            List<FirmwareBlock> blocks = factory.createParser().parse(image, 32);
            assertEquals(1, blocks.size());
            byte[] frame = blocks.get(0).toFrame();
            // 6 header bytes and 32 data bytes make 38.
            assertEquals(38, frame.length);
            // After the leading 2, 0 and 44, the address 0x2000 comes low byte first (0x00, 0x20),
            // then the extended address 0x01, then the first data bytes 0 and 1.
            assertArrayEquals(new byte[] {2, 0, 44, 0x00, 0x20, 0x01, 0, 1}, java.util.Arrays.copyOf(frame, 8));
            // The final byte is 0x1F, the last byte of the second record.
            assertEquals(0x1F, frame[37]);
        } finally {
            if (old == null) System.clearProperty("app.home"); else System.setProperty("app.home", old);
        }
        assertThrows(UpdateFailureException.class, () -> UpdateFactories.createFactory("ABC", null, null, log));
    }
}
