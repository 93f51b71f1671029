/*
 * Checks that JavaDumpCleaner deletes older hs_err_pid*.log crash logs from the folders named by
 * app.home, user.home and user.dir, and keeps only the newest. It also queues one SoftwareFault
 * event with the count of deleted logs. The test points all three properties at temp folders and
 * restores them afterwards. It dates three logs ten seconds apart so the newest one is fixed.
 */
package ru.torteza.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.srv.connector.stub.StubConnector;
import ru.torteza.srv.queue.QueueStore;

/**
 * J39: of the JVM crash logs in the application, user and working folders the newest stays, the
 * older ones are deleted and the server hears how many there were.
 */
class JavaDumpCleanerTest {

    @Test
    void keepsTheNewestCrashLogAndReportsTheRest(@TempDir Path dir) throws Exception {
        Map<String, String> saved = new HashMap<>();
        // Saves each property before overriding it. A saved null means the property was unset, and
        // the finally block clears it again rather than setting it.
        for (String key : new String[] {"app.home", "user.home", "user.dir"}) {
            saved.put(key, System.getProperty(key));
            System.setProperty(key, Files.createDirectories(dir.resolve(key)).toString());
        }
        File older = dir.resolve("app.home/hs_err_pid101.log").toFile();
        File old = dir.resolve("user.home/hs_err_pid102.log").toFile();
        File newest = dir.resolve("user.dir/hs_err_pid103.log").toFile();
        // Same name pattern but a .txt suffix, so the cleaner must leave this file alone.
        File other = dir.resolve("app.home/hs_err_pid104.txt").toFile();
        long now = System.currentTimeMillis();
        for (File f : new File[] {older, old, newest, other}) {
            Files.write(f.toPath(), new byte[] {1});
        }
        // Modification times decide which log is newest: pid103 in user.dir is 10 s newer than
        // pid102, which is 10 s newer than pid101.
        older.setLastModified(now - 30000);
        old.setLastModified(now - 20000);
        newest.setLastModified(now - 10000);
        QueueStore queue = new QueueStore(dir.resolve("queue.obj").toString(), null);
        // Properties are put back even if the run throws, so later tests do not see the temp
        // folders.
        try {
            new JavaDumpCleaner(new QueuedServerConnector(new StubConnector(), queue, false)).run();
        } finally {
            saved.forEach((k, v) -> {
                if (v == null) {
                    System.clearProperty(k);
                } else {
                    System.setProperty(k, v);
                }
            });
        }
        assertFalse(older.exists());
        assertFalse(old.exists());
        assertTrue(newest.exists());
        assertTrue(other.exists(), "not a crash log");
        // Two logs were deleted, so the event's comment carries count=2.
        assertEquals(EventType.SoftwareFault, queue.getEvents()[0].getType());
        assertEquals("error dump count=2", queue.getEvents()[0].getComment());
    }
}
