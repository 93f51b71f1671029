/*
 * Builds the card subsystem from card-config.xml in the home directory. It loads five config
 * sections, then creates the card reader driver, the EPP driver, the server connector, a PAN
 * filter and a CardModuleManager, in that order. Later steps depend on earlier ones: the EPP
 * device supplies the crypto ring stored in the connector configuration, and the manager receives
 * the reader, EPP, connector and filter. Threads from the drivers and the manager are gathered in
 * one list. The connector is initialised last, after the manager is registered as its key-update
 * listener.
 */
package ru.torteza.cards.v2.module;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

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
import ru.torteza.config.ConfigFile;
import ru.torteza.config.ConfigSection;
import ru.torteza.crypto.CryptoProvidersRing;
import ru.torteza.crypto.EppCryptoProvider;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderConfigurator;
import ru.torteza.hdw.dev.crd.CardReaderProvider;
import ru.torteza.hdw.dev.crd.CardReaders;
import ru.torteza.hdw.dev.crd.CrdConfiguration;
import ru.torteza.hdw.dev.epp.EppConfigSection;
import ru.torteza.hdw.dev.epp.EppConfiguration;
import ru.torteza.hdw.dev.epp.EppDevice;
import ru.torteza.hdw.dev.epp.EppDeviceRegistry;
import ru.torteza.hdw.dev.epp.EppDriver;
import ru.torteza.hdw.dev.epp.EppOptions2;
import ru.torteza.hdw.dev.epp.KeyTag;
import ru.torteza.hdw.dev.epp.StaticUidStore;
import ru.torteza.hdw.dev.epp.UidStore;

public class CardApplication {
    private Logger log = Logger.getLogger("cardmodule");

    private String homePath;

    private EmergencyEventListener emergencyEventListener;

    /**
     * Collects the threads reported by the reader driver, the EPP driver and the manager;
     * getThreads hands out this same list.
     */
    private List<Thread> threads = new LinkedList<Thread>();

    private ConnectorConfiguration connConf;
    private EppConfiguration eppConf;
    private CrdConfiguration crdConf;
    private PosTerminalConfiguration posConf;
    private ModuleConfiguration moduleConf;

    private CardReaderProvider crdDriver;
    private EppDriver eppDriver;
    private ServerConnector connector;
    private PanFilterSimple panFilter;
    private CardModuleManager manager;

    /**
     * Same as the three-argument form with no options, so the PAN filter comes from the module
     * configuration.
     */
    public CardApplication(String homePath, EmergencyEventListener emergencyEventListener) throws Exception {
        this(homePath, emergencyEventListener, null);
    }

