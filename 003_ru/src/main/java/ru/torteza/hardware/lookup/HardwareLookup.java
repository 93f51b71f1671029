/*
 * Builds a registry of the available device factories once, when the class loads, and answers
 * lookups against it. The static block discovers eight kinds of factory through ServiceLoader and
 * takes three further lists from registries. Every factory lands in a sorted set of descriptions
 * and in a map from description to factory. The ServiceLoader kinds are also kept in per-kind
 * lists. The public methods only read these collections: lookup lists descriptions, the typed
 * lookups scan one list for the first match, and createSearchable goes through the map.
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
import ru.torteza.hdw.dev.cvd.CardDispenserRegistry;
import ru.torteza.hdw.dev.modem.ModemDevices;
import ru.torteza.hdw.dev.epp.EppDeviceRegistry;
import ru.torteza.hdw.dev.printer.kkm.KkmFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrinterFactory;
import ru.torteza.hdw.dev.watchdog.AbstractDeviceFactory;
import ru.torteza.hdw.dev.webcam.AbstractWebcamFactory;

public final class HardwareLookup {

    /**
     * The per-kind lists keep ServiceLoader discovery order, which decides which factory wins when
     * several share a type.
     */
    private static final List<CashDispenserDeviceFactory> BDM_FACTORIES = new LinkedList<CashDispenserDeviceFactory>();
    private static final List<CashProcessingDeviceFactory> CPD_FACTORIES = new LinkedList<CashProcessingDeviceFactory>();
    private static final List<PosPrinterFactory> POS_FACTORIES = new LinkedList<PosPrinterFactory>();
    private static final List<KkmFactory> KKM_FACTORIES = new LinkedList<KkmFactory>();
    private static final List<AbstractDeviceFactory> WDT_FACTORIES = new LinkedList<AbstractDeviceFactory>();
    private static final List<AbstractCardReaderFactory> CRD_FACTORIES = new LinkedList<AbstractCardReaderFactory>();
    private static final List<AbstractWebcamFactory> WCM_FACTORIES = new LinkedList<AbstractWebcamFactory>();
    private static final List<BarcodeDeviceFactory> BAR_FACTORIES = new LinkedList<BarcodeDeviceFactory>();
    /**
     * Because the map is keyed by description, a factory is found by category and type alone.
     */
    private static final Map<DeviceDescription, DeviceFactory> DEVICE_FACTORIES = new HashMap<DeviceDescription, DeviceFactory>();
    /**
     * The TreeSet orders descriptions by category, then type, and refuses a second entry with the
     * same pair.
     */
    private static final Set<DeviceDescription> DEVICE_DESCRIPTIONS = new TreeSet<DeviceDescription>();

    static {
        // A duplicate among the ServiceLoader kinds throws inside the static initializer, which
        // surfaces as ExceptionInInitializerError.
        process(CashDispenserDeviceFactory.class, BDM_FACTORIES);
        process(CashProcessingDeviceFactory.class, CPD_FACTORIES);
        process(PosPrinterFactory.class, POS_FACTORIES);
        process(KkmFactory.class, KKM_FACTORIES);
        process(AbstractDeviceFactory.class, WDT_FACTORIES);
        process(AbstractCardReaderFactory.class, CRD_FACTORIES);
        process(AbstractWebcamFactory.class, WCM_FACTORIES);
        process(BarcodeDeviceFactory.class, BAR_FACTORIES);
        // The registry lists go through the lenient overload below, which accepts pairs that are
        // already present.
        process(ModemDevices.getFactories());
        process(CardDispenserRegistry.getFactories());
        process(EppDeviceRegistry.getFactories());
    }

    private static void process(List<? extends DeviceFactory> list) {
        // Unlike add, a repeated category and type is not an error here: the set keeps the first
        // description, while the map entry is replaced by the later factory.
        for (DeviceFactory df : list) {
            DEVICE_DESCRIPTIONS.add(df.getDeviceDescription());
            DEVICE_FACTORIES.put(df.getDeviceDescription(), df);
        }
    }

    private HardwareLookup() {
    }

    public static Set<DeviceDescription> lookup() {
        // This returns a read-only view of the live set, not a copy.
        return Collections.unmodifiableSet(DEVICE_DESCRIPTIONS);
    }

    public static Set<DeviceDescription> lookup(String deviceClass) {
        // A null or empty class yields a new empty set rather than an error.
        if (deviceClass == null || deviceClass.isEmpty()) return new HashSet<DeviceDescription>();
        final Set<DeviceDescription> res = new TreeSet<DeviceDescription>();
        // The filter matches the category exactly, and the result keeps the set's
        // category-then-type order.
        for (final DeviceDescription dd : DEVICE_DESCRIPTIONS)
            if (dd.getCategory().equals(deviceClass))
                res.add(dd);
        return Collections.unmodifiableSet(res);
    }

    public static CashProcessingDeviceFactory lookupCpd(String deviceClass, String deviceType) {
        // The cash processing and dispenser lookups match both category and type. The others match
        // type only. Each returns the first factory in list order, or null.
        for (final CashProcessingDeviceFactory df : CPD_FACTORIES) {
            if (df.getDeviceDescription().isMatch(deviceClass, deviceType)) return df;
        }
        return null;
    }

    public static CashDispenserDeviceFactory lookupCdd(String deviceClass, String deviceType) {
        for (final CashDispenserDeviceFactory df : BDM_FACTORIES) {
            if (df.getDeviceDescription().isMatch(deviceClass, deviceType)) return df;
        }
        return null;
    }

    public static AbstractDeviceFactory lookupWdt(String deviceType) {
        for (final AbstractDeviceFactory df : WDT_FACTORIES) {
            if (df.getDeviceDescription().isTypeMatch(deviceType)) return df;
        }
        return null;
    }

    public static AbstractCardReaderFactory lookupCrd(String deviceType) {
        for (final AbstractCardReaderFactory df : CRD_FACTORIES) {
            if (df.getDeviceDescription().isTypeMatch(deviceType)) return df;
        }
        return null;
    }

    public static AbstractWebcamFactory lookupWcm(String deviceType) {
        for (final AbstractWebcamFactory df : WCM_FACTORIES) {
            if (df.getDeviceDescription().isTypeMatch(deviceType)) return df;
        }
        return null;
    }

    public static PosPrinterFactory lookupPos(String deviceType) {
        for (final PosPrinterFactory df : POS_FACTORIES) {
            if (df.getDeviceDescription().isTypeMatch(deviceType)) return df;
        }
        return null;
    }

    public static KkmFactory lookupKkm(String deviceType) {
        for (final KkmFactory df : KKM_FACTORIES) {
            if (df.getDeviceDescription().isTypeMatch(deviceType)) return df;
        }
        return null;
    }

    public static BarcodeDeviceFactory lookupBar(String deviceType) {
        for (final BarcodeDeviceFactory df : BAR_FACTORIES) {
            if (df.getDeviceDescription().isTypeMatch(deviceType)) return df;
        }
        return null;
    }

    public static Searchable createSearchable(DeviceDescription description) {
        if (description == null) return null;
        // The map lookup finds the factory for any description with the same category and type.
        return DEVICE_FACTORIES.get(description).createSearchable();
    }

    private static void add(DeviceFactory factory) {
        DeviceDescription dd = factory.getDeviceDescription();
        // If Set.add returns false, the pair is already registered, and the factory is refused
        // before the map changes.
        if (!DEVICE_DESCRIPTIONS.add(dd))
            throw new IllegalArgumentException(dd + ", already added");
        DEVICE_FACTORIES.put(factory.getDeviceDescription(), factory);
    }

    private static <T extends DeviceFactory> void process(Class<T> clazz, List<T> list) {
        // ServiceLoader creates each provider lazily as the iteration advances.
        for (DeviceFactory factory : ServiceLoader.load(clazz)) {
            @SuppressWarnings("unchecked")
            T typedFactory = (T) factory;
            // Registering in the shared indexes first means a duplicate throws before it reaches
            // the per-kind list.
            add(typedFactory);
            list.add(typedFactory);
        }
    }
}
