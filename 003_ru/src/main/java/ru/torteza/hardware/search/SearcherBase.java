/*
 * Base for serial device detectors that holds a priority and a bit mask of port kinds it will
 * probe. identify rejects a null port and hands the rest to the subclass's detect, canHandle tests
 * the port name against the mask, and loadDescription builds a DeviceDescription from a properties
 * resource. portsFor and portsOrDefault give serial line settings per priority level, with only
 * level 0 having any.
 */
package ru.torteza.hardware.search;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public abstract class SearcherBase extends AbstractSearchable implements SerialSearchable {

    /**
     * Bits for the port kinds canHandle may accept; MASK_ALL is 0x07.
     */
    private static final int MASK_SERIAL = 0x01;
    private static final int MASK_USB    = 0x02;
    private static final int MASK_ACM    = 0x04;
    private static final int MASK_ALL    = MASK_SERIAL | MASK_USB | MASK_ACM;
    
    /**
     * These shared arrays are static and mutable, so callers must not change their elements.
     */
    protected static final SerialParams[] EMPTY_PORTS   = new SerialParams[0];

    protected static final SerialParams[] DEFAULT_PORTS = new SerialParams[] {
        new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
    };

    protected static final SerialParams[] EVEN_PORTS    = new SerialParams[] {
        new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even)
    };

    private int searchOrder;
    private int searchMask;

    protected Logger logger = LoggerFactory.getLogger("silent");

    /**
     * Defaults to priority 50 and every port kind; the one-argument constructor below allows only
     * classic serial ports.
     */
    public SearcherBase() {
        searchOrder = 50;
        searchMask  = MASK_ALL;
    }

    public SearcherBase(int searchOrder) {
        this(searchOrder, MASK_SERIAL);
    }

    public SearcherBase(int searchOrder, int searchMask) {
        this.searchOrder = searchOrder;
        this.searchMask  = searchMask;
    }

    @Override
    public final DeviceDescription identify(SerialPort port) throws NotFoundException {
        if (port == null) {
            throw new NotFoundException("Bad params");
        }

        return detect(port);
    }

    /**
     * Detects device on specified serial line.
     * @param port serial line
     * @return device category and type
     *
     */
    protected abstract DeviceDescription detect(SerialPort port) throws NotFoundException;

    @Override
    public boolean canHandle(SerialPort port) {
        return isPortAllowed(port, searchMask);
    }

    protected static boolean isPortAllowed(SerialPort port, int mask) {
        if (port == null || port.getName() == null) {
            return false;
        }
        
        String name = port.getName();
        // Windows COM names pass whatever the mask; Linux names are checked by kind, and any other
        // name passes. With mask MASK_SERIAL, /dev/ttyUSB0 tests 0x01 & 0x02 = 0 and is refused,
        // while /dev/ttyS0 is allowed.
        if(name.startsWith("COM")){
            return true;
        }
        
        boolean res = true;
        if(name.startsWith("/dev/ttyUSB") || name.startsWith("/dev/serial/by-id/") || name.startsWith("/dev/serial/by-path/")) {
            res &= (mask & MASK_USB) != 0;
        } else if(name.startsWith("/dev/ttyACM")) {
            res &= (mask & MASK_ACM) != 0;
        } else if(name.startsWith("/dev/ttyS") || name.startsWith("/dev/ttyD") || name.startsWith("/dev/ttyF")) {
            res &= (mask & MASK_SERIAL) != 0;
        }
        
        return res;
    }

    private static boolean isDriverPresent(String cat, String dtype) {
        // Checks for a Driver class named from category and type; Class.forName also initializes
        // it when found.
        String className = "ru.torteza.hardware." + cat + "." + dtype + ".driver.Driver";

        try {
            Class.forName(className);
            return true;
        } catch(ClassNotFoundException ex) {
            return false;
        }
    }

    protected static DeviceDescription loadDescription(String cat, String dtype) {
        // Absolute class path resource whose name and description properties fill the result;
        // missing keys pass null.
        String propName = "/ru/torteza/hardware/" + cat + "/" + dtype + "/desc";

        InputStream is = null;
        try {
            is = SearcherBase.class.getResourceAsStream(propName);
            if(is != null) {
                Properties prop = new Properties();
                prop.load(is);

                return new DeviceDescription(cat, dtype,
                        prop.getProperty("name"),
                        prop.getProperty("description")
                );
            }

        } catch(IOException ex) {
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch(IOException ex) {
                }
            }
        }

        // Fallback when the resource is absent or unreadable: the upper-cased type as name and an
        // empty description, e.g. type abc gives ABC; Locale.ENGLISH keeps the casing independent
        // of the default locale.
        return new DeviceDescription(cat, dtype, dtype.toUpperCase(Locale.ENGLISH), "");
    }

    @Override
    public final SerialSearchable getSearcher() {
        return this;
    }

    @Override
    public int getPriority() {
        return searchOrder;
    }

    @Override
    public String getIdentity() {
        // Default identity text for searchers that do not report one.
        return "n/a";
    }

    protected static SerialParams[] portsFor(int priority) {
        if(priority == 0) {
            return DEFAULT_PORTS;
        }

        return EMPTY_PORTS;
    }

    private static SerialParams[] portsOrDefault(int priority, SerialParams[] def) {
        if(priority == 0) {
            return def;
        }

        return EMPTY_PORTS;
    }
}