    /**
     * Throws on a null homePath or listener before any config is read. Any driver, connector or
     * init failure is logged and rethrown wrapped in a plain Exception, and the later steps are
     * not done.
     */
    public CardApplication(String homePath, EmergencyEventListener emergencyEventListener, CardModuleOptions options) throws Exception {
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

        // Must run first, because every step below reads the configuration fields it fills.
        loadConfig();

        if (crdConf != null) {
            try {
                log.info("Cardreader type: " + crdConf.getType());
                // xfs devices are addressed by logical name, others by type and port.
                if ("xfs".equals(crdConf.getType())) {
                    crdDriver = CardReaders.createXfs(crdConf.getLogicalName(), crdConf.getOptions(), org.slf4j.LoggerFactory.getLogger("cardreader"));
                } else {
                    crdDriver = CardReaders.createSerial(crdConf.getType(), crdConf.getPort(), org.slf4j.LoggerFactory.getLogger("cardreader"));
                }
                log.info("crdDriver: " + crdDriver);
                threads.addAll(crdDriver.getThreads());
            } catch (CreatingException ex) {
                log.error("Card reader create error:" + ex.getMessage(), ex);
                throw new Exception(ex);
            }
        }
        // Skipped when only a card reader is configured. For example, with a reader section but no
        // connector section, eppDriver and connector stay null and the manager gets nulls for
        // them.
        if (!isCardReaderOnly() && eppConf != null) {

            try {
                log.info("Epp type: " + eppConf.getType());
                EppOptions2 eppOptions;
                // A parsable pinpad.pincode.length property overrides the configured EPP options;
                // for example, 4 builds EppOptions2(4). An absent or unparsable value reads as -1,
                // and the config options are used.
                int pinLen = readPinLen();
                if(pinLen != -1)
                    eppOptions = new EppOptions2(pinLen);
                else
                    eppOptions = eppConf.getEppOptions();
                if ("xfs".equals(eppConf.getType())) {
                    eppDriver = EppDeviceRegistry.createXfsDriver(eppConf.getLogicalName(), eppOptions, org.slf4j.LoggerFactory.getLogger("epp"));
                } else {
                    // Non-xfs EPPs need a uid store. It is taken from the module configuration
                    // when present, otherwise from the fixed values below.
                    UidStore uidStore;
                    if (moduleConf != null) {
                        uidStore = new StaticUidStore(moduleConf.getUid(), moduleConf.getUid24());
                    } else {
                        uidStore = new StaticUidStore("1561830428902120", "156183042890212393600285");
                    }
                    eppDriver = EppDeviceRegistry.createDriver(eppConf.getType(), eppConf.getPort(), uidStore, eppOptions, org.slf4j.LoggerFactory.getLogger("epp"));
                }
                threads.addAll(eppDriver.getThreads());
            } catch (CreatingException ex) {
                log.error("EPP create error:" + ex.getMessage(), ex);
                throw new Exception(ex);
            }

            // The connector is created only when both the connector and module configurations
            // exist. Otherwise it stays null and the init block at the end is skipped.
            if (connConf != null && moduleConf != null) {
                // The three providers wrap the same EPP device with the PIN, MAC and encryption
                // key tags. The ring is stored in connConf, which is later passed to
                // connector.init.
                CryptoProvidersRing ring = new CryptoProvidersRing(
                        new EppCryptoProvider(eppDriver.getDevice(), KeyTag.PinKey, Logger.getLogger("epp")),
                        new EppCryptoProvider(eppDriver.getDevice(), KeyTag.MacKey, Logger.getLogger("epp")),
                        new EppCryptoProvider(eppDriver.getDevice(), KeyTag.EncryptKey, Logger.getLogger("epp"))
                );
                log.info("ring: " + ring);
                connConf.setRing(ring);
                try {
                    // The connector directory named in the config is resolved against homePath,
                    // not the working directory.
                    final File path = new File(this.homePath, connConf.getDirectory("connector"));

                    connector = ConnectorFactory.createConnector(moduleConf.getConnector(), path);
                    log.info("connector: " + connector);
                } catch (Exception ex) {
                    log.error("Connector create error:" + ex.getMessage(), ex);
                    throw new Exception(ex);
                }
            }
        }

        panFilter = null;
        // Caller options win only when the cm.external.panfilter system property is unset and at
        // least one list is non-null. For example, options with all four lists null fall through
        // to the module configuration. With no module configuration, the filter stays null.
        final PanFilterOptions panFilterOptions = options == null ? null : options.getPanFilter();
        if (panFilterOptions != null && System.getProperty("cm.external.panfilter") == null && (panFilterOptions.getValid() != null || panFilterOptions.getInvalid() != null || panFilterOptions.getCapture() != null || panFilterOptions.getIin() != null)) {
            log.info("Set PAN-filter: " + panFilterOptions);
            panFilter = new PanFilterSimple(panFilterOptions.getValid(), panFilterOptions.getInvalid(),
                    panFilterOptions.getCapture(), panFilterOptions.getIin());
        } else if (moduleConf != null) {
            panFilter = new PanFilterSimple(moduleConf.getPanValid(), moduleConf.getPanInvalid(), moduleConf.getPanCapture(), moduleConf.getPanIin());
        }

        // Uses the module configuration's locale string as given; without one, the locale is "ru".
        Locale locale = null;
        if (moduleConf != null && moduleConf.getLocale() != null) {
            locale = new Locale(moduleConf.getLocale());
        }
        if (locale == null) {
            locale = new Locale("ru");
        }

        // The serialpos type builds the manager from the POS terminal configuration only, without
        // reader, EPP, connector or filter; otherwise the manager gets those devices. Both
        // branches use the configured name, or "impl" when it is null or empty.
        if (moduleConf != null && "serialpos".equals(moduleConf.getType())) {
            manager = CardModuleManagerFactory.createCardModuleManager(
                    moduleConf != null && moduleConf.getName() != null && !moduleConf.getName().isEmpty() ? moduleConf.getName() : "impl",
                    posConf,
                    emergencyEventListener, log, moduleConf.getCloseDaySchedule()
            );
        } else {
            manager = CardModuleManagerFactory.createCardModuleManager(
                    moduleConf != null && moduleConf.getName() != null && !moduleConf.getName().isEmpty() ? moduleConf.getName() : "impl",
                    crdDriver != null ? crdDriver.getCardReader() : null,
                    eppDriver != null ? eppDriver.getDevice() : null,
                    connector,
                    panFilter,
                    moduleConf != null ? moduleConf.getProcessor() : null,
                    emergencyEventListener,
                    log, locale,
                    moduleConf != null ? moduleConf.getCloseDaySchedule() : null
            );
        }
        log.info("manager: " + manager);
        // Manager threads are added to the list after those of the drivers.
        threads.addAll(manager.getThreads());

        // The manager is registered before init, so it is already attached as key-update listener
        // when the connector starts. Without a connector, this step is skipped.
        if(connector != null){
            connector.setKeysUpdateRequireListener(manager);

            try {
                connector.init(connConf);
            } catch (InitException e) {
                log.error("Connector init error:" + e.getMessage(), e);
                throw new Exception(e);
            }
        }
    }

