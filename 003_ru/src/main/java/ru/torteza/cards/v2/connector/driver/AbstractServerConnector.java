/*
 * Base for server connectors: it owns the connector's work directory and sequence file, the
 * configuration passed to init, an optional listener for key update requests and a lock-guarded
 * terminal address. Subclasses supply the locale and the error mapping. This class adds message
 * bundle and classpath property lookup keyed by the subclass's package, plus request and response
 * logging that masks card secrets and prints binary fields as hex. The constructor only computes
 * file paths, so init must run before the directory and sequence file are known to exist and be
 * readable and writable.
 */
package ru.torteza.cards.v2.connector.driver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.KeysUpdateRequireListener;
import ru.torteza.cards.v2.connector.ServerConnector;
import ru.torteza.cards.v2.connector.TerminalAddressInfoProvider;
import ru.torteza.cards.v2.connector.conf.ConnectorConfiguration;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.ICCRelatedRequestData;
import ru.torteza.cards.v2.connector.model.ICCRelatedResponseData;
import ru.torteza.cards.v2.connector.model.OperationPurchaseResult;
import ru.torteza.cards.v2.connector.model.ServerConnectorError;
import ru.torteza.cards.v2.connector.model.ServerConnectorOperationResult;
import ru.torteza.cards.v2.connector.model.TerminalAddressInfo;

public abstract class AbstractServerConnector implements ServerConnector, TerminalAddressInfoProvider {

    /**
     * Property key prefixes that readConfig uses to pick production or test values.
     */
    private static final String PREFIX_PRODUCTION = "production.";
    private static final String PREFIX_TEST = "test.";
    protected Logger log;
    protected ConnectorConfiguration params;
    protected File driverDir;
    /**
     * The sequence file lives inside driverDir. Its name comes from the subclass, and init creates
     * it, not the constructor.
     */
    protected File seqFile;
    /**
     * Null until setKeysUpdateRequireListener is called, and that setter can reset it to null.
     */
    protected KeysUpdateRequireListener keyUpdateListener;

    /**
     * Only resolves paths and logs the concrete class. Nothing touches the file system here, so a
     * missing or unwritable directory only shows up in init.
     */
    public AbstractServerConnector(File driverDir, String seqFilename) {
        if (driverDir == null) {
            throw new NullPointerException("Driver dir");
        }
        this.driverDir = driverDir;
        this.seqFile = new File(driverDir, seqFilename);
        this.log = Logger.getLogger("server");
        this.log.info("Connector class: " + this.getClass().getName());
        keyUpdateListener = null;
    }

    public abstract Locale getConnectorLocale();

    public ResourceBundle getConnectorBundle(Locale locale) {
        return getConnectorBundle("messages", locale);
    }

    /**
     * The bundle base name is the concrete subclass's package plus the bundle name; for example,
     * package a.b with "messages" looks up a.b.messages. A null locale falls back to the JVM
     * default locale, and a missing bundle throws MissingResourceException.
     */
    public ResourceBundle getConnectorBundle(String bundle, Locale locale) {
        if (locale != null) {
            return ResourceBundle.getBundle(this.getClass().getPackage().getName() + "." + bundle, locale);
        } else {
            return ResourceBundle.getBundle(this.getClass().getPackage().getName() + "." + bundle);
        }
    }

    protected abstract ServerConnectorError getServerConnectorError(Object o);

