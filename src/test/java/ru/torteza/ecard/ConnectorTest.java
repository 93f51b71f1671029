/*
 * Checks that Connector.write withholds the owner's read permission on a new file until the write
 * ends. A second thread does the writing while the test thread polls the file's POSIX permissions,
 * so the test needs a file system that supports them.
 */
package ru.torteza.ecard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectorTest {

    @TempDir
    Path dir;

    @Test
    void aNewFileIsUnreadableWhileItIsWritten() throws Exception {
        File file = dir.resolve("in.xml").toFile();
        Thread writer = new Thread(() -> {
            try {
                // Twenty million characters keep the write running long enough for the polling
                // loop to catch it partway through.
                Connector.write("x".repeat(20_000_000), file.getPath());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        writer.start();
        boolean unreadable = false;
        // The loop ends once the file is seen as unreadable or the writer has finished; before the
        // file exists the lookup throws NoSuchFileException and the loop tries again.
        while (writer.isAlive() && !unreadable) {
            try {
                unreadable = !Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_READ);
            } catch (java.nio.file.NoSuchFileException ex) {
                Thread.onSpinWait();
            }
        }
        writer.join();
        assertTrue(unreadable, "the reader could open the file before it was whole");
        // Once the writer thread has finished, the file must be readable.
        assertTrue(file.canRead());
    }
}
