/*
 * Builds the card subsystem from card-config.xml in the home directory: it loads the config
 * sections, creates the card reader and pin pad drivers, the server connector and the PAN filter,
 * then a CardModuleManager that receives them. Everything happens in the constructor in a fixed
 * order, because later steps read fields that earlier steps set: isCardReaderOnly needs the loaded
 * configs, and the connector needs the pin pad for its key ring. Background threads of the drivers
 * and the manager are gathered into one list for the caller. Creation and init failures are logged
 * and rethrown as a plain Exception wrapping the cause.
 */
package ru.torteza.cards.v2.module;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.cards.v2.connector.ServerConnector;
import ru.torteza.cards.v2.connector.conf.ConnectorConfiguration;
import ru.torteza.cards.v2.connector.conf.ConnectorSection;
import ru.torteza.cards.v2.connector.driver.ConnectorFactory;
import ru.torteza.cards.v2.connector.driver.InitException;
import ru.torteza.cards.v2.model.CardModuleOptions;
import ru.torteza.cards.v2.model.PanFilterOptions;
import ru.torteza.cards.v2.module.conf.CardModuleSection;
import ru.torteza.cards.v2.module.conf.ModuleConfiguration;
import ru.torteza.cards.v2.posterminal.PosTerminalConfiguration;
import ru.torteza.cards.v2.posterminal.PosTerminalSection;
import ru.torteza.cards.v2.processor.PanFilterSimple;
import ru.torteza.config.ConfigurationIO;
import ru.torteza.config.Section;
import ru.torteza.crypto.CryptoProvidersRing;
import ru.torteza.crypto.EppCryptoProvider;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderDriver;
import ru.torteza.hdw.dev.crd.CardReaderFactory;
import ru.torteza.hdw.dev.crd.CrdConfiguration;
import ru.torteza.hdw.dev.crd.CrdSection;
import ru.torteza.hdw.dev.epp.EncryptedPinPad;
import ru.torteza.hdw.dev.epp.EppConfiguration;
import ru.torteza.hdw.dev.epp.EppDriver;
import ru.torteza.hdw.dev.epp.EppFactory;
import ru.torteza.hdw.dev.epp.EppOptions;
import ru.torteza.hdw.dev.epp.EppSection;
import ru.torteza.hdw.dev.epp.KeyTag;
import ru.torteza.hdw.dev.epp.TextUIDStore;

public class CardApplication {
    private Logger log = Logger.getLogger("cardmodule");
    private String homePath;
    private EmergencyEventListener emergencyEventListener;

    /**
     * Filled in the order card reader, pin pad, manager; getThreads hands out this same list.
     */
    private List<Thread> threads;

    private ConnectorConfiguration connConf;
    private EppConfiguration eppConf;
    private CrdConfiguration crdConf;
    private PosTerminalConfiguration posConf;
    private ModuleConfiguration moduleConf;
    private CardReaderDriver crdDriver;
    private EppDriver eppDriver;
    private ServerConnector connector;
    private PanFilterSimple panFilter;
    private CardModuleManager manager;

    /**
     * Same as the three-argument form with no module options, so the PAN filter comes only from
     * the config file.
     */
    public CardApplication(String homePath,
                           EmergencyEventListener emergencyEventListener)
            throws Exception {
        this(homePath, emergencyEventListener, null);
    }

