/*
 * Reads the mount table to find the device behind /home, or behind / when /home is absent. It
 * strips the partition number and hands the whole-disk path to one of two native methods from the
 * hwdlogic library. The processor name comes from the first usable "model name" line of
 * /proc/cpuinfo, and read failures yield an empty string.
 */
package ru.torteza.system.util.hardware;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class LinuxSerialExtractor implements SerialExtractor {

    static {
        // Runs once at class initialization; if the library cannot be found, the class fails to
        // initialize with an UnsatisfiedLinkError.
        System.loadLibrary("hwdlogic");
    }

    @Override
    public final String getDiskSerial() {
        Map<String, String> mounts = new HashMap<>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/etc/mtab"));
            String data;
            while ((data = br.readLine()) != null) {
                String strs[];
                // Keeps only lines whose device field starts with "/", so "/dev/sda1 / ext4 rw 0
                // 0" maps "/" to "/dev/sda1"; a later line for the same mount point overwrites an
                // earlier one.
                if ((strs = data.split(" |  ")).length < 2 || !strs[0].startsWith("/")) {
                    continue;
                }
                mounts.put(strs[1], strs[0]);
            }
            String drive = null;
            if (mounts.get("/home") != null) {
                drive = mounts.get("/home");
            }
            else if (mounts.get("/") != null) {
                drive = mounts.get("/");
            }
            if(drive == null) return "";

            // Отрезаем номер раздела
            int pos = drive.length() - 1;
            while (pos > 0 && Character.isDigit(drive.charAt(pos))) pos--;
            // Trailing digits are dropped, so "/dev/sda1" becomes "/dev/sda"; pos stops at 0, so
            // the first character is always kept.
            drive = drive.substring(0, pos + 1);

            String serial;
            // The "/dev/h" prefix selects the IDE query, and every other device goes to the SCSI
            // query.
            if (drive.startsWith("/dev/h")) {
                // IDE HDD
                serial = getIdeSerialNative(drive);
            } else {
                // SCSI / SATA queries
                serial = getScsiSerialNative(drive);
            }
            if (serial != null) {
                serial = serial.trim();
            }
            // Can be null when the native call returns null; only exceptions are mapped to "".
            return serial;
        } catch (Exception e) {
            return "";
        } finally {
            IOUtils.closeQuietly(br);
        }
    }

    @Override
    public final String getProcessorName() {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String data;
            String[] strs;
            while ((data = br.readLine()) != null) {
                // The line must split into exactly two parts on ":", so a model name containing a
                // colon is skipped and the search goes on.
                if (data.startsWith("model name") && (strs = data.split(":")).length == 2) {
                    return strs[1].trim();
                }
            }
        } catch (Exception e) {
            return "";
        } finally {
            IOUtils.closeQuietly(br);
        }
        return "";
    }

    private native String getIdeSerialNative(String drive);
    private native String getScsiSerialNative(String drive);
}
