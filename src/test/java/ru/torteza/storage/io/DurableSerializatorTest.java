/*
 * Checks that when DurableSerializator cannot open its main file it throws WrongPathException and
 * frees the file set, so a second constructor on the same set succeeds once the obstacle is gone.
 */
package ru.torteza.storage.io;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DurableSerializatorTest {

    @Test
    void failedOpenOfMainFileReleasesLock(@TempDir Path dir) throws Exception {
        FileSet set = new FileSet(dir.toString(), "data{0}");
        File main = new File(set.getDir(), set.getMainFile());
        // A directory in place of the main file makes opening it fail.
        main.mkdir();
        assertThrows(WrongPathException.class, () -> new DurableSerializator(set));
        main.delete();
        // This fails if the first attempt still holds its lock.
        new DurableSerializator(set).close();
    }
}
