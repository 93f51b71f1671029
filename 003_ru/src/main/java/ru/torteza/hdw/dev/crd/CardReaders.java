/*
 * Static entry points that build a CardReaderProvider for a configured reader and report failures
 * as CreatingException. createSerial goes through the factory that HardwareLookup finds for a
 * type. createByIds and createXfs instead load a driver class by name with reflection and call a
 * fixed public constructor. A private constructor keeps the class from being instantiated.
 */
package ru.torteza.hdw.dev.crd;

import java.lang.reflect.Constructor;
import java.util.Set;
import java.util.TreeSet;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.DeviceParams;
import ru.torteza.hdw.dev.crd.pcsc.BrokenPcscCardReader;
import ru.torteza.hdw.dev.crd.pcsc.PcscCardReader;
import ru.torteza.io.serial.SerialPort;

public final class CardReaders extends DeviceParams {
    private CardReaders() {
    }

    public static CardReaderProvider createSerial(String type, SerialPort port,
                                                  Logger log)
            throws CreatingException {
        // All three arguments go through DeviceParams.requireAll before any lookup.
        requireAll(type, port, log);

        AbstractCardReaderFactory factory = HardwareLookup.lookupCrd(type);

        // A null result from the lookup becomes a CreatingException that names the type.
        if (factory == null) {
            throw new CreatingException("Type '" + type + "' is not found");
        }

        // AbstractCardReaderFactory returns null here, so a factory that does not override
        // getSerialFactory is rejected below.
        SerialCardReaderFactory crdfactory = factory.getSerialFactory();

        if (crdfactory == null) {
            throw new CreatingException("Factory does not support serial devices");
        }

        return crdfactory.create(port, log);
    }

    /**
     * Only type and logger are checked. vendorId and productId are autoboxed to Integer to match
     * the constructor signature, and serialNo and options are passed on as given.
     */
    public static CardReaderProvider createByIds(String type, int vendorId, int productId, String serialNo, CardReaderOptions2 options, Logger log)
            throws CreatingException {
        requireType(type);
        requireLogger(log);

        // The driver class is found by name: type "Abc" loads
        // ru.torteza.hardware.crd.abc.driver.Driver, which needs a public (Integer, Integer,
        // String, CardReaderOptions2, Logger) constructor.
        String fqcn = "ru.torteza.hardware.crd." + type.toLowerCase() + ".driver.Driver";
        try {
            Class<?> cl = Class.forName(fqcn);
            Constructor<?> cons = cl.getConstructor(Integer.class, Integer.class, String.class, CardReaderOptions2.class, Logger.class);
            // Any reflective failure, such as a missing constructor, an exception thrown inside
            // the driver constructor, or a class that is not a CardReaderProvider, is wrapped into
            // CreatingException below.
            return (CardReaderProvider) cons.newInstance(vendorId, productId, serialNo, options, log);
        } catch (ClassNotFoundException ce) {
            throw new CreatingException(ce);
        } catch (Exception ex) {
            throw new CreatingException(ex);
        }

    }


    /**
     * Uses the same reflective scheme with one fixed class name and a (String, CardReaderOptions2,
     * Logger) constructor; no argument is checked before loading.
     */
    public static CardReaderProvider createXfs(String logicalName, CardReaderOptions2 options, Logger log)
            throws CreatingException {
        String fqcn = "ru.torteza.hardware.crd.xfs.driver.Driver";
        try {
            Class<?> cl = Class.forName(fqcn);
            Constructor<?> cons = cl.getConstructor(String.class, CardReaderOptions2.class, Logger.class);
            return (CardReaderProvider) cons.newInstance(logicalName, options, log);
        } catch (ClassNotFoundException ce) {
            throw new CreatingException(ce);
        } catch (Exception ex) {
            throw new CreatingException(ex);
        }

    }

    private static Set<String> listTerminals(boolean cardAbsend) {
        TerminalFactory factory = TerminalFactory.getDefault();
        CardTerminals.State state = cardAbsend ? CardTerminals.State.CARD_ABSENT : CardTerminals.State.ALL;
        Set<String> res = new TreeSet<String>();
        try {
            CardTerminals terminals = factory.terminals();
            for (CardTerminal terminal : terminals.list(state)) {
                res.add(terminal.getName());
            }
        } catch (CardException ce) {

        }
        return res;
    }

    private static CardReaderProvider createPcsc(String name, Logger log) {

        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        requireLogger(log);


        TerminalFactory factory = TerminalFactory.getDefault();
        CardTerminal wanted = factory.terminals().getTerminal(name);

        if (wanted != null) {
            return new PcscCardReader(wanted, log);
        } else {
            return new BrokenPcscCardReader(log);
        }

    }

}
