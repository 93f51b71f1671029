/*
 * Computes the CRC-32 checksum of a file's whole contents by streaming it through
 * java.util.zip.CRC32 in 1024-byte blocks.
 */
package ru.torteza.system.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.CRC32;

import org.apache.commons.io.IOUtils;

public final class Crc32Util {

    public static long computeCrc32(File file) {
        FileInputStream fis = null;
        try {
            CRC32 cs = new CRC32();
            cs.reset();
            fis = new FileInputStream(file);
            byte[] buf = new byte[1024];
            int l;
            while ((l = fis.read(buf)) >= 0) {
                cs.update(buf, 0, l);
            }
            return cs.getValue();
        } catch (Exception ex) {
            // Any exception, such as a missing or unreadable file, yields 0 instead of being
            // thrown.
            return 0;
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

}
