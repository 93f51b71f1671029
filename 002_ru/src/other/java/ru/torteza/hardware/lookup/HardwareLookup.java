/*
 * Static registry of device factories, filled once when the class initializes. Eight factory kinds
 * are found with ServiceLoader and kept both in a per-kind list and in the shared description set
 * and description-to-factory map. Three more kinds come from their own load() methods and go only
 * into the shared set and map. Typed lookups scan one per-kind list and return the first match in
 * load order, or null. lookup() lists descriptions, and createSearchable goes through the map.
 */
package ru.torteza.hardware.lookup;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;

import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.barcode.BarcodeDeviceFactory;
import ru.torteza.hdw.dev.cashdisp.CashDispenserDeviceFactory;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceFactory;
import ru.torteza.hdw.dev.crd.AbstractCardReaderFactory;
import ru.torteza.hdw.dev.cvd.CardDispenserFactory;
import ru.torteza.hdw.dev.epp.EppFactory;
import ru.torteza.hdw.dev.modem.ModemFactory;
import ru.torteza.hdw.dev.printer.kkm.KkmFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrinterFactory;
import ru.torteza.hdw.dev.watchdog.AbstractDeviceFactory;
import ru.torteza.hdw.dev.webcam.AbstractWebcamFactory;

public final class HardwareLookup {

    private static final List<CashDispenserDeviceFactory> BDM_FACTORIES = new LinkedList<>();
    private static final List<CashProcessingDeviceFactory> CPD_FACTORIES = new LinkedList<>();
    private static final List<PosPrinterFactory> POS_FACTORIES = new LinkedList<>();
    private static final List<KkmFactory> KKM_FACTORIES = new LinkedList<>();
    private static final List<AbstractDeviceFactory> WDT_FACTORIES = new LinkedList<>();
    private static final List<AbstractCardReaderFactory> CRD_FACTORIES = new LinkedList<>();
    private static final List<AbstractWebcamFactory> WCM_FACTORIES = new LinkedList<>();
    private static final List<BarcodeDeviceFactory> BAR_FACTORIES = new LinkedList<>();
    
    private static final Map<DeviceDescription, DeviceFactory> DEVICE_FACTORIES = new HashMap<>();
    
    /**
     * A TreeSet, so iteration is sorted by category then type, and duplicates are decided by
     * compareTo.
     */
    private static final Set<DeviceDescription> DEVICE_DESCRIPTIONS = new TreeSet<>();
    
    static {
        // These kinds go through add, which throws on a repeated category and type; because this
        // runs in the static initializer, such a clash makes class initialization fail.
        process(CashDispenserDeviceFactory.class, BDM_FACTORIES);
        process(CashProcessingDeviceFactory.class, CPD_FACTORIES);
        process(PosPrinterFactory.class, POS_FACTORIES);
        process(KkmFactory.class, KKM_FACTORIES);
        process(AbstractDeviceFactory.class, WDT_FACTORIES);
        process(AbstractCardReaderFactory.class, CRD_FACTORIES);
        process(AbstractWebcamFactory.class, WCM_FACTORIES);
        process(BarcodeDeviceFactory.class, BAR_FACTORIES);

        // Factories from ModemFactory, CardDispenserFactory and EppFactory get no per-kind list,
        // so they are reachable only through lookup() and createSearchable.
        process(ModemFactory.load());
        process(CardDispenserFactory.load());
        process(EppFactory.load());
    }
    
    /**
     * Unlike add, this does not reject repeats: a description already in the set keeps its entry,
     * but the map is overwritten with the later factory.
     */
    private static void process(List<? extends DeviceFactory> list) {
        for (DeviceFactory df : list) {
            DEVICE_DESCRIPTIONS.add(df.getDeviceDescription());
            DEVICE_FACTORIES.put(df.getDeviceDescription(), df);
        }
    }
    
    public static Set<DeviceDescription> lookup() {
        return Collections.unmodifiableSet(DEVICE_DESCRIPTIONS);
    }

