/*
 * Gives a 96-byte zero-filled file to both block searchers, built with null arguments.
 * FastBlockSearcher counts 2 blocks and SlowBlockSearcher counts 3, so the two count blocks
 * differently for the same file.
 */
package ru.torteza.hardware.device.cashin.validator.ebds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FastBlockSearcherTest {

    @Test
    void fileOfOddThirtyTwoByteBlocksEndsWithAShortBlock(@TempDir File dir) throws Exception {
        File f = new File(dir, "fw");
        Files.write(f.toPath(), new byte[96]);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            FastBlockSearcher fast = new FastBlockSearcher(null, null);
            fast.setFile(raf);
            assertEquals(2, fast.getBlockCount());
            SlowBlockSearcher slow = new SlowBlockSearcher(null, null);
            slow.setFile(raf);
            assertEquals(3, slow.getBlockCount());
        }
    }
}
