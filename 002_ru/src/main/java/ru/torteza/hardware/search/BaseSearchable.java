/*
 * Provides the shared base for device searchables that probe serial ports. It bundles a search
 * order, a bit mask of port kinds the device may appear on, and helpers for subclasses. The public
 * search checks for a null port and then hands off to the subclass's _search. canSearch sorts a
 * port into a kind by its name prefix and tests that kind against the mask. createDescriptor
 * builds a DeviceDescription from a classpath properties file. The overridden interface methods at
 * the end simply forward to the class's own search, canSearch, getSearchParams, identity and
 * getSearchOrder.
 */
package ru.torteza.hardware.search;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

/**
 * Базовый класс для поиска
 */
public abstract class BaseSearchable extends AbstractSearchable implements
        SerialSearchable
{

    /**
     * Each port kind takes its own bit, so a mask can combine kinds with OR and be tested with
     * AND.
     */
    protected static final int CAN_SEARCH_ON_SERIAL = 0x1;
    protected static final int CAN_SEARCH_ON_USB2COM = 0x2;
    protected static final int CAN_SEARCH_ON_ACM = 0x4;
    /**
     * This is the OR of the three kind bits above, 0x1 | 0x2 | 0x4.
     */
    protected static final int ALL_TYPES = 0x7;

    /**
     * A shared empty array meaning "no parameters to try at this priority".
     */
    protected static final SerialParams[] NO_SERIAL_PARAMS = new SerialParams[0];
    protected static final SerialParams[] SERIAL_PARAMS_9600_8_1_N = new SerialParams[]{
            new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
    };
    protected static final SerialParams[] SERIAL_PARAMS_9600_8_1_E = new SerialParams[]{
            new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even)
    };
    // порядок проверки
    private int searchOrder = 50;
    // типы отрабатываемых портов
    private int searchMask = CAN_SEARCH_ON_SERIAL | CAN_SEARCH_ON_USB2COM | CAN_SEARCH_ON_ACM;
    protected Logger log = Logger.getLogger("silent");

    /**
     * This constructor keeps the field defaults: search order 50 and all three port kinds.
     */
    public BaseSearchable() {
    }

    /**
     * This constructor narrows the mask to plain serial ports only. Example: BaseSearchable(10)
     * will refuse /dev/ttyUSB0 but accept /dev/ttyS0.
     */
    public BaseSearchable(int searchOrder) {
        this(searchOrder, CAN_SEARCH_ON_SERIAL);
    }

    /**
     * Класс для производных классов
     *
     * @param searchOrder порядок поиска
     * @param searchMask  по умолчанию только CAN_SEARCH_ON_SERIAL
     */
    public BaseSearchable(int searchOrder, int searchMask) {
        this.searchOrder = searchOrder;
        this.searchMask = searchMask;
    }

    /**
     * Không override lại phương thức {@link BaseSearchable#search} này. Sử dụng lớp bọc
     * {@link BaseSearchable#_search(SerialPort)}
     */
    public final DeviceDescription search(SerialPort port) throws NotFoundException {
        // A null port never reaches _search; it fails as not found instead.
        if (port != null) {
            return _search(port);
        }
        throw new NotFoundException("Bad params");
    }

    /**
     * Lớp bọc tìm kiếm, override cho phù hợp
     */
    protected abstract DeviceDescription _search(SerialPort port) throws NotFoundException;

    /**
     * Only for searchMask from constructor
     */
    public boolean canSearch(SerialPort port) {
        return canSearch(port, searchMask);
    }

    /**
     * Names starting with "COM" are accepted whatever the mask holds. A null port, a null name or
     * an unknown prefix yields false. Example: "/dev/ttyACM0" with mask 0x1 gives 0x1 & 0x4 = 0,
     * so the result is false.
     */
    protected boolean canSearch(SerialPort port, int mask) {
        // { /dev/ttyUSB...., /dev/serial/by-id,  /dev/serial/by-path,
        // /dev/ttys...[dfs], /dev/ttyACM, COM}
        if (port != null && port.getName() != null) {
            String name = port.getName();
            if (name.startsWith("COM")) {
                return true;
            }
            boolean res = false;
            if (name.startsWith("/dev/ttyUSB") || name.startsWith("/dev/serial/by-id/")
                    || name.startsWith("/dev/serial/by-path/")) {
                res = (mask & CAN_SEARCH_ON_USB2COM) != 0;
            } else if (name.startsWith("/dev/ttyACM")) {
                res = (mask & CAN_SEARCH_ON_ACM) != 0;
            } else if (name.startsWith("/dev/ttyS") || name.startsWith("/dev/ttyD")
                    || name.startsWith("/dev/ttyF")) {
                res = (mask & CAN_SEARCH_ON_SERIAL) != 0;
            }
            return res;
        }
        return false;
    }

    /**
     * Only tests whether the class ru.torteza.hardware.<cat>.<dtype>.driver.Driver can be
     * loaded. Class.forName also runs its static initialisers.
     */
    protected boolean isDriverExist(String cat, String dtype) {
        try {
            Class.forName("ru.torteza.hardware." + cat + "." + dtype + ".driver.Driver");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    /**
     * The file /ru/torteza/hardware/<cat>/<dtype>/desc is read as Properties for the "name" and
     * "description" keys. If a key is absent, the matching value is null.
     */
    protected DeviceDescription createDescriptor(String cat, String dtype) {
        InputStream is = null;
        try {
            is = BaseSearchable.class.getResourceAsStream("/ru/torteza/hardware/"
                    + cat + "/" + dtype + "/desc");
            if (is != null) {
                Properties prop = new Properties();
                prop.load(is);
                return new DeviceDescription(
                        cat, dtype,
                        prop.getProperty("name"), prop.getProperty("description"));
            }
        } catch (IOException ex) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
        }
        // This fallback is used when the resource is missing or cannot be read. Locale.ENGLISH
        // keeps the upper-casing independent of the default locale; for example, "abc" becomes
        // "ABC".
        return new DeviceDescription(cat, dtype, dtype.toUpperCase(Locale.ENGLISH), "");

    }

    public SerialSearchable getSerialSearchable() {
        return this;
    }

    public int getSearchOrder() {
        return searchOrder;
    }

    public String identity(SerialPort sp) {
        // default (не понятно как узнать)
        return "n/a";
    }

    /**
     * Only priority 0 gets parameters, so a device using this default is probed on the first
     * search pass and skipped on every later pass.
     */
    protected SerialParams[] getDefaultSearchParams(int priority) {
        return priority == 0 ? SERIAL_PARAMS_9600_8_1_N : NO_SERIAL_PARAMS;
    }

    protected SerialParams[] getDefaultSearchParams(int priority, SerialParams[] def) {
        return priority == 0 ? def : NO_SERIAL_PARAMS;
    }

    public abstract SerialParams[] getSearchParams(int priority);

    /**
     * This is final so identification always goes through the null check in search and then into
     * _search.
     */
    @Override
    public final DeviceDescription identify(SerialPort port) throws NotFoundException {
        return search(port);
    }

    @Override
    public boolean canHandle(SerialPort port) {
        return canSearch(port);
    }

    @Override
    public SerialParams[] getParams(int priority) {
        return getSearchParams(priority);
    }

    @Override
    public String getIdentity() {
        // No port is passed here, so the default identity returns "n/a".
        return identity(null);
    }

    @Override
    public int getPriority() {
        return getSearchOrder();
    }

    @Override
    public SerialSearchable getSearcher() {
        return getSerialSearchable();
    }
}