    /**
     * True only when a card reader is configured and at least one of the EPP, connector or module
     * sections is missing. With no reader section, it is false even if the others are absent.
     */
    public final boolean isCardReaderOnly() {
        if (crdConf != null && (eppConf == null || connConf == null || moduleConf == null)) {
            return true;
        }
        return false;
    }

    public EppDevice getEpp() {
        if (eppDriver != null) {
            return eppDriver.getDevice();
        } else {
            return null;
        }
    }

    public CardReader getCardReader() {
        if (crdDriver != null) {
            return crdDriver.getCardReader();
        } else {
            return null;
        }
    }

    public CardModuleManager getManager() {
        return manager;
    }

    public ServerConnector getConnector() {
        return connector;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<Thread> getThreads() {
        return threads;
    }

    /**
     * Reads homePath/card-config.xml and fills the five configuration fields. An unreadable file
     * throws "Config not exist", and a load failure is logged and rethrown unchanged. The
     * constructor treats each field as possibly null.
     */
    private void loadConfig() throws Exception {
        log.info("---- Load config");
        final File file = new File(this.homePath, "card-config.xml");
        log.info(file.getAbsoluteFile());

        log.info("Home path: " + new File(".").getAbsolutePath());

        if (file.canRead()) {
            final EppConfigSection epps = new EppConfigSection();
            final CardReaderConfigurator crds = new CardReaderConfigurator();
            final ConnectorSection cons = new ConnectorSection();
            final CardModuleSection mods = new CardModuleSection();
            final PosTerminalSection posSect = new PosTerminalSection();

            final List<ConfigSection> secs = new LinkedList<ConfigSection>();
            secs.add(epps);
            secs.add(crds);
            secs.add(cons);
            secs.add(mods);
            secs.add(posSect);

            try {
                new ConfigFile(file, org.slf4j.LoggerFactory.getLogger("cardmodule")).load(secs);
                eppConf = epps.getEppConfiguration();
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
     * Returns -1 both when the property is absent and when it does not parse as an int, so "abc"
     * behaves the same as no property.
     */
    private int readPinLen() {
        String pinLen = System.getProperty("pinpad.pincode.length");
        if (pinLen != null) {
            try {
                return Integer.parseInt(pinLen);
            } catch (Exception e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

}
