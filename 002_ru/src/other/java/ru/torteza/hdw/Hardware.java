/*
 * Process-wide hardware settings: a properties file loaded once during class initialization, a
 * settable firmware directory, and PC/SC terminal lookup. The file path comes from the
 * "hardware.configuration" system property, or else ./res/hardware.properties. If the file is
 * unreadable or fails to load, PROP stays empty and lookups find no values. Per-device byte
 * parameters are read from PROP under keys of the form "<class alias>.<type>.<param>".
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

public class Hardware 
{
    public static final String PARAM_INIT = "init";
    private static final Logger LOG = LoggerFactory.getLogger(Hardware.class);

    /**
     * Filled only by the static block; it is empty when the file could not be read.
     */
    private static final Properties PROP = new Properties();
    
    /**
     * Points at the process working directory until setFirmwarePath replaces it.
     */
    private static File firmwarePath = new File(".");

    static
    {
        final String path = System.getProperty("hardware.configuration");
        final File hdwconf = new File(path != null && !path.isEmpty() ? path : "./res/hardware.properties");
        // A missing or unreadable file is skipped without logging; only I/O errors during loading
        // are logged. The try-with-resources closes the stream either way.
        if (hdwconf.canRead()) {
            try {
                try (InputStream is = new FileInputStream(hdwconf)) {
                    PROP.load(is);
                }
            } catch (IOException ex) {
                LOG.error("Error on load hardware properties from " + hdwconf.getAbsolutePath(), ex);
            }
        }
    }

    public static String getVersion()
    {
        return "4.0.0";
    }

    public static String getBarcodeTerminalName()
    {
        // Returns the trimmed name, or an empty string when it is not configured.
        return PROP.getProperty("bar.pcsc.name", "").trim();
    }
    
    /**
     * @return List of devices identifying by terminal names by PCSC search.
     */
    public static List<DeviceInfo> lookupUsbDevices()
    {
        // Returns at most one DeviceInfo, covering all terminals: its model is the first
        // terminal's name and its info joins every name with commas, such as "A,B". A
        // CardException leaves the list empty.
        final List<DeviceInfo> dis = new LinkedList<>();
        final CardTerminals cts = TerminalFactory.getDefault().terminals();
        try
        {
            final List<CardTerminal> list = cts.list();
            if (!list.isEmpty())
            {
                final DeviceInfo di = new DeviceInfo(DeviceClass.PCSC_READER, "vendor.example");
                di.setModel(list.get(0).getName());
                String str = "";
                for (CardTerminal ct : list)
                {
                    str += (str.isEmpty() ? "" : ",") + ct.getName();
                }
                di.setInfo(str);
                dis.add(di);
            }
        }
        catch (CardException e) { }
        return dis;
    }

    public static File getFirmwarePath() 
    {
        return firmwarePath;
    }

    public static void setFirmwarePath(File firmwarePath)
    {
        // Only null is rejected; the directory is not checked for existence.
        if (firmwarePath == null) 
        {
            throw new NullPointerException("Path is null");
        }
        Hardware.firmwarePath = firmwarePath;
    }

    /**
     * @return true if the "io-debug" system property is set.
     */
    public static boolean ioDebugEnable() 
    {
        // Any value enables it, even an empty one.
        return System.getProperty("io-debug") != null;
    }
    
    /**
     * For a BILL_ACCEPTOR id with type "abc" and param "init", the key read is "bvr.abc.init". A
     * null id or an empty param throws IllegalArgumentException from getParamKey before the
     * lookup.
     */
    public static byte[] getBytesParam(DeviceId did, String param, byte[] def) 
    {
        final String value = PROP.getProperty(getParamKey(did, param));
        // def is returned whenever ByteUtils.isHexString rejects the value.
        return ByteUtils.isHexString(value) ? ByteUtils.hexToBytes(value) : def;
    }
    
    public static byte[] getBytesParam(DeviceId did, String param) 
    {
        return getBytesParam(did, param, null);
    }
    
    /**
     * The type is used exactly as stored, and the class alias comes from DeviceClass.getCode.
     */
    private static String getParamKey(DeviceId did, String param) 
    {
        if (did == null) 
        {
            throw new IllegalArgumentException("DeviceId is null");
        }
        if (param == null || param.isEmpty()) 
        {
            throw new IllegalArgumentException("Param is not set");
        }
        return DeviceClass.getCode(did.getDeviceClass())  + "." + did.getType() + "." + param;
    }
}
