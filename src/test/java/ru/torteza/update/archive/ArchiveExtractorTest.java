/*
 * Writes gzip-compressed tar files with Commons Compress into a temporary home and runs
 * ArchiveExtractor.extractArchives on it. One test puts archives under lib and under update and
 * checks the result in both places. The other checks that a zero-length entry comes out as a
 * regular file.
 */
package ru.torteza.update.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The archives unpacked at start: a .tar.gz under the home is ungzipped, then the tar is unpacked
 * beside it and removed; the update, img and log folders are left alone.
 */
class ArchiveExtractorTest {

    /**
     * Writes a .tar.gz holding a directory entry dir/ and one file entry dir/name with text in
     * UTF-8. The size must be set before putArchiveEntry because the tar header carries it, and
     * the stream refuses more bytes than declared. Closing the tar stream finishes the gzip data
     * as well.
     */
    private static void tarGz(Path file, String dir, String name, String text) throws Exception {
        Files.createDirectories(file.getParent());
        try (OutputStream os = Files.newOutputStream(file);
                TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(os))) {
            // A trailing slash marks a directory entry.
            tar.putArchiveEntry(new TarArchiveEntry(dir + "/"));
            tar.closeArchiveEntry();
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            TarArchiveEntry e = new TarArchiveEntry(dir + "/" + name);
            e.setSize(data.length);
            tar.putArchiveEntry(e);
            tar.write(data);
            tar.closeArchiveEntry();
        }
    }

    @Test
    void tarGzUnderTheHomeIsUnpackedButNotInTheUpdateFolder(@TempDir Path home) throws Exception {
        tarGz(home.resolve("lib/pkg.tar.gz"), "skin", "a.txt", "unpacked");
        tarGz(home.resolve("update/staged.tar.gz"), "skin", "b.txt", "staged");

        ArchiveExtractor.extractArchives(home.toFile());

        // The contents land under lib/skin, next to the archive, not at the home root.
        assertEquals("unpacked", new String(Files.readAllBytes(home.resolve("lib/skin/a.txt")), StandardCharsets.UTF_8));
        assertFalse(Files.exists(home.resolve("lib/pkg.tar")));
        assertTrue(Files.exists(home.resolve("update/staged.tar.gz")));
        // The archive in the update folder stays packed and no .tar is made from it.
        assertFalse(Files.exists(home.resolve("update/staged.tar")));
    }

    @Test
    void anEmptyFileInTheArchiveIsUnpackedAsAFile(@TempDir Path home) throws Exception {
        tarGz(home.resolve("lib/pkg.tar.gz"), "skin", "empty.txt", "");

        ArchiveExtractor.extractArchives(home.toFile());

        // With empty text the entry size is 0, so no data follows its header.
        assertTrue(Files.isRegularFile(home.resolve("lib/skin/empty.txt")));
    }
}
