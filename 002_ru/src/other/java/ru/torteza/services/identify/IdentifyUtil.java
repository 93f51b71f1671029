/*
 * Opens a named resource in a directory, preferring a gzip-compressed name.gz over the plain file.
 */
package ru.torteza.services.identify;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class IdentifyUtil {
    public static InputStreamReader getStreamReader(File dir, String name) throws IOException {
        File f = new File(dir, name + ".gz");
        if (f.exists()) {
            return new InputStreamReader(new GZIPInputStream(new FileInputStream(f)));
        }
        f = new File(dir, name);
        if (f.exists()) {
            return new InputStreamReader(new FileInputStream(f));
        }
        // Reached only when neither file exists; the message names the plain path.
        throw new IOException(f.getAbsolutePath() + " is not found");
    }


    /**
     * The caller owns the returned reader and must close it.
     */
    public static BufferedReader getBufferedReader(File dir, String name) throws IOException {
        InputStreamReader reader = getStreamReader(dir, name);
        return new BufferedReader(reader);
    }


}
