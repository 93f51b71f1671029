/*
 * Checks that ProcessExecutor returns exit code 0, and does not hang, for a process that writes
 * 200000 bytes to its output.
 */
package ru.torteza.system.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ProcessExecutorTest {

    @Test
    void aProcessWritingMoreThanThePipeHoldsIsWaitedFor() throws Exception {
        // Needs head and /dev/zero, so this runs only on Unix-like systems.
        Process p = new ProcessBuilder("head", "-c", "200000", "/dev/zero").start();
        try {
            assertEquals(0, new ProcessExecutor().execute(p, 5));
        } finally {
            // destroy in finally stops the child if the assertion fails first.
            p.destroy();
        }
    }
}