    /**
     * Reads config.properties from the concrete subclass's package on the classpath and keeps only
     * keys under the active prefix, with the prefix removed. The prefix is "production." normally,
     * or "test." when the connector-testing system property is set to any value. For example,
     * production.url=x becomes url=x, and test.url is then ignored. A missing resource or an
     * IOException is logged as a warning and leaves the map empty.
     */
    protected Map<String, String> readConfig() {
        Map<String, String> config = new HashMap<String, String>();
        Properties hardcoded = new Properties();
        InputStream is = null;

        // Builds an absolute resource path; for example, package a.b gives /a/b/config.properties.
        String path = "/" + this.getClass().getPackage().getName().replace(".", "/") + "/config.properties";
        try {
            is = this.getClass().getResourceAsStream(path);
            if (is != null) {
                String prefix;
                prefix = PREFIX_PRODUCTION;
                if (System.getProperty("connector-testing") != null) {
                    prefix = PREFIX_TEST;
                }
                hardcoded.load(is);
                for (String key : hardcoded.stringPropertyNames()) {
                    if (key.startsWith(prefix)) {
                        log.debug(key + "=" + hardcoded.getProperty(key));
                        config.put(key.replace(prefix, ""), hardcoded.getProperty(key));
                    }
                }
            } else {
                log.warn("config '" + path + "' not found");
            }
        } catch (IOException ex) {
            log.warn("config read error:" + ex.getMessage());
        } finally {
            if (is != null) {
                // Failures on close are ignored, since the map is already complete at that point.
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return config;
    }

    /**
     * Инициализация коннектора.
     *
     * @param params параметры драйвера
     * @throws InitException если при инициализации произошла ошибка
     */
    @Override
    public void init(ConnectorConfiguration params) throws InitException {
        if (params == null) {
            throw new InitException("Params is not specify");
        }
        // Params is stored before any file checks, so it stays set even if init then fails.
        this.params = params;

        // Creates the whole directory chain if it is absent, and rejects an existing path that is
        // not a directory.
        if (!driverDir.exists()) {
            if (!driverDir.mkdirs()) {
                throw new InitException("Can't create work dir: " + driverDir.getAbsolutePath());
            }
        } else if (!driverDir.isDirectory()) {
            throw new InitException("Not directory: " + driverDir.getAbsolutePath());
        }

        // An empty sequence file is created on the first run, and an existing one is kept as is.
        // Either way it must end up readable and writable, or init fails.
        if (!seqFile.exists()) {
            try {
                if (!seqFile.createNewFile()) {
                    throw new InitException("Can't create seq file: " + seqFile.getAbsolutePath());
                }
            } catch (IOException ex) {
                throw new InitException(ex);
            }
        }
        if (!seqFile.canRead()) {
            throw new InitException("Can't read seq file " + seqFile.getAbsolutePath());
        }
        if (!seqFile.canWrite()) {
            throw new InitException("Can't write seq file " + seqFile.getAbsolutePath());
        }
    }

    @Override
    public void setKeysUpdateRequireListener(KeysUpdateRequireListener listener) {
        this.keyUpdateListener = listener;
    }

    /**
     * res and its ICC response data must be non-null. Each script template list may be null, and
     * is then shown as a dash. Byte fields are logged as hex through toString.
     */
    protected final void logResponse(ServerConnectorOperationResult<OperationPurchaseResult> res, Logger log) {
        log.info("Responce details");
        ICCRelatedResponseData icc = res.getIccRelatedResponseData();
        log.info("    ICC related response data");
        log.info("        ARC: " + toString(icc.getAuthorisationResponseCode()));
        log.info("        IAD: " + toString(icc.getIssuerAuthenticationData()));
        log.info("    Scripts");
        log.info("        Critical:");
        if (icc.getIssuerScriptTemplate1() != null) {
            for (byte[] script : icc.getIssuerScriptTemplate1()) {
                log.info("            " + toString(script));
            }
        } else {
            log.info("            -");
        }
        log.info("        Non-critical:");
        if (icc.getIssuerScriptTemplate2() != null) {
            for (byte[] script : icc.getIssuerScriptTemplate2()) {
                log.info("            " + toString(script));
            }
        } else {
            log.info("            -");
        }
    }

    /**
     * op may be null and is then logged as a dash, but cardData is dereferenced and must be
     * non-null. PAN, PIN block and tracks go through mask, while other card fields, including
     * secure PAN and cardholder, are logged as returned. The ICC block is skipped when there is no
     * ICC data.
     */
    protected final void logRequest(FinanceOperation op, CardData cardData, Logger log) {
        log.info("Operation details");
        if (op != null) {
            log.info("    Vendor: " + op.getVendor());
            log.info("    MCC: " + op.getMcc());
            log.info("    Amount: " + op.getAmount() + " " + op.getCurrency());
            log.info("    Fee: " + op.getFee() + " " + op.getFeeCurrency());
            if (op.getData() != null) {
                log.info("    Data:");
                for (Map.Entry<String, String> entry : op.getData().entrySet()) {
                    log.info("        " + entry.getKey() + ": " + entry.getValue());
                }
            }
        } else {
            log.info("    -");
        }
        log.info("   ");
        log.info("Card detail");
        log.info("    App id: " + cardData.getAppID());
        log.info("    App name: " + cardData.getAppName());
        log.info("    Card holder: " + cardData.getCardHolder());
        log.info("    PAN: " + mask(cardData.getPan()));
        log.info("    Secure PAN: " + cardData.getSecurePan());
        log.info("    Service code: " + cardData.getServiceCode());
        log.info("    Exp date: " + cardData.getExpirationDate());
        log.info("    PIN-block: " + mask(cardData.getPinBlock()));
        log.info("    PIN complete len: " + cardData.getPinCompleteLength());
        log.info("    Track 1/2/3: " + mask(cardData.getTrack1()) + "/" + mask(cardData.getTrack2()) + "/" + mask(cardData.getTrack3()));
        log.info("    Pos enty mode: " + cardData.getPosEntryMode());
        log.info("    Capabilities");
        log.info("        Card capture: " + cardData.getCardCaptureCapability());
        log.info("        Cardholder auth: " + cardData.getCardholderAuthCapability());
        log.info("        Cardholder auth entity: " + cardData.getCardholderAuthEntity());
        log.info("        Cardholder auth method: " + cardData.getCardholderAuthMethod());
        log.info("    ICC data:");
        ICCRelatedRequestData iccData;
        if ((iccData = cardData.getIccData()) != null) {
            log.info("        Application");
            log.info("            AID: " + toString(iccData.getAid()));
            log.info("            AC: " + toString(iccData.getApplicationCryptogram()));
            log.info("            AIP: " + toString(iccData.getApplicationInterchangeProfile()));
            log.info("            ATC: " + toString(iccData.getApplicationTransactionCounter()));
            log.info("            Version: " + toString(iccData.getApplicationVersionNumber()));
            log.info("        Terminal:");
            log.info("            Version: " + toString(iccData.getTerminalAppVersionNumber()));
            log.info("            Capabilites: " + toString(iccData.getTerminalCapabilities()));
            log.info("            Country code: " + toString(iccData.getTerminalCountryCode()));
            log.info("            Type: " + toString(iccData.getTerminalType()));
            log.info("            TVR: " + toString(iccData.getTerminalVerificationResults()));
            log.info("        Transaction:");
            log.info("            Type: " + toString(iccData.getCryptogramTransactionType()));
            log.info("            Currency: " + toString(iccData.getTransactionCurrencyCode()));
            log.info("            Amount: " + toString(iccData.getTransactionAmount()));
            log.info("            Date: " + toString(iccData.getTransactionDate()));
            log.info("        CMV result: " + toString(iccData.getCvmResults()));
            log.info("        ICC DN: " + toString(iccData.getIccDynamicNumber()));
            log.info("        IAD: " + toString(iccData.getIssuerApplicationData()));
            log.info("        DAC: " + toString(iccData.getDataAuthenticationCode()));
            log.info("        Unpredictable number: " + toString(iccData.getUnpredictableNumber()));
        }
        log.info("---");
    }

    // card secrets (PAN, PIN block, tracks) are never written to the log in clear
    private static String mask(Object value) {
        return value == null ? "null" : "***";
    }

    /**
     * Renders each byte as two uppercase hex digits followed by a space, treating the byte as
     * unsigned; for example, {0x0A, -1} gives "0A FF " with a trailing space. Both null and an
     * empty array give an empty string.
     */
    public static String toString(byte[] data) {
        if (data == null) {
            return "";
        }

        String result = "";
        for (byte b : data) {
            result += String.format("%02X ", b);
        }

        return result;
    }

    /**
     * Uses the same format as the array overload. The list must not contain null elements, because
     * each element is unboxed.
     */
    public static String toString(List<Byte> data) {
        if (data == null) {
            return "";
        }

        String result = "";
        for (byte b : data) {
            result += String.format("%02X ", b);
        }

        return result;
    }
    /**
     * Guards only terminalAddressInfo, so that a value set by one thread is seen by getters on
     * other threads.
     */
    private final Object taiLock = new Object();
    /**
     * Null until setTerminalAddressInfo is called.
     */
    private TerminalAddressInfo terminalAddressInfo;

    @Override
    public TerminalAddressInfo getTerminalAddressInfo() {
        synchronized (taiLock) {
            return terminalAddressInfo;
        }
    }

    @Override
    public void setTerminalAddressInfo(TerminalAddressInfo terminalAddressInfo) {
        synchronized (taiLock) {
            this.terminalAddressInfo = terminalAddressInfo;
        }
    }
}
