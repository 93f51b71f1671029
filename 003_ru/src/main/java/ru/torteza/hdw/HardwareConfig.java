/*
 * Reads hardware settings once, when the class is initialized, and answers lookups against them.
 * Device-specific values sit under keys built from a device's class short code, its type and a
 * parameter name, and the hex accessors check such a value before converting it. The class also
 * reports the PC/SC card terminals present, a working directory, and whether IO debugging is
 * enabled by a system property.
 */
package ru.torteza.hdw;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.util.ByteUtils;

public class HardwareConfig {
    private static final Logger logger = LoggerFactory.getLogger(HardwareConfig.class);
    /**
     * Shared by every accessor. It stays empty if the file is missing, unreadable or fails to
     * load.
     */
    private static final Properties properties = new Properties();

    private static File workDir = new File(".");
    private static String defaultState = "init";

    static {
        do {
            String path = System.getProperty("hardware.configuration");
            File hdwconf;
            // The hardware.configuration system property selects the file. When it is unset or
            // empty, ./res/hardware.properties relative to the current directory is used.
            hdwconf = new File(path == null || path.isEmpty() ? "./res/hardware.properties" : path);
            // An absent or unreadable file is skipped without any log entry.
            if (hdwconf.canRead()) {
                try (InputStream is = new FileInputStream(hdwconf)) {
                    properties.load(is);
                } catch (IOException ex) {
                    logger.error("Error on load hardware properties from " + hdwconf.getAbsolutePath(), ex);
                }
            }
        } while (false);
    }

    private HardwareConfig() {
    }

    private static String getVersion() {
        return "4.0.0";
    }

    public static String getPcscName() {
        // Returns an empty string when bar.pcsc.name is absent.
        return properties.getProperty("bar.pcsc.name", "").trim();
    }

    /**
     * Yields at most one entry. The list is empty when there are no terminals or listing throws
     * CardException. Otherwise the model is the first terminal's name and the info joins all names
     * with commas, so terminals A and B give model A and info A,B.
     */
    private static List<DeviceInfo> listCardTerminals() {
        List<DeviceInfo> dis = new LinkedList<>();
        CardTerminals cts = TerminalFactory.getDefault().terminals();
        try {
            tr:
            do {
                List<CardTerminal> list;
                if ((list = cts.list()).isEmpty()) break tr;
                DeviceInfo di;
                (di = new DeviceInfo((short) 24, "vendor.example")).setModel(list.get(0).getName());
                String str = "";
                for (CardTerminal ct : list) {
                    str += (str.isEmpty() ? "" : ",") + ct.getName();
                }
                di.setInfo(str);
                dis.add(di);
            } while (false);
        } catch (CardException e) {
            /* NOP */
        }
        return dis;
    }

    public static File getWorkDir() {
        return workDir;
    }

    private static void setWorkDir(File firmwarePath) {
        // Rejecting null keeps getWorkDir from ever returning null.
        if (firmwarePath == null) throw new NullPointerException("Path is null");
        workDir = firmwarePath;
    }

    /**
     * Are device IO debug turn on?
     *
     * @return True if IO debug keyword system property is defined
     */
    public static boolean isIoDebug() {
        // Any value, even an empty one, turns debugging on; only absence turns it off.
        String keyword = System.getProperty("io-debug");
        return keyword != null ? true : false;
    }

    /**
     * @return null if not found or not available as hex bytes
     * @throws IllegalArgumentException If did is null or param is null or empty
     * @see HardwareConfig#getPropertyKey(DeviceId, String)
     * @see ByteUtils#hexToBytes(String)
     */
    private static byte[] parseHexProperty(DeviceId did, String param, byte[] def) {
        if (did == null) throw new IllegalArgumentException("DeviceId is null");
        if (param == null || param.isEmpty()) throw new IllegalArgumentException("Param is not set");
        String property = properties.getProperty(getPropertyKey(did, param));
        String value = property;
        if (property == null || property.isEmpty()) return null;
        // The check runs on a copy with spaces removed, which must be non-empty hex with an even
        // digit count. "0A 1B" passes as 0A1B, while ABC or 0G give null. hexToBytes receives the
        // text as read, spaces included.
        if ((property = property.replace(" ", "").trim()).matches("[0-9a-fA-F]+") && property.length() % 2 == 0) return ByteUtils.hexToBytes(value);
        return null;
    }

    /**
     * @return null if not found or not available as hex bytes
     * @throws IllegalArgumentException If did is null or param is null or empty
     * @see HardwareConfig#getPropertyKey(DeviceId, String)
     * @see ByteUtils#hexToBytes(String)
     */
    public static byte[] getHexProperty(DeviceId did, String param) {
        if (did == null) throw new IllegalArgumentException("DeviceId is null");
        if (param == null || param.isEmpty()) throw new IllegalArgumentException("Param is not set");
        String property = properties.getProperty(getPropertyKey(did, param));
        String t = property;
        if (property == null || property.isEmpty()) return null;
        // Same check as parseHexProperty: the stripped copy is tested, and the unstripped text is
        // converted.
        if ((property = property.replace(" ", "").trim()).matches("[0-9a-fA-F]+") && property.length() % 2 == 0) return ByteUtils.hexToBytes(t);
        return null;
    }

    /**
     * @throws IllegalArgumentException If did is null or param is null or empty
     */
    private static String getPropertyKey(DeviceId did, String param) {
        if (did == null) throw new IllegalArgumentException("DeviceId is null");
        if (param == null || param.isEmpty()) throw new IllegalArgumentException("Param is not set");
        // For example, short code cr, type 5 and param baud give the key cr.5.baud.
        return DeviceClasses.getShortCode(did.getDeviceClass()) + "." + did.getType() + "." + param;
    }
}