    /**
     * A null or empty category yields an empty, modifiable HashSet; otherwise the result is a
     * read-only sorted copy of the descriptions whose category equals the argument exactly.
     */
    public static Set<DeviceDescription> lookup(String deviceClass) {
        if (deviceClass == null || deviceClass.isEmpty())
            return new HashSet<>();
        Set<DeviceDescription> res = new TreeSet<>();
        for (DeviceDescription dd : DEVICE_DESCRIPTIONS) {
            if (dd.getCategory().equals(deviceClass))
                res.add(dd);
        }
        return Collections.unmodifiableSet(res);
    }

    /**
     * Matches both category and type and returns the first hit in ServiceLoader order, or null;
     * null arguments never match.
     */
    public static CashProcessingDeviceFactory lookupCpd(String deviceClass, String deviceType) {
        for (CashProcessingDeviceFactory f : CPD_FACTORIES) {
            if (f.getDeviceDescription().isMatch(deviceClass, deviceType))
                return f;
        }
        return null;
    }

    public static CashDispenserDeviceFactory lookupCdd(String deviceClass, String deviceType) {
        for (CashDispenserDeviceFactory f : BDM_FACTORIES) {
            if (f.getDeviceDescription().isMatch(deviceClass, deviceType))
                return f;
        }
        return null;
    }

    /**
     * Matches on type alone and ignores category, so when two factories in this list share a type,
     * the first one loaded wins; the lookups below follow the same rule.
     */
    public static AbstractDeviceFactory lookupWdt(String deviceType) {
        for (AbstractDeviceFactory f : WDT_FACTORIES) {
            if (f.getDeviceDescription().isTypeMatch(deviceType))
                return f;
        }
        return null;
    }

    public static AbstractCardReaderFactory lookupCrd(String deviceType) {
        for (AbstractCardReaderFactory f : CRD_FACTORIES) {
            if (f.getDeviceDescription().isTypeMatch(deviceType))
                return f;
        }
        return null;
    }

    public static AbstractWebcamFactory lookupWcm(String deviceType) {
        for (AbstractWebcamFactory f : WCM_FACTORIES) {
            if (f.getDeviceDescription().isTypeMatch(deviceType))
                return f;
        }
        return null;
    }
    
    public static PosPrinterFactory lookupPos(String deviceType) {
        for (PosPrinterFactory f : POS_FACTORIES) {
            if (f.getDeviceDescription().isTypeMatch(deviceType))
                return f;
        }
        return null;
    }

    public static KkmFactory lookupKkm(String deviceType) {
        for (KkmFactory f : KKM_FACTORIES) {
            if (f.getDeviceDescription().isTypeMatch(deviceType))
                return f;
        }
        return null;
    }

    public static BarcodeDeviceFactory lookupBar(String deviceType) {
        for (BarcodeDeviceFactory f : BAR_FACTORIES) {
            if (f.getDeviceDescription().isTypeMatch(deviceType))
                return f;
        }
        return null;
    }

    /**
     * The map finds the factory by category and type only, so a description with the same pair but
     * another name still resolves. The pair must be registered: for an unknown pair get returns
     * null and the call throws NullPointerException.
     */
    public static Searchable createSearchable(DeviceDescription description) {
        if (description == null)
            return null;
        return DEVICE_FACTORIES.get(description).createSearchable();
    }

    /**
     * TreeSet.add returning false means the category and type pair is already present, and the
     * exception is thrown before the map is touched.
     */
    private static void add(DeviceFactory factory) {
        DeviceDescription dd = factory.getDeviceDescription();
        if (!DEVICE_DESCRIPTIONS.add(dd))
            throw new IllegalArgumentException(dd + ", already added");
        DEVICE_FACTORIES.put(factory.getDeviceDescription(), factory);
    }

    private static <T extends DeviceFactory> void process(
            Class<T> clazz, List<T> list) {
        // Registers in the shared set and map before the typed list, so a duplicate throws before
        // it reaches the list; the cast holds because ServiceLoader.load(clazz) yields instances
        // of clazz.
        for (DeviceFactory deviceFactory : ServiceLoader.load(clazz)) {
            add(deviceFactory);
            list.add((T) deviceFactory);
        }
    }

}