    public CardApplication(String homePath,
                           EmergencyEventListener emergencyEventListener,
                           CardModuleOptions moduleOptions)
            throws Exception {
        threads = new LinkedList<>();

        // Both checks run before loadConfig, so a null argument never touches the file system.
        if (homePath == null) {
            throw new NullPointerException("Home path is null");
        }
        if (emergencyEventListener == null) {
            throw new NullPointerException("EmergencyEventListener is null");
        }

        this.homePath = homePath;
        this.emergencyEventListener = emergencyEventListener;

        connector = null;

        eppDriver = null;
        crdDriver = null;
        // Must run first, because every later step branches on the configuration fields it sets.
        loadConfig();

        if (crdConf != null) {

            try {
                log.info("Cardreader type: " + crdConf.getType());
                // An "xfs" reader is built from the reader options; any other type is built from a
                // port.
                if ("xfs".equals(crdConf.getType())) {
                    crdDriver = CardReaderFactory.createXfsDriver(
                            crdConf.getType(),
                            crdConf.getCardReaderOptions(),
                            LoggerFactory.getLogger("cardreader"));
                } else {
                    crdDriver = CardReaderFactory.createDriver(
                            crdConf.getType(),
                            crdConf.getPort(),
                            LoggerFactory.getLogger("cardreader"));
                }
                log.info("crdDriver: " + crdDriver);

                // Collected so the caller receives the driver's threads through getThreads.
                threads.addAll(crdDriver.getThreads());

            } catch (CreatingException ex) {
                log.error("Card reader create error:" + ex.getMessage(), ex);
                throw new Exception(ex);
            }
        }

        // Skipped when a card reader is configured but the pin pad, connector or module section is
        // missing; with no card reader section, the pin pad is still built if it is configured.
        if (!isCardReaderOnly() && eppConf != null) {

            try {
                log.info("Epp type: " + eppConf.getType());

                EppOptions epo;
                // A valid pinpad.pincode.length property replaces the configured pin pad options
                // with ones built from that length.
                int len = readPinLen();
                if (len != -1) {
                    epo = new EppOptions(len);
                } else {
                    epo = eppConf.getEppOptions();
                }
                if ("xfs".equals(eppConf.getType())) {
                    eppDriver = EppFactory.createXfsDriver(eppConf.getType(),
                            epo,
                            LoggerFactory.getLogger("epp"));

                } else {
                    TextUIDStore uidStore;
                    // Without a module section, the store falls back to the fixed pair below.
                    if (moduleConf != null) {
                        uidStore = new TextUIDStore(moduleConf.getUid(), moduleConf.getUid24());
                    } else {
                        uidStore = new TextUIDStore("1561830428902120", "156183042890212393600285");
                    }
                    eppDriver = EppFactory.createDriver(eppConf.getType(),
                            eppConf.getPort(), uidStore,
                            epo,
                            LoggerFactory.getLogger("epp"));
                }

                threads.addAll(eppDriver.getThreads());
            } catch (CreatingException ex) {
                log.error("EPP create error:" + ex.getMessage(), ex);
                throw new Exception(ex);
            }

            // The connector needs both the connector and module sections; otherwise connector
            // stays null and later steps skip it.
            if (connConf != null && moduleConf != null) {
                // One provider for each of the PinKey, MacKey and EncryptKey tags, all backed by
                // the same pin pad; the ring is attached to connConf, which connector.init
                // receives at the end of the constructor.
                CryptoProvidersRing ring = new CryptoProvidersRing(
                        new EppCryptoProvider(eppDriver.getEpp(), KeyTag.PinKey, Logger.getLogger("epp")),
                        new EppCryptoProvider(eppDriver.getEpp(), KeyTag.MacKey, Logger.getLogger("epp")),
                        new EppCryptoProvider(eppDriver.getEpp(), KeyTag.EncryptKey, Logger.getLogger("epp")));
                log.info("ring: " + ring);
                connConf.setRing(ring);
                try {
                    // The connector directory from the config is resolved against homePath, e.g.
                    // home "card" with directory "conn" gives "card/conn".
                    File path = new File(this.homePath, connConf.getDirectory("connector"));
                    connector = ConnectorFactory.createConnector(moduleConf.getConnector(), path);
                    log.info("connector: " + connector);
                } catch (Exception ex) {
                    log.error("Connector create error:" + ex.getMessage(), ex);
                    throw new Exception(ex);
                }
            }
        }

        panFilter = null;
        PanFilterOptions panFilterOptions = moduleOptions == null ? null : moduleOptions.getPanFilter();
        // Caller options win only when at least one of the four lists is non-null and the system
        // property cm.external.panfilter is unset. Otherwise the module section's lists are used,
        // and with neither source the filter stays null.
        if (panFilterOptions != null
                && System.getProperty("cm.external.panfilter") == null
                && (panFilterOptions.getValid() != null
                || panFilterOptions.getInvalid() != null
                || panFilterOptions.getCapture() != null
                || panFilterOptions.getIin() != null)) {
            log.info("Set PAN-filter: " + panFilterOptions);
            panFilter = new PanFilterSimple(
                    panFilterOptions.getValid(),
                    panFilterOptions.getInvalid(),
                    panFilterOptions.getCapture(),
                    panFilterOptions.getIin()
            );
        } else if (moduleConf != null) {
            panFilter = new PanFilterSimple(
                    moduleConf.getPanValid(),
                    moduleConf.getPanInvalid(),
                    moduleConf.getPanCapture(),
                    moduleConf.getPanIin()
            );
        }

        // The locale comes from the module section and defaults to "ru" when the section or its
        // locale is absent.
        Locale locale = null;
        if (moduleConf != null && moduleConf.getLocale() != null) {
            locale = new Locale(moduleConf.getLocale());
        }
        if (locale == null) {
            locale = new Locale("ru");
        }

        // The "serialpos" type builds the manager from the POS terminal section instead of the
        // card reader, pin pad and connector; in both branches an absent or empty module name
        // becomes "impl".
        if (moduleConf != null && "serialpos".equals(moduleConf.getType())) {
            manager = CardModuleManagerFactory.createCardModuleManager(
                    (
                            moduleConf != null
                                    &&
                                    moduleConf.getName() != null
                                    &&
                                    moduleConf.getName().isEmpty() == false
                    )
                            ? moduleConf.getName()
                            : "impl",
                    posConf,
                    emergencyEventListener,
                    log,
                    moduleConf.getCloseDaySchedule());
        } else {
            // Devices and the connector may be null here; for example, in card-reader-only mode
            // the pin pad and the connector are both null.
            manager = CardModuleManagerFactory.createCardModuleManager(
                    (
                            moduleConf != null
                                    &&
                                    moduleConf.getName() != null
                                    &&
                                    moduleConf.getName().isEmpty() == false
                    )
                            ? moduleConf.getName()
                            : "impl",
                    crdDriver != null ? crdDriver.getCardReader() : null,
                    eppDriver != null ? eppDriver.getEpp() : null,
                    connector,
                    panFilter,
                    moduleConf != null ? moduleConf.getProcessor() : null,
                    emergencyEventListener,
                    log,
                    locale,
                    moduleConf != null ? moduleConf.getCloseDaySchedule() : null);
        }

        log.info("manager: " + manager);

        threads.addAll(manager.getThreads());

        // The manager is set as the keys-update listener before init runs; the connector exists
        // only when the pin pad branch created it.
        if (connector != null) {
            connector.setKeysUpdateRequireListener(manager);

            try {
                connector.init(connConf);
            } catch (InitException ex) {
                log.error("Connector init error:" + ex.getMessage(), ex);
                throw new Exception(ex);
            }
        }
    }

