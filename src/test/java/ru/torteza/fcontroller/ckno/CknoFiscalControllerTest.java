/*
 * Checks how the fiscal controller keeps its state in a Java-serialized data file. A cash-in
 * registered right after construction ends up as one entry in the queue list of the stored map. An
 * existing file that cannot be read is kept, byte for byte, under a name ending in .bad instead of
 * being overwritten.
 */
package ru.torteza.fcontroller.ckno;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CknoFiscalControllerTest {

    /** A cash-in registered before the controller's thread has run is queued and stored. */
    @Test
    void cashInBeforeTheThreadRunsIsQueued(@TempDir Path dir) throws Exception {
        File data = dir.resolve("ckno.dat").toFile();
        new CknoFiscalController(data, Logger.getLogger("test")).registerCashIn(10000);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(data))) {
            // The file holds one serialized map whose queue entry is a list, and one cash-in gives
            // one element.
            assertEquals(1, ((List<?>) ((Map<?, ?>) in.readObject()).get("queue")).size());
        }
    }

    /** A data file that cannot be read is kept aside, not overwritten by the next save. */
    @Test
    void unreadableDataFileIsKeptAside(@TempDir Path dir) throws Exception {
        File data = dir.resolve("ckno.dat").toFile();
        // AC ED 00 05 is the Java serialization stream header, and the single byte after it leaves
        // the stream incomplete, so reading it fails.
        byte[] damaged = {(byte) 0xAC, (byte) 0xED, 0, 5, 0x73};
        Files.write(data.toPath(), damaged);
        new CknoFiscalController(data, Logger.getLogger("test")).registerCashIn(10000);
        // Only the start and end of the kept name are fixed, so the filter matches any middle
        // part.
        File[] kept = dir.toFile().listFiles((d, name) -> name.startsWith("ckno.dat.") && name.endsWith(".bad"));
        assertEquals(1, kept.length);
        assertArrayEquals(damaged, Files.readAllBytes(kept[0].toPath()));
    }
}
