/*
 * Lays out a store folder and an application folder that differ only in a.txt. list.xml names each
 * store file with its CRC32, size and mtime, and list.crc holds the list's own CRC32, byte length
 * and mtime separated by spaces. UpdateProcessor with a FileStore reports a.txt alone.
 * downloadItems writes it into the update folder, after which checkForUpdates returns null even
 * though the application folder still holds the old a.txt.
 */
package ru.torteza.update.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The updater against a file store: it reads the store's list, finds the file that differs from
 * the application and downloads it into the update folder.
 */
class UpdateProcessorTest {

    /**
     * CRC32 of the bytes as an unsigned value in a long; the list files carry it as decimal text.
     */
    private static long crc(byte[] data) {
        CRC32 c = new CRC32();
        c.update(data);
        return c.getValue();
    }

    /**
     * Download policy: every size is accepted, a failed item is not retried, and the policy is
     * always active.
     */
    private static final UpdatePolicy ALLOW_ALL = new UpdatePolicy() {
        public boolean allowSize(int size) {
            return true;
        }

        public boolean allowRetry(int errorCount) {
            return false;
        }

        public boolean isActive() {
            return true;
        }
    };

    @Test
    void downloadsOnlyTheChangedFile(@TempDir Path tmp) throws Exception {
        File store = tmp.resolve("store").toFile();
        File app = tmp.resolve("app").toFile();
        File update = tmp.resolve("update").toFile();
        store.mkdirs();
        app.mkdirs();
        byte[] newA = "new a".getBytes(StandardCharsets.UTF_8);
        byte[] b = "same b".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(store, "a.txt").toPath(), newA);
        Files.write(new File(store, "b.txt").toPath(), b);
        Files.write(new File(app, "a.txt").toPath(), "old a".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(app, "b.txt").toPath(), b);
        // Sizes are byte lengths: "new a" is 5 bytes and "same b" is 6.
        byte[] list = ("<list><file name='a.txt' crc='" + crc(newA) + "' size='5' mtime='1000'/>"
                + "<file name='b.txt' crc='" + crc(b) + "' size='6' mtime='1000'/></list>").getBytes(StandardCharsets.UTF_8);
        Files.write(new File(store, "list.xml").toPath(), list);
        Files.write(new File(store, "list.crc").toPath(),
                (crc(list) + " " + list.length + " 1000").getBytes(StandardCharsets.UTF_8));

        UpdateProcessor updater = new UpdateProcessor(new FileStore(store), app, update);
        UpdateSize size = updater.checkForUpdates();
        // b.txt has the same CRC in the store and the application, so it is left out.
        assertEquals(1, size.getCount());
        assertEquals("a.txt", size.getFiles().get(0));

        // The progress callback ignores its arguments; only the written file matters here.
        updater.downloadItems(size.getFiles(), (title, total, progress) -> { }, ALLOW_ALL);
        assertArrayEquals(newA, Files.readAllBytes(new File(update, "a.txt").toPath()));
        // After the download a second check returns null: nothing is left to fetch.
        assertNull(updater.checkForUpdates());
    }
}
