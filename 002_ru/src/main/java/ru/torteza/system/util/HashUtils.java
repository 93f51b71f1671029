/*
 * Computes the CRC32 of a file's full contents by streaming it in 1024-byte chunks; any failure,
 * such as a missing or unreadable file, yields 0, and the stream is always closed.
 */
package ru.torteza.system.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.CRC32;

import org.apache.commons.io.IOUtils;

public class HashUtils {

    public static long calculateCRC32Checksum(File file) {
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
        } catch (Exception e) {
            return 0;
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

}