    /**
     * True only with a card reader section and at least one of the pin pad, connector or module
     * sections missing, e.g. a reader and a pin pad but no connector section gives true; with no
     * reader section it gives false whatever else is set.
     */
    public final boolean isCardReaderOnly() {
        return crdConf != null
                && (eppConf == null || connConf == null || moduleConf == null);
    }

    public EncryptedPinPad getEpp() {
        return eppDriver != null ? eppDriver.getEpp() : null;
    }

    public CardReader getCardReader() {
        return crdDriver != null ? crdDriver.getCardReader() : null;
    }

    public CardModuleManager getManager() {
        return manager;
    }

    public ServerConnector getConnector() {
        return connector;
    }

    /**
     * Returns the field itself rather than a copy.
     */
    public List<Thread> getThreads() {
        return threads;
    }

    /**
     * Loads five sections in one pass and copies each section's configuration into its field; an
     * unreadable file throws "Config not exist", and a load error is logged and rethrown
     * unchanged.
     */
    private void loadConfig() throws Exception {
        log.info("---- Load config");
        File file = new File(homePath, "card-config.xml");
        log.info(file.getAbsoluteFile());
        // Logs the working directory, which can differ from homePath.
        log.info("Home path: " + new File(".").getAbsolutePath());
        if (file.canRead()) {

            EppSection epps = new EppSection();
            CrdSection crds = new CrdSection();
            ConnectorSection cons = new ConnectorSection();
            CardModuleSection mods = new CardModuleSection();
            PosTerminalSection posSect = new PosTerminalSection();
            List<Section> secs = new LinkedList<Section>();
            secs.add(epps);
            secs.add(crds);
            secs.add(cons);
            secs.add(mods);
            secs.add(posSect);

            try {
                ConfigurationIO cio = new ConfigurationIO(
                        file, LoggerFactory.getLogger("cardmodule"));
                cio.load(secs);
                eppConf = epps.getConfiguration();
                crdConf = crds.getConfiguration();
                connConf = cons.getConfiguration();
                moduleConf = mods.getConfiguration();
                posConf = posSect.getConfiguration();

            } catch (Exception ex) {
                log.error("Error on load conf.xml", ex);
                throw ex;
            }
        } else {
            throw new Exception("Config not exist");
        }
    }

    /**
     * Returns -1 when the property is absent or not an integer, e.g. "4" gives 4 and "four" gives
     * -1; an explicit "-1" also makes the caller use the configured options.
     */
    private int readPinLen() {
        int res = -1;

        String resString;
        if ((resString = System.getProperty("pinpad.pincode.length")) != null) {
            try {
                res = Integer.parseInt(resString);
            } catch (Exception ex) {
                res = -1;
            }
        }
        return res;
    }
}
