/*
 * Opens a named text resource in a folder for line reading, preferring a gzip copy: for ranges it
 * tries ranges.gz, then ranges, and otherwise throws IOException.
 */
package ru.torteza.services.identify;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public final class ResourceReader {

    private ResourceReader() {
    }

    private static InputStreamReader openStreamReader(File dir, String resource) throws IOException {
        File f = new File(dir, resource + ".gz");
        if (f.exists()) {
            // No charset is given, so both readers decode with the platform default charset.
            return new InputStreamReader(new GZIPInputStream(new FileInputStream(f)));
        }

        f = new File(dir, resource);
        if (f.exists()) {
            return new InputStreamReader(new FileInputStream(f));
        }

        // f now points at the uncompressed name, so the message shows that path.
        throw new IOException(f.getAbsolutePath() + " is not found");
    }

    public static BufferedReader openReader(File dir, String resource) throws IOException {
        InputStreamReader isr = openStreamReader(dir, resource);
        return new BufferedReader(isr);
    }
}
