/*
 * Static entry points that create card reader drivers in four ways: serial through a factory found
 * by HardwareLookup, HID and XFS by loading a driver class by name through reflection, and PC/SC
 * through javax.smartcardio. All reflective and lookup failures are rethrown as CreatingException,
 * so callers handle one exception type.
 */
package ru.torteza.hdw.dev.crd;

import java.util.Set;
import java.util.TreeSet;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.BaseFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.crd.pcsc.Driver;
import ru.torteza.hdw.dev.crd.pcsc.Stub;
import ru.torteza.io.serial.SerialPort;

public final class CardReaderFactory extends BaseFactory {

    public static CardReaderDriver createDriver(
        String type, SerialPort port, Logger log) throws CreatingException {
        check(type, port, log);

        // Resolves the type name to a factory; a type that is not registered gives null and is
        // reported as not found.
        AbstractCardReaderFactory adf = HardwareLookup.lookupCrd(type);
        if (adf == null) {
            throw new CreatingException("Type '" + type + "' is not found");
        }

        SerialCardReaderFactory scrf = adf.getSerialFactory();
        if (scrf == null) {
            throw new CreatingException("Factory does not support serial devices");
        }

        return scrf.create(port, log);
    }

    public static CardReaderDriver createHIDDriver(
        String type, int vendorId, int productId, String serialNo, CardReaderOptions options, Logger log) throws CreatingException {
        checkType(type);
        checkLogger(log);
        if (options == null)
        {
            throw new CreatingException("Options is not set");
        }
        // The driver class is found by naming convention. Type "ABC" gives
        // ru.torteza.hardware.crd.abc.driver.Driver, which needs a public (Integer, Integer,
        // String, CardReaderOptions, Logger) constructor. The int ids are boxed to match it.
        String pkg = "ru.torteza.hardware.crd." + type.toLowerCase() + ".driver.Driver";
        try {
            Class<?> cl = Class.forName(pkg);
            CardReaderDriver cr = (CardReaderDriver) cl.getConstructor(Integer.class, Integer.class, String.class, CardReaderOptions.class, Logger.class).newInstance(vendorId, productId, serialNo, options, log);
            return cr;
        } catch (ClassNotFoundException ex) {
            // Both catch branches wrap the cause unchanged. The second covers a missing
            // constructor, a failing constructor, and a cast failure when the class is not a
            // CardReaderDriver.
            throw new CreatingException(ex);
        } catch (Exception ex) {
            throw new CreatingException(ex);
        }
    }

    /**
     * Always loads the same xfs driver class. Unlike the other creators, it does not check
     * logicalName, options or log before the reflective call.
     */
    public static CardReaderDriver createXfsDriver(
        String logicalName, CardReaderOptions options, Logger log) throws CreatingException {
        try {
            String pkg = "ru.torteza.hardware.crd.xfs.driver.Driver";
            Class<?> cl = Class.forName(pkg);
            return (CardReaderDriver) cl.getConstructor(String.class, CardReaderOptions.class, Logger.class).newInstance(logicalName, options, log);
        } catch (ClassNotFoundException ex) {
            throw new CreatingException(ex);
        } catch (Exception ex) {
            throw new CreatingException(ex);
        }
    }

    /**
     *
     * @param cardAbsend: true - only absend card readers
     *         false all readers
     */
    public static Set<String> getPcScReaderList(boolean cardAbsend) {
        TerminalFactory factory = TerminalFactory.getDefault();
        CardTerminals.State s = cardAbsend ? CardTerminals.State.CARD_ABSENT : CardTerminals.State.ALL;
        // A TreeSet keeps the names sorted and removes duplicates.
        Set<String> res =  new TreeSet<>();
        try {
            for (CardTerminal ct: factory.terminals().list(s)) {
                res.add(ct.getName());
            }
        } catch (CardException e) {
        }
        return res;
    }

    public static CardReaderDriver createPcScDriver(String name, Logger log) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        checkLogger(log);
        TerminalFactory factory = TerminalFactory.getDefault();
        // getTerminal returns null when no terminal has this name; in that case a Stub driver is
        // returned instead of an error.
        CardTerminal ct = factory.terminals().getTerminal(name);
        if (ct != null) {
            return new Driver(ct, log);
        } else {
            return new Stub(log);
        }
    }


}
