/*
 * Holds the application's device, printing, GUI, proxy and server settings in one shared object
 * and moves them between fields and configuration.xml in the application home directory.
 * getInstance creates the object on its first call, and the constructor runs loadConfiguration at
 * once. loadConfiguration parses the file with dom4j and fills each device section in its own try
 * block, so a broken section leaves only its own fields unset. Callers read or change settings
 * through the accessors and then call saveConfiguration, which rebuilds the whole XML document
 * from the current fields and overwrites the file. Serial line parameters are stored once per port
 * name in a shared serial-ports section, and each device section refers to an entry there by port
 * name.
 */
package ru.torteza.app.configuration;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import ru.torteza.gui.GuiOptions;
import ru.torteza.gui.Rendering;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.present.NetworkOptions;
import ru.torteza.hardware.device.present.PresentDispenserOptions;
import ru.torteza.hardware.device.print.ipp.IppPrinterOptions;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.scanner.BarcodeScannerType;
import ru.torteza.hardware.device.watchdog.EventListener;
import ru.torteza.hardware.device.watchdog.SwitchMap;
import ru.torteza.hardware.device.watchdog.WatchDogFactory;
import ru.torteza.hardware.device.watchdog.WatchDogSettings;
import ru.torteza.io.Port;
import ru.torteza.io.PortScanner;
import ru.torteza.io.PortType;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.usb.UsbPort;
import ru.torteza.srv.connector.ConnectorConfiguration2;
import ru.torteza.srv.connector.ConnectorType;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;
import ru.torteza.system.util.PathUtils;

/**
 * Общие настройки приложения
 */
public final class AppConfiguration {

    /**
     * Single shared instance. It is created lazily and only inside the synchronized getInstance,
     * so every caller that goes through that method sees the same object.
     */
    private static AppConfiguration instance;
    /**********************
     *  Служебные поля
     **********************/
    private Logger logger;
    /**
     * Application home directory, resolved first in loadConfiguration. Reading and saving both use
     * configuration.xml directly under it. If resolving it fails, the field stays null:
     * getAppDirPath then throws NullPointerException, and saveConfiguration reports a
     * ConfigurationException.
     */
    private File appDir;

    /**
     * Bill acceptor on a serial port. Saving writes it under cashin-system/cash-acceptor and adds
     * its line parameters to the serial-ports map. isValidatorCashAcceptor checks its device type.
     */
    private DevicePort<SerialPort> cashAcceptor;
    /**
     * Coin acceptor. It is saved next to the bill acceptor inside cashin-system and read back from
     * cashin-system/coin-acceptor.
     */
    private DevicePort<SerialPort> coinAcceptor;
    /**
     * Coin hopper. Saving writes it as a root-level hopper element, and loading looks for //hopper
     * anywhere in the document.
     */
    private DevicePort<SerialPort> coinHopper;

    /**
     * Card reader typed with the general Port, because loading puts it on either a UsbPort or a
     * SerialPort. Vendor, product and serial number live in this config object and are written
     * only when the port type is UsbPort.
     */
    private DevicePortConfig<Port> cardReader;

    /**
     * Pinpad. It is saved as a root-level pinpad element with driver and port.
     */
    private DevicePort<SerialPort> pinpad;
    /**
     * Serial proximity reader. It is used for every proximityType except RosanProximityReader,
     * which is configured through mppkPath instead and has no port.
     */
    private DevicePort<SerialPort> proximityReader;

    /**
     * Device saved as a root-level cvd element with a driver and a serial port, and read back from
     * //cvd.
     */
    private DevicePort<SerialPort> cvd;

    /**
     * POS terminal that also carries the model, contact and contactless values read from
     * pos-module attributes. Its accessors are private, but saveConfiguration writes it and adds
     * its port to serial-ports.
     */
    private ExtendedDevicePort<SerialPort> posModule;

    /**********************
     *    Принтер
     **********************/
    private DeviceClass printerClass;
    /**
     * Optional handler name taken from the pos-printer handler attribute. Loading sets an empty
     * string when the attribute is missing, and saving writes it back whenever it is non-null, so
     * an empty handler attribute survives a load and save cycle.
     */
    private String printHandler;
    /**
     * Saved as use-pne-sensor whenever a printer class is set. Loading changes it only when that
     * attribute is present and non-empty, so it keeps the initial true otherwise.
     */
    private boolean usePaperNearEndSensor = true;

    //POS-принтер
    private DevicePort<Port> posPrinter;

    //Фискальный
    private DevicePort<SerialPort> fiscalPrinter;
    /**
     * Read from the printer-mode attribute of fiscal-printer with Boolean.parseBoolean, so any
     * value other than true (in any letter case), including a missing attribute, gives false.
     */
    private boolean fiscalPrinterMode;

    /**
     * Receipt layout for a POS printer. Loading builds it only when the printer class is
     * PosPrinter and fills each missing or non-numeric parameter from AppDefaults.
     */
    private PrintOptions posPrinterOptions;
    /**
     * Fiscal printer options, built on load only for the FiscalPrinter class. Each value stays
     * null when its param is missing or fails its check, and saving writes only the values that
     * are set.
     */
    private KkmOptions kkmOptions;

    // IPP-Принтер
    private String ippPrinterName;
    /**
     * Built on load only for the IppPrinter class and may stay null. getIppPrinterOptions hides
     * the null from callers by handing out a fresh default object.
     */
    private IppPrinterOptions ippPrinterOptions;

    /**********************
     *  Дополнительная электроника
     **********************/
    private DevicePort<SerialPort> watchDog;

    /**
     * Modem on a serial port. The check-balance and use-software-watchdog settings are saved as
     * children of its element, so they reach the file only while this field is non-null.
     */
    private DevicePort<SerialPort> modem;

    /**
     * Read from the active attribute of modem/check-balance. It is reset to false when reading
     * that element throws.
     */
    private boolean ussdCheck;
    /**
     * Read from the active attribute of modem/use-software-watchdog, and saved there only when a
     * modem is configured.
     */
    private boolean softwareWatchDogUse;
    /**
     * Read from the auto-configure attribute of check-balance with Boolean.parseBoolean.
     */
    private boolean ussdAutoRequest;
    /**
     * Text from the request attribute of check-balance. It is an empty string when the attribute
     * is missing, and null only after the catch branch that follows a reading error.
     */
    private String ussdRequest;
    /**
     * The constructor sets this to true before loading. It stays true when the file or its
     * modem-system section is missing, and saving writes it as ppp-use on every call, even without
     * a modem.
     */
    private boolean pppUse;
    /**
     * Name from the ppp-name attribute of modem-system. It is an empty string after loading a
     * section without that attribute.
     */
    private String pppName;

    /**
     * Decides how barcodeScanner is used. Only the Serial and KeyboardEvent types get a driver and
     * a port, both on load and on save, and the other types keep just the type attribute.
     */
    private BarcodeScannerType barcodeScannerType;
    /**
     * Scanner device. For the KeyboardEvent type it holds a SerialPort that carries only the port
     * name, with no serial-ports parameters applied.
     */
    private DevicePort<SerialPort> barcodeScanner;

    /**********************
     *  Графика
     **********************/
    private Boolean onTop;
    /**
     * As with onTop, null means not configured. Saving then omits show-cursor, and loading sets it
     * only when the attribute is non-empty.
     */
    private Boolean showCursor;
    /**
     * Free text copied as it stands. After loading a gui element without screen-size it holds an
     * empty string rather than null, so the next save writes an empty screen-size attribute.
     */
    private String screenSize;
    /**
     * Saved as Rendering.Quality when null. Loading leaves it null when the attribute is missing
     * or names no Rendering constant.
     */
    private Rendering rendering;

    /**********************
     *  Прокси-сервер
     **********************/
    private boolean useProxy; //Использовать выход через прокси-сервер
    private String proxyHost; //Адрес прокси-сервера
    /**
     * Kept as text and copied to and from the port attribute without any parsing, so a non-numeric
     * value survives a load and save cycle unchanged.
     */
    private String proxyPort; //Порт прокси-сервера
    /**
     * Loaded with Boolean.parseBoolean, and false when the auth attribute is absent. Saving writes
     * it on every call.
     */
    private boolean authProxy; //Использовать авторизацию
    private String proxyUser; //Логин для аутентификации
    private String proxyPassword; //Пароль для аутентификации

    /**********************
     *  Параметры сервера
     **********************/
    private WatchDogSettings watchDogSettings;
    /**
     * Connector whose name is saved as the connector attribute of the server element.
     * setDefaultConnector also puts it into connectorConfigurations in place of a stored entry
     * with the same name.
     */
    private ConnectorConfiguration2 defaultConnector;
    /**
     * All known connectors. It is null until loading finds a server section or setDefaultConnector
     * creates it, and saving writes connector elements only when it is non-null. As a HashSet, its
     * iteration order, and so the order of connectors in the file, depends on the hashing of
     * ConnectorConfiguration2.
     */
    private Set<ConnectorConfiguration2> connectorConfigurations;

    /**********************
     *  Карточный модуль
     **********************/
    private String cardModuleType;

    /**********************
     *  Модуль выдачи подарков
     **********************/
    private DeviceSettings presentConfiguration;

    //Модуль выдачи наличных
    private DeviceBinding cdmConfiguration;

    //модуль считывания бесконтактных карт
    private DeviceType proximityType;
    /**
     * Used only when proximityType is RosanProximityReader, in place of a port. Saving logs an
     * error and omits it when it is null or empty, while loading stores whatever the mppkPath
     * attribute holds, even an empty string.
     */
    private String mppkPath;

    // Настройки фискального контроллера
    private DeviceIdentity fiscalController;

    /**
     * Private, so getInstance is the only way to obtain the object, and the file is read as part
     * of construction.
     */
    private AppConfiguration() {
        // Uses the logger named start. With additivity switched off, log4j sends its events only
        // to appenders attached to that logger and not on to the root logger's appenders.
        logger = Logger.getLogger("start");
        logger.setAdditivity(false);
        // Set before loading so that the modem-system section can override it. If the section is
        // absent, the PPP option stays enabled.
        pppUse = true;
        try {
            // Any Throwable from loading is caught here, including the ConfigurationException for
            // an unusable home directory. Construction therefore completes, and fields that
            // loading did not reach keep their initial values.
            loadConfiguration();
        } catch (Throwable e1) {
        }

    }

    /**
     * Synchronized on the class, so concurrent first calls create and load exactly one instance.
     * Later calls return the same object without reading the file again, so changes to the file
     * after startup are seen only through this object's setters.
     */
    public synchronized static AppConfiguration getInstance() {
        if (instance == null) {
            instance = new AppConfiguration();
        }


        return instance;
    }

    /**
     * Requires appDir, which loadConfiguration sets as its first step. If resolving the home
     * directory failed, this call throws NullPointerException.
     */
    public final String getAppDirPath() {
        return appDir.getAbsolutePath();
    }

    /**
     * Returns the JVM default locale at each call. The configuration file has no say in it.
     */
    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    public final boolean isUsePaperNearEndSensor() {
        return usePaperNearEndSensor;
    }

    public final void setUsePaperNearEndSensor(boolean usePaperNearEndSensor) {
        this.usePaperNearEndSensor = usePaperNearEndSensor;
    }

    public final void setCashAcceptor(DevicePort<SerialPort> cashAcceptorConfiguration) {
        this.cashAcceptor = cashAcceptorConfiguration;
    }

    public final DevicePort<SerialPort> getCashAcceptor() {
        return cashAcceptor;
    }

    public final DevicePortConfig<Port> getCardReader() {
        return cardReader;
    }

    public final void setCardReader(DevicePortConfig<Port> cardReaderConfiguration) {
        this.cardReader = cardReaderConfiguration;
    }

    public final DevicePort<SerialPort> getCoinAcceptor() {
        return coinAcceptor;
    }

    public final DevicePort<SerialPort> getCvd() {
        return cvd;
    }

    public final void setCvd(DevicePort<SerialPort> cvdConfiguration) {
        this.cvd = cvdConfiguration;
    }

    /**
     * Private accessors, so other classes cannot reach the POS terminal settings through this
     * object. Loading stores them through the private setter.
     */
    private ExtendedDevicePort<SerialPort> getPosModule() {
        return posModule;
    }

    private void setPosModule(ExtendedDevicePort<SerialPort> posConfiguration) {
        this.posModule = posConfiguration;
    }

    public final void setCoinAcceptor(DevicePort<SerialPort> coinAcceptorConfiguration) {
        this.coinAcceptor = coinAcceptorConfiguration;
    }

    public final void setPosPrinter(DevicePort<Port> posPrinterConfiguration) {
        this.posPrinter = posPrinterConfiguration;
    }

    public final void setFiscalPrinter(DevicePort<SerialPort> fiscalPrinterConfiguration) {
        this.fiscalPrinter = fiscalPrinterConfiguration;
    }

    public final DevicePort<SerialPort> getFiscalPrinter() {
        return fiscalPrinter;
    }

    public final DevicePort<Port> getPosPrinter() {
        return posPrinter;
    }

    public final void setPosPrinterOptions(PrintOptions posPrinterOptions) {
        this.posPrinterOptions = posPrinterOptions;
    }

    public final PrintOptions getPosPrinterOptions() {
        return posPrinterOptions;
    }

    /**
     * With no IPP options loaded or set, each call returns a new default IppPrinterOptions that is
     * not stored. Changes made to that object are lost unless it is passed to
     * setIppPrinterOptions. saveConfiguration reads the field itself and writes no IPP params in
     * that case.
     */
    public final IppPrinterOptions getIppPrinterOptions() {
        if (ippPrinterOptions == null) {
            return new IppPrinterOptions();
        }
        return ippPrinterOptions;
    }

    public final void setIppPrinterOptions(IppPrinterOptions ippPrinterOptions) {
        this.ippPrinterOptions = ippPrinterOptions;
    }

    public final void setWatchDog(DevicePort<SerialPort> watchDogConfiguration) {
        this.watchDog = watchDogConfiguration;
    }

    public final DevicePort<SerialPort> getWatchDog() {
        return watchDog;
    }

    public final DevicePort<SerialPort> getPinpad() {
        return pinpad;
    }

    public final void setPinpad(DevicePort<SerialPort> pinpadConfiguration) {
        this.pinpad = pinpadConfiguration;
    }

    public final DeviceClass getPrinterClass() {
        return printerClass;
    }

    public final void setPrinterClass(DeviceClass printerClass) {
        this.printerClass = printerClass;
    }

    public final ConnectorConfiguration2 getDefaultConnector() {
        return defaultConnector;
    }

    public final DevicePort<SerialPort> getModem() {
        return modem;
    }

    public final void setModem(DevicePort<SerialPort> modemConfiguration) {
        this.modem = modemConfiguration;
    }

    public final DeviceIdentity getFiscalController() {
        return fiscalController;
    }

    public final void setFiscalController(DeviceIdentity fiscalControllerConfiguration) {
        this.fiscalController = fiscalControllerConfiguration;
    }

    public final boolean isPppUse() {
        return pppUse;
    }

    public final void setPppUse(boolean pppUse) {
        this.pppUse = pppUse;
    }

    public final boolean isUssdCheck() {
        return ussdCheck;
    }

    public final void setUssdCheck(boolean ussdCheck) {
        this.ussdCheck = ussdCheck;
    }

    public final boolean isSoftwareWatchDogUse() {
        return softwareWatchDogUse;
    }

    public final void setSoftwareWatchDogUse(boolean softwareWatchDogUse) {
        this.softwareWatchDogUse = softwareWatchDogUse;
    }

    public final String getUssdRequest() {
        return ussdRequest;
    }

    public final void setUssdRequest(String ussdRequest) {
        this.ussdRequest = ussdRequest;
    }

    public final boolean isUssdAutoRequest() {
        return ussdAutoRequest;
    }

    public final void setUssdAutoRequest(boolean ussdAutoRequest) {
        this.ussdAutoRequest = ussdAutoRequest;
    }

    public final boolean isFiscalPrinterMode() {
        return fiscalPrinterMode;
    }

    public final void setFiscalPrinterMode(boolean fiscalPrinterMode) {
        this.fiscalPrinterMode = fiscalPrinterMode;
    }

    public final String getPppName() {
        return pppName;
    }

    public final void setPppName(String pppName) {
        this.pppName = pppName;
    }

    public final KkmOptions getKkmOptions() {
        return kkmOptions;
    }

    public final void setKkmOptions(KkmOptions kkmOptions) {
        this.kkmOptions = kkmOptions;
    }

    public final Boolean getOnTop() {
        return onTop;
    }

    public final void setOnTop(Boolean onTop) {
        this.onTop = onTop;
    }

    public final Rendering getRendering() {
        return rendering;
    }

    public final void setRendering(Rendering rendering) {
        this.rendering = rendering;
    }

    public final String getScreenSize() {
        return screenSize;
    }

    public final void setScreenSize(String screenSize) {
        this.screenSize = screenSize;
    }

    public final Boolean getShowCursor() {
        return showCursor;
    }

    public final void setShowCursor(Boolean showCursor) {
        this.showCursor = showCursor;
    }

    public final WatchDogSettings getWatchDogSettings() {
        return watchDogSettings;
    }

    public final void setWatchDogSettings(WatchDogSettings watchDogSettings) {
        this.watchDogSettings = watchDogSettings;
    }

    public final DevicePort<SerialPort> getBarcodeScanner() {
        return barcodeScanner;
    }

    public final void setBarcodeScanner(DevicePort<SerialPort> barcodeScannerConfiguration) {
        this.barcodeScanner = barcodeScannerConfiguration;
    }

    public final BarcodeScannerType getBarcodeScannerType() {
        return barcodeScannerType;
    }

    public final void setBarcodeScannerType(BarcodeScannerType barcodeScannerType) {
        this.barcodeScannerType = barcodeScannerType;
    }

    public final DevicePort<SerialPort> getProximityReader() {
        return proximityReader;
    }

    public final void setProximityReader(DevicePort<SerialPort> readerConfiguration) {
        this.proximityReader = readerConfiguration;
    }

    /**
     * Removes the first stored connector whose name equals the argument's name, then adds the
     * argument. For example, with connectors a and b stored, passing a new a leaves b and the new
     * a. The argument must be non-null, because its name is read in the loop and it is added to
     * the set. When the set does not exist yet, it is created holding only this connector.
     */
    public final void setDefaultConnector(ConnectorConfiguration2 defaultConnectorConfiguration) {
        this.defaultConnector = defaultConnectorConfiguration;
        if (connectorConfigurations != null) {
            for (ConnectorConfiguration2 cc : connectorConfigurations) {
                if (cc.getName().equals(defaultConnectorConfiguration.getName())) {
                    // The break right after remove ends the loop before the iterator is used
                    // again, because a HashSet iterator used after its set changes throws
                    // ConcurrentModificationException.
                    connectorConfigurations.remove(cc);
                    break;
                }
            }
        } else {
            // Reached when loading found no server section, or failed within it, before this
            // setter was first called. The new set makes saveConfiguration list this connector.
            connectorConfigurations = new HashSet<>();
        }
        connectorConfigurations.add(defaultConnectorConfiguration);
    }

    public final String getIppPrinterName() {
        return ippPrinterName;
    }

    public final void setIppPrinterName(String ippPrinterName) {
        this.ippPrinterName = ippPrinterName;
    }

    /**
     * Private accessors. Loading replaces the whole set through the setter once every connector
     * has been read.
     */
    private Set<ConnectorConfiguration2> getConnectorConfigurations() {
        return connectorConfigurations;
    }

    private void setConnectorConfigurations(Set<ConnectorConfiguration2> coonnectorConfigurations) {
        this.connectorConfigurations = coonnectorConfigurations;
    }

    public final String getProxyHost() {
        return proxyHost;
    }

    public final void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public final String getProxyPassword() {
        return proxyPassword;
    }

    public final void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public final String getProxyPort() {
        return proxyPort;
    }

    public final void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public final String getProxyUser() {
        return proxyUser;
    }

    public final void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public final boolean isUseProxy() {
        return useProxy;
    }

    public final void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public final boolean isAuthProxy() {
        return authProxy;
    }

    public final void setAuthProxy(boolean authProxy) {
        this.authProxy = authProxy;
    }

    public final String getPrintHandler() {
        return printHandler;
    }

    public final void setPrintHandler(String printHandler) {
        this.printHandler = printHandler;
    }

    public final DevicePort<SerialPort> getCoinHopper() {
        return coinHopper;
    }

    public final void setCoinHopper(DevicePort<SerialPort> coinHopperConfiguration) {
        this.coinHopper = coinHopperConfiguration;
    }

    public final DeviceSettings getPresentConfiguration() {
        return presentConfiguration;
    }

    public final void setPresentConfiguration(DeviceSettings presentConfiguration) {
        this.presentConfiguration = presentConfiguration;
    }

    public final DeviceBinding getCdmConfiguration() {
        return cdmConfiguration;
    }

    public final void setCdmConfiguration(DeviceBinding cdmConfiguration) {
        this.cdmConfiguration = cdmConfiguration;
    }

    public final DeviceType getProximityType() {
        return proximityType;
    }

    public final void setProximityType(DeviceType proximityType) {
        this.proximityType = proximityType;
    }

    public final String getMppkPath() {
        return mppkPath;
    }

    public final void setMppkPath(String mppkPath) {
        this.mppkPath = mppkPath;
    }

    /**
     * Builds a new document from the fields alone, so anything in the old file that this method
     * does not write is lost on save. Sections go under the configuration root in a fixed order,
     * and loading finds most of them by XPath, so the order is not needed for reading. Any
     * exception is logged and rethrown as ConfigurationException. That includes the
     * IllegalArgumentException for an unknown printer class and a NullPointerException from a
     * device whose port is null.
     */
    public final void saveConfiguration() throws ConfigurationException {

        try {
            logger.info("Начинаю обновлять конфигурацию");
            Document document = DocumentHelper.createDocument();
            Element root = document.addElement("configuration");

            //Пишем настройку графики
            logger.info("Записываю настройку графики");
            Element gui = root.addElement("gui");
            // Writes Quality when no rendering is set, so a saved file always names a rendering
            // mode.
            gui.addAttribute("rendering", rendering == null ? Rendering.Quality.toString() : rendering.toString());
            if (onTop != null) {
                gui.addAttribute("on-top", onTop.toString());
            }
            if (showCursor != null) {
                gui.addAttribute("show-cursor", showCursor.toString());
            }
            if (screenSize != null) {
                gui.addAttribute("screen-size", screenSize);
            }

            //Готовим карту всех использованных портов
            logger.info("Собираю информацию о последовательных портах");
            // Collects the line parameters of each configured serial device, keyed by port name.
            // Devices that name the same port share one entry, and the later put wins. For
            // example, if the cash acceptor and the modem both use COM1 with different speeds,
            // only the modem's speed reaches the file, and on the next load both devices get it.
            Map<String, SerialParams> serialParams = new HashMap<>();
            SerialPort cashAcceptorPort;
            // The assignment inside the condition fetches the port once and skips a device whose
            // port is null, so this collecting step tolerates such a device. The device sections
            // later on do not check for it.
            if (cashAcceptor != null && (cashAcceptorPort = cashAcceptor.getPort()) != null) {
                serialParams.put(cashAcceptorPort.getName(), cashAcceptorPort.getParams());
            }
            SerialPort coinAcceptorPort;
            if (coinAcceptor != null && (coinAcceptorPort = coinAcceptor.getPort()) != null) {
                serialParams.put(coinAcceptorPort.getName(), coinAcceptorPort.getParams());
            }
            SerialPort coinHopperPort;
            if (coinHopper != null && (coinHopperPort = coinHopper.getPort()) != null) {
                serialParams.put(coinHopperPort.getName(), coinHopperPort.getParams());
            }
            Port cardReaderPort;
            // The card reader and the POS printer may sit on USB or parallel ports. Only a port
            // whose type is SerialPort is cast and gets an entry here.
            if (cardReader != null && (cardReaderPort = cardReader.getPort()) != null && cardReaderPort.getType() == PortType.SerialPort) {
                serialParams.put(cardReaderPort.getName(), ((SerialPort) cardReaderPort).getParams());
            }
            Port posPrinterPort;
            if (posPrinter != null && (posPrinterPort = posPrinter.getPort()) != null && posPrinterPort.getType() == PortType.SerialPort) {
                serialParams.put(posPrinterPort.getName(), ((SerialPort) posPrinterPort).getParams());
            }
            SerialPort fiscalPrinterPort;
            if (fiscalPrinter != null && (fiscalPrinterPort = fiscalPrinter.getPort()) != null) {
                serialParams.put(fiscalPrinterPort.getName(), fiscalPrinterPort.getParams());
            }
            SerialPort watchDogPort;
            if (watchDog != null && (watchDogPort = watchDog.getPort()) != null) {
                serialParams.put(watchDogPort.getName(), watchDogPort.getParams());
            }
            SerialPort modemPort;
            if (modem != null && (modemPort = modem.getPort()) != null) {
                serialParams.put(modemPort.getName(), modemPort.getParams());
            }
            SerialPort pinpadPort;
            if (pinpad != null && (pinpadPort = pinpad.getPort()) != null) {
                serialParams.put(pinpadPort.getName(), pinpadPort.getParams());
            }
            SerialPort barcodeScannerPort;
            if (barcodeScanner != null && (barcodeScannerPort = barcodeScanner.getPort()) != null) {
                serialParams.put(barcodeScannerPort.getName(), barcodeScannerPort.getParams());
            }
            SerialPort proximityReaderPort;
            if (proximityReader != null && (proximityReaderPort = proximityReader.getPort()) != null) {
                serialParams.put(proximityReaderPort.getName(), proximityReaderPort.getParams());
            }
            SerialPort cvdPort;
            if (cvd != null && (cvdPort = cvd.getPort()) != null) {
                serialParams.put(cvdPort.getName(), cvdPort.getParams());
            }
            // DeviceBinding exposes its port through getSerialPort instead of getPort. The same
            // rule applies: no entry when that port is null.
            if (cdmConfiguration != null && (cdmConfiguration.getSerialPort() != null)) {
                serialParams.put(cdmConfiguration.getSerialPort().getName(), cdmConfiguration.getSerialPort().getParams());
            }

            if (posModule != null && (posModule.getPort() != null)) {
                serialParams.put(posModule.getPort().getName(), posModule.getPort().getParams());
            }
            /******************************************************************
             * Теперь запишем параметры.
             *****************************************************************/
            Element serial = root.addElement("serial-ports");
            logger.info("Добавляю секцию с параметрами последовательных портов");
            // HashMap key order is not specified, so port elements may appear in any order.
            // Loading looks each one up by name, so the order does not matter. Data and stop bits
            // are written with getName and parity with toString, and loading reads them back with
            // DataBits.value, StopBits.value and Parity.valueOf.
            for (String name : serialParams.keySet()) {
                SerialParams params = serialParams.get(name);
                Element node = serial.addElement("port");
                node.addAttribute("name", name);
                // Speed is written as decimal text, for example 9600. Loading passes it to
                // Integer.parseInt, and a failure there drops the whole device that refers to this
                // port.
                node.addAttribute("baud-rate", Integer.toString(params.getSpeed()));
                node.addAttribute("data-bits", params.getDataBits().getName());
                node.addAttribute("stop-bits", params.getStopBits().getName());
                node.addAttribute("parity", params.getParity().toString());
            }
            /******************************************************************
             * Настраиваем устройства приема наличности
             *****************************************************************/
            Element cashin = root.addElement("cashin-system");
            //Купюроприемник
            if (cashAcceptor != null) {
                logger.info("Добавляю приемник купюр");
                Element node = cashin.addElement("cash-acceptor");
                node.addAttribute("driver", cashAcceptor.getDeviceType().toString());
                // From here on, each device section reads getPort().getName() without a null
                // check. A device set with a null port ends the save with a
                // ConfigurationException, and the old file is left as it was.
                node.addAttribute("port", cashAcceptor.getPort().getName());
            }
            //Монетоприемник
            if (coinAcceptor != null) {
                logger.info("Добавляю приемник монет");
                Element node = cashin.addElement("coin-acceptor");
                node.addAttribute("driver", coinAcceptor.getDeviceType().toString());
                node.addAttribute("port", coinAcceptor.getPort().getName());
            }
            /******************************************************************
             * Настраиваем устройство считывания карт
             *****************************************************************/
            if (cardReader != null) {
                logger.info("Добавляю кард-ридер");
                Element node = root.addElement("card-reader");
                // The driver is the config's plain name string, not a DeviceType, and loading
                // keeps it as text in the same way.
                node.addAttribute("driver", cardReader.getName());
                node.addAttribute("port", cardReader.getPort().getName());
                // Vendor, product and serial number are written only for a USB port. Vendor and
                // product are turned into text by concatenation, and loading accepts them back
                // only as 1 to 10 digits.
                if (cardReader.getPort().getType() == PortType.UsbPort) {
                    node.addAttribute("vendor", cardReader.getVendor() + "");
                    node.addAttribute("product", cardReader.getProduct() + "");
                    node.addAttribute("serial-no", cardReader.getSerialNo());
                }
            }
            /******************************************************************
             * Настраиваем фискальный контроллер
             *****************************************************************/
            if (fiscalController != null) {
                logger.info("Добавляю фискальный контроллер");
                // The fiscal controller has no port, so it contributes nothing to serial-ports and
                // is saved with only its driver and serial number.
                Element node = root.addElement("fiscal-controller");
                node.addAttribute("driver", fiscalController.getDeviceType().toString());
                node.addAttribute("serial-no", fiscalController.getSerialNo());
            }
            /******************************************************************
             * Настраиваем устройство печати
             *****************************************************************/
            logger.info("Сохраняю параметры системы печати");
            // Without a printer class, no print-system element is written, so the next load leaves
            // all printer fields unset.
            if (printerClass != null) {
                logger.info("Тип печатающего устойства: " + printerClass);
                Element print = root.addElement("print-system");
                print.addAttribute("type", printerClass.toString());
                print.addAttribute("use-pne-sensor", Boolean.toString(usePaperNearEndSensor));
                // Only the section for the current class is written. Settings held for the other
                // printer classes are not saved and are gone after the next load.
                switch (printerClass) {
                    /******************************************************************
                     * POS-принтер
                     *****************************************************************/
                    case PosPrinter:
                        if (posPrinter != null) {
                            logger.info("Добавляю pos-принтер");
                            Element node = print.addElement("pos-printer");
                            node.addAttribute("driver", posPrinter.getDeviceType().toString());
                            node.addAttribute("port", posPrinter.getPort().getName());
                            // Loading sets printHandler to an empty string when the attribute is
                            // missing, so an empty handler attribute is written after a load and
                            // save cycle.
                            if (printHandler != null) {
                                node.addAttribute("handler", printHandler);
                            }
                            //Для правильного распечатывания чеков надо указать и параметры печати
                            if (posPrinterOptions != null) {
                                logger.info("Добавляю параметры печати");
                                Element opt = node.addElement("param");
                                opt.addAttribute("name", "left-margin");
                                opt.addAttribute("value", Integer.toString(posPrinterOptions.getLeftMargin()));
                                opt = node.addElement("param");
                                opt.addAttribute("name", "width");
                                opt.addAttribute("value", Integer.toString(posPrinterOptions.getWidth()));
                                opt = node.addElement("param");
                                opt.addAttribute("name", "scroll");
                                opt.addAttribute("value", Integer.toString(posPrinterOptions.getScroll()));
                                opt = node.addElement("param");
                                opt.addAttribute("name", "span");
                                opt.addAttribute("value", Integer.toString(posPrinterOptions.getSpan()));
                                opt = node.addElement("param");
                                opt.addAttribute("name", "font-size");
                                opt.addAttribute("value", Integer.toString(posPrinterOptions.getFontSize()));
                                //Необходимо отдельно прописывать кодировку
                                if ((posPrinterOptions.getEncoding() != null) && !posPrinterOptions.getEncoding().isEmpty()) {
                                    opt = node.addElement("param");
                                    opt.addAttribute("name", "encoding");
                                    opt.addAttribute("value", posPrinterOptions.getEncoding());
                                }
                                // Dispense is a nullable Integer. Loading sets it to null for a
                                // missing or non-digit value, so null is simply left out here.
                                if (posPrinterOptions.getDispense() != null) {
                                    opt = node.addElement("param");
                                    opt.addAttribute("name", "dispense");
                                    opt.addAttribute("value", Integer.toString(posPrinterOptions.getDispense()));
                                }
                            }

                        } else {
                            logger.error("Не заданы парамеры pos-принтера");
                        }
                        break;

                    /******************************************************************
                     * IPP-печать
                     *****************************************************************/
                    case IppPrinter:
                        // The node variable declared in this case stays in scope for the rest of
                        // the switch, which is why the FiscalPrinter case assigns it without
                        // declaring it. A null printer name is written as an empty attribute.
                        Element node = print.addElement("ipp-printer");
                        node.addAttribute("name", ippPrinterName == null ? "" : ippPrinterName);
                        if (ippPrinterOptions != null) {
                            logger.info("Добавляю параметры печати");
                            Element opt = node.addElement("param");
                            opt.addAttribute("name", "font-size");
                            opt.addAttribute("value", Integer.toString(ippPrinterOptions.getFontSize()));
                            opt = node.addElement("param");
                            opt.addAttribute("name", "font-family");
                            // A null font family is written as an empty value. Because the param
                            // element then exists, loading reads it back as an empty string rather
                            // than null.
                            opt.addAttribute("value", ippPrinterOptions.getFontFamily() != null
                                    ? ippPrinterOptions.getFontFamily()
                                    : "");
                            opt = node.addElement("param");
                            opt.addAttribute("name", "scroll");
                            opt.addAttribute("value", Integer.toString(ippPrinterOptions.getScroll()));
                        }
                        break;

                    /******************************************************************
                     * Принтер - фискальный регистратор
                     *****************************************************************/
                    case FiscalPrinter:
                        if (fiscalPrinter != null) {
                            logger.info("Добавляю фискальный принтер");
                            // The fiscal printer is always serial on load, and its port entry was
                            // already collected above.
                            node = print.addElement("fiscal-printer");
                            node.addAttribute("driver", fiscalPrinter.getDeviceType().toString());
                            node.addAttribute("port", fiscalPrinter.getPort().getName());
                            // printer-mode is always written for a fiscal printer. Loading parses
                            // it with Boolean.parseBoolean.
                            node.addAttribute("printer-mode", Boolean.toString(fiscalPrinterMode));

                            //Для правильного распечатывания чеков надо указать и параметры печати
                            if (kkmOptions != null) {
                                logger.info("Добавляю параметры печати");
                                // Each numeric option is written only when non-null and each
                                // password only when non-empty. On load, numeric values must be
                                // digits only, so a value such as -1 would not be read back.
                                if (kkmOptions.getPresenterMode() != null) {
                                    Element opt = node.addElement("param");
                                    opt.addAttribute("name", "presenter-mode");
                                    opt.addAttribute("value", Integer.toString(kkmOptions.getPresenterMode()));
                                }
                                if (kkmOptions.getScroll() != null) {
                                    Element opt = node.addElement("param");
                                    opt.addAttribute("name", "scroll");
                                    opt.addAttribute("value", Integer.toString(kkmOptions.getScroll()));
                                }
                                if (kkmOptions.getWidth() != null) {
                                    Element opt = node.addElement("param");
                                    opt.addAttribute("name", "width");
                                    opt.addAttribute("value", Integer.toString(kkmOptions.getWidth()));
                                }
                                if ((kkmOptions.getAdminPassword() != null) && !kkmOptions.getAdminPassword().isEmpty()) {
                                    Element opt = node.addElement("param");
                                    opt.addAttribute("name", "administrator-password");
                                    opt.addAttribute("value", kkmOptions.getAdminPassword());
                                }
                                if ((kkmOptions.getOperatorPassword() != null) && !kkmOptions.getOperatorPassword().isEmpty()) {
                                    Element opt = node.addElement("param");
                                    opt.addAttribute("name", "operator-password");
                                    opt.addAttribute("value", kkmOptions.getOperatorPassword());
                                }
                            }
                        } else {
                            logger.error("Не заданы парамеры фискального принтера");
                        }
                        break;
                    default:
                        // An unknown class throws here, before any file access. The outer catch
                        // wraps it in a ConfigurationException, and configuration.xml keeps its
                        // previous content.
                        throw new IllegalArgumentException("Неверно указан тип системы печати");
                }
            } else {
                logger.error("Не указан тип печатающего устройства");
            }
            /******************************************************************
             * Настраиваем дополнительную электронику
             *****************************************************************/
            Element watchdog = root.addElement("watchdog-system");
            //Сторожевой таймер
            if (watchDog != null) {
                logger.info("Добавляю сторожевой таймер");
                Element node = watchdog.addElement("watch-dog");
                node.addAttribute("driver", watchDog.getDeviceType().toString());
                // The watchdog-system element is written even without a watchdog. Timer settings
                // are written only below a configured watch-dog.
                node.addAttribute("port", watchDog.getPort().getName());

                // Modem channel and PC reset timeout are written only when set. Loading accepts
                // them back only as digit strings.
                if (watchDogSettings != null) {
                    if (watchDogSettings.getModemChannel() != null) {
                        Element opt = node.addElement("param");
                        opt.addAttribute("name", "modem-channel");
                        opt.addAttribute("value", Integer.toString(watchDogSettings.getModemChannel()));
                    }
                    if (watchDogSettings.getPcResetTimeout() != null) {
                        Element opt = node.addElement("param");
                        opt.addAttribute("name", "reset-pc-timeout");
                        opt.addAttribute("value", Integer.toString(watchDogSettings.getPcResetTimeout()));
                    }
                    // getChannelMap must return a non-null map here. Each entry becomes a switch
                    // element, and a null channel is saved as none, which loading turns back into
                    // a null channel.
                    if (!watchDogSettings.getChannelMap().isEmpty()) {
                        Element sws = node.addElement("switches");
                        for (Integer switchid : watchDogSettings.getChannelMap().keySet()) {
                            Element sw = sws.addElement("switch");
                            sw.addAttribute("id", switchid.toString());
                            EventListener.Event.Channel channel = watchDogSettings.getChannelMap().get(switchid);
                            if (channel != null) {
                                sw.addAttribute("channel", channel.toString());
                            } else {
                                sw.addAttribute("channel", "none");
                            }
                        }
                    }
                }
            }
            Element modemElement = root.addElement("modem-system");
            // ppp-use and ppp-name are written on every save, even when no modem is configured.
            // Loading reads them from the modem-system element itself.
            modemElement.addAttribute("ppp-use", Boolean.toString(pppUse));
            modemElement.addAttribute("ppp-name", pppName);
            //Модем
            if (modem != null) {
                logger.info("Добавляю модем");
                Element node = modemElement.addElement("modem");
                node.addAttribute("driver", modem.getDeviceType().toString());
                node.addAttribute("port", modem.getPort().getName());

                // check-balance and use-software-watchdog are written only under a modem, and
                // loading reads them only when a modem element exists.
                Element checkBalance = node.addElement("check-balance");
                checkBalance.addAttribute("active", Boolean.toString(this.ussdCheck));
                checkBalance.addAttribute("auto-configure", Boolean.toString(this.ussdAutoRequest));
                checkBalance.addAttribute("request", this.ussdRequest);
                Element useSoftwareWatchDog = node.addElement("use-software-watchdog");
                useSoftwareWatchDog.addAttribute("active", Boolean.toString(this.softwareWatchDogUse));
            }
            // A scanner with a type of neither Serial nor KeyboardEvent is saved with the type
            // alone. A Serial or KeyboardEvent scanner without a device is saved the same way.
            if (barcodeScannerType != null) {
                Element barcode = root.addElement("barcode-scanner");
                barcode.addAttribute("type", barcodeScannerType.toString());
                if ((barcodeScannerType == BarcodeScannerType.Serial || barcodeScannerType == BarcodeScannerType.KeyboardEvent)
                        && barcodeScanner != null) {
                    barcode.addAttribute("driver", barcodeScanner.getDeviceType().toString());
                    barcode.addAttribute("port", barcodeScanner.getPort().getName());
                }
            }
            // Without a proximity type, nothing is written and an error is logged. A set type
            // without its mppkPath or reader still gets an element carrying only the driver.
            logger.info("Добавляю считыватель бесконтакных карт");
            if (proximityType != null) {
                Element proximity = root.addElement("proximity-reader");
                proximity.addAttribute("driver", proximityType.toString());
                // RosanProximityReader stores mppkPath in place of a port, and any other type
                // needs proximityReader for its port. Loading makes the same split.
                if (proximityType == DeviceType.RosanProximityReader) {
                    if (mppkPath != null && !"".equals(mppkPath)) {
                        proximity.addAttribute("mppkPath", mppkPath);
                    } else {
                        logger.error("Не заданы параметры Rosan считывателя");
                    }
                } else {
                    if (proximityReader != null) {
                        proximity.addAttribute("port", proximityReader.getPort().getName());
                    } else {
                        logger.error("Не заданы параметры бесконтактного считывателя");
                    }
                }
            } else {
                logger.error("Не указан тип считывающего устройства");
            }
            //Пинпад
            if (pinpad != null) {
                logger.info("Добавляю пинпад");
                Element node = root.addElement("pinpad");
                node.addAttribute("driver", pinpad.getDeviceType().toString());
                node.addAttribute("port", pinpad.getPort().getName());
            }
            //Хоппер
            if (coinHopper != null) {
                logger.info("Добавляю хоппер");
                Element node = root.addElement("hopper");
                node.addAttribute("driver", coinHopper.getDeviceType().toString());
                node.addAttribute("port", coinHopper.getPort().getName());
            }
            //Диспенсер карт
            if (cvd != null) {
                logger.info("Добавляю диспенсер карт");
                Element node = root.addElement("cvd");
                node.addAttribute("driver", cvd.getDeviceType().toString());
                node.addAttribute("port", cvd.getPort().getName());
            }
            //POS-терминал
            if (posModule != null) {
                logger.info("Добавляю POS терминал");
                Element node = root.addElement("pos-module");
                // The POS terminal's device type goes into a type attribute, not driver, and
                // loading reads @type for it. Its model and contact flags are not written.
                node.addAttribute("type", posModule.getDeviceType().toString());
                node.addAttribute("port", posModule.getPort().getName());
            }
            //Диспенсер наличных
            if (cdmConfiguration != null) {
                logger.info("Добавляю диспенсер наличности");
                Element node = root.addElement("cdm");
                node.addAttribute("driver", cdmConfiguration.getDeviceType().toString());
                // The port comes from getSerialPort. A cdm binding whose port is null ends the
                // save with a ConfigurationException.
                node.addAttribute("port", cdmConfiguration.getSerialPort().getName());
            }
            if (cardModuleType != null) {
                logger.info("Добавляю карточный модуль");
                Element node = root.addElement("card-module");
                // Only the type text is kept for the card module. Loading reads it back with
                // attributeValue, so it stays null when the element has no type attribute.
                node.addAttribute("type", cardModuleType);
            }
            // cost is written only with serial options. network-module is written only for the
            // NetworkModule type with network options present, and inside it driver and host only
            // when non-empty and port only when non-null.
            if (presentConfiguration != null) {
                Element node = root.addElement("present-module");
                node.addAttribute("type", presentConfiguration.getType());
                if (presentConfiguration.getSerialOptions() != null) {
                    node.addAttribute("cost", Integer.toString(presentConfiguration.getSerialOptions().getCost()));
                }
                if (presentConfiguration.getNetworkOptions() != null && "NetworkModule".equals(presentConfiguration.getType())) {
                    Element nm = node.addElement("network-module");
                    if (presentConfiguration.getDriver() != null && !presentConfiguration.getDriver().isEmpty()) {
                        nm.addAttribute("type", presentConfiguration.getDriver());
                    }
                    NetworkOptions dno = presentConfiguration.getNetworkOptions();
                    if (dno.getHost() != null && !dno.getHost().isEmpty()) {
                        nm.addAttribute("host", dno.getHost());
                    }
                    if (dno.getPort() != null) {
                        nm.addAttribute("port", Integer.toString(dno.getPort()));
                    }
                }
            }
            /******************************************************************
             * Прокси-сервер
             *****************************************************************/
            Element proxy = root.addElement("proxy-server");
            // use and auth are always written. Host, port, username and password appear only when
            // non-null, and loading sets them to null when they are missing.
            proxy.addAttribute("use", Boolean.toString(useProxy));
            if (proxyHost != null) {
                proxy.addAttribute("host", proxyHost);
            }
            if (proxyPort != null) {
                proxy.addAttribute("port", proxyPort);
            }
            proxy.addAttribute("auth", Boolean.toString(authProxy));
            if (proxyUser != null) {
                proxy.addAttribute("username", proxyUser);
            }
            if (proxyPassword != null) {
                proxy.addAttribute("password", proxyPassword);
            }
            /******************************************************************
             * Сервер
             *****************************************************************/
            Element server = root.addElement("server");
            // Each connector is written with its name, type and one param element per entry of its
            // params map. Loading reads every child element of a connector back as a name and
            // value pair.
            if (connectorConfigurations != null) {
                logger.info("Добавляю настройки коннекторов");
                for (ConnectorConfiguration2 config : connectorConfigurations) {
                    Element connectorConfig = server.addElement("connector");
                    connectorConfig.addAttribute("name", config.getName());
                    connectorConfig.addAttribute("type", config.getType().toString());

                    Map<String, String> params = config.getParams();
                    for (String key : params.keySet()) {
                        Element param = connectorConfig.addElement("param");
                        param.addAttribute("name", key);
                        param.addAttribute("value", params.get(key));
                    }
                }
            }
            if (defaultConnector != null) {
                logger.info("Сохраняю название коннектора");
                // Loading picks the default connector by comparing this attribute with each
                // connector's name, so renaming a connector without updating this attribute leaves
                // no default after the next load.
                server.addAttribute("connector", defaultConnector.getName());
            }


            //Сохраняем новые параметры в файл
            logger.info("Length of configuration.xml перед записью: " + new File(appDir.getAbsolutePath() + "/configuration.xml").length());
            // The document is complete before the file is opened, so an error while building it
            // leaves the old file untouched.
            logger.info("Начинаю запись в файл");

            PrintWriter out = null;

            try {
                // A PrintWriter opened by file name creates or truncates configuration.xml and
                // encodes in UTF-8, and the pretty-print format indents the elements. An error
                // during the write itself may leave the file partly written.
                out = new PrintWriter(appDir.getAbsolutePath() + "/configuration.xml", "utf-8");
                OutputFormat format = OutputFormat.createPrettyPrint();
                XMLWriter writer = new XMLWriter(out, format);
                logger.info("Name of document.RootElement: " + document.getRootElement().getName());
                writer.write(document);
                // Closing the XMLWriter also closes out. The closeQuietly call in finally covers
                // the path where write throws, and closing a PrintWriter a second time does
                // nothing.
                writer.close();
            } finally {
                IOUtils.closeQuietly(out);
            }

            logger.info("Конфигурация успешно сохранена");
            logger.info("Length of configuration.xml после записи: " + new File(appDir.getAbsolutePath() + "/configuration.xml").length());
        } catch (Exception ex) {
            logger.error(ex, ex);
            // Every failure above, checked or not, reaches callers only as a
            // ConfigurationException with the original exception as its cause.
            throw new ConfigurationException("Не смогли сохранить новые параметры", ex);
        }
    }

    public final String getCardModuleType() {
        return cardModuleType;
    }

    public final void setCardModuleType(String cardModuleType) {
        this.cardModuleType = cardModuleType;
    }

    /**
     * True only when a cash acceptor is configured and its device type is ValidatorStub or
     * ValidatorStub2. It is false when no cash acceptor is set.
     */
    public final boolean isValidatorCashAcceptor() {
        if ((cashAcceptor != null)
                && ((cashAcceptor.getDeviceType() == DeviceType.ValidatorStub)
                    || (cashAcceptor.getDeviceType() == DeviceType.ValidatorStub2))) {
            return true;
        }
        return false;
    }

    /**
     * Reads configuration.xml in the application home and assigns fields section by section. Each
     * section has its own try, so an exception in one section, such as an unknown driver name
     * passed to DeviceType.valueOf, is logged, and that device stays unset while the others still
     * load. A missing or unparseable file makes the method return after logging, with every field
     * as the constructor left it.
     */
    private void loadConfiguration() throws ConfigurationException {
        try {
            // Resolving the home directory is the only failure this method rethrows, as
            // ConfigurationException. Every later failure is logged and the method carries on.
            appDir = FileUtil.ensureDirectory(PathUtils.getAppHome());
        } catch (FileUtilException ex) {
            throw new ConfigurationException(ex);
        }
        final Document document;
        final Element root;
        try {
            logger.info("*********************************************************************");
            logger.info("Начинаю чтение конфигурации");
            SAXReader reader = new SAXReader();
            // Switches off the two SAX features that make the parser resolve external general and
            // external parameter entities.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // getAppDirPath works here because appDir was set just above.
            document = reader.read(new File(getAppDirPath() + "/configuration.xml"));
            root = document.getRootElement();
        } catch (Exception ex) {
            logger.error("Ошибка при чтении конфигурации", ex);
            return;
        }
        logger.info("Конфигурация прочитана, создаю объекты");
        Node gui;
        // //gui matches a gui element at any depth, not just below the root.
        if ((gui = document.selectSingleNode("//gui")) != null) {
            String rnd;
            // valueOf evaluates XPath and yields an empty string for a missing attribute, so the
            // isEmpty checks decide these cases, not the null checks.
            if ((rnd = gui.valueOf("@rendering")) != null && !rnd.isEmpty()) {
                try {
                    // A name that matches no Rendering constant makes valueOf throw. The empty
                    // catch leaves rendering null, and the next save then writes Quality.
                    this.rendering = Rendering.valueOf(rnd);
                    logger.info("Установлен вариант отрисовки графики: " + GuiOptions.getRendering());
                } catch (Exception e1) {
                }
            }

            // Boolean.parseBoolean gives true only for true in any letter case. For example, yes
            // gives false.
            if (gui.valueOf("@show-cursor") != null && !gui.valueOf("@show-cursor").isEmpty()) {
                this.showCursor = Boolean.parseBoolean(gui.valueOf("@show-cursor"));
            }

            if (gui.valueOf("@on-top") != null && !gui.valueOf("@on-top").isEmpty()) {
                this.onTop = Boolean.parseBoolean(gui.valueOf("@on-top"));
            }

            // Assigned without an emptiness check, so a missing attribute becomes an empty string.
            this.screenSize = gui.valueOf("@screen-size");
        }
        /******************************************************************
         * Считываем конфигурацию порта прокси-сервера
         *****************************************************************/
        Element proxy;
        // root.element finds only a direct child of the root, unlike the // searches used for
        // other sections.
        if ((proxy = root.element("proxy-server")) != null) {
            String param = proxy.attributeValue("use");
            // attributeValue returns null for a missing attribute, so use and auth default to
            // false.
            useProxy = (param == null) ? false : Boolean.parseBoolean(param);
            proxyHost = proxy.attributeValue("host");
            proxyPort = proxy.attributeValue("port");
            param = proxy.attributeValue("auth");
            authProxy = (param == null) ? false : Boolean.parseBoolean(param);
            proxyUser = proxy.attributeValue("username");
            proxyPassword = proxy.attributeValue("password");
        }

        try {
            Node node;
            if ((node = document.selectSingleNode("//server")) != null) {
                logger.info("************ Начинаю создание параметров сервера ************");
                // An empty string when the attribute is missing. No connector then matches unless
                // one is named with an empty string, and defaultConnector stays unset.
                String defaultConnectorName = node.valueOf("@connector");
                logger.info("Имя коннектора определено: " + defaultConnectorName);
                Set<ConnectorConfiguration2> connConfigs = new HashSet<ConnectorConfiguration2>();
                List configs;
                if ((configs = document.selectNodes("//server/connector")) != null) {
                    logger.info("Найдено " + configs.size() + " настроек коннекторов");
                    for (Object o : configs) {
                        Element config = (Element) o;
                        String name = config.valueOf("@name");
                        // ConnectorType.valueOf throws for an unknown or empty type, which
                        // abandons the whole server section. The connectors read so far are
                        // discarded, because the set is stored only after the loop, although
                        // defaultConnector may already point to one of them.
                        ConnectorType type = ConnectorType.valueOf(config.valueOf("@type"));
                        logger.info("Следующий коннектор " + name + " тип: " + type);
                        Map<String, String> paramsMap = new HashMap<String, String>();
                        //получение параметров коннектора
                        List params;
                        // elements returns every child element, not only param. Each one is read
                        // as a name and value pair, and a repeated name keeps the last value.
                        if ((params = config.elements()) != null) {
                            for (Object o1 : params) {
                                Node param = (Node) o1;
                                paramsMap.put(param.valueOf("@name"), param.valueOf("@value"));
                            }
                        }

                        logger.info("Параметры установлены, добавляю в список конфигураций");
                        ConnectorConfiguration2 connConfig = new ConnectorConfiguration2(name, type, paramsMap);
                        connConfigs.add(connConfig);
                        // Exact, case-sensitive name match. If several connectors share the
                        // default name, the last one read becomes the default.
                        if (defaultConnectorName.equals(connConfig.getName())) {
                            defaultConnector = connConfig;
                            logger.info("Этот коннектор используется как текущий");
                        }
                    }
                    logger.info("Установлен список конфигураций");
                    setConnectorConfigurations(connConfigs);
                } else {
                    logger.error("Ни одной конфигурации коннектора не было найдено");
                }
            } else {
                logger.error("Отсутствует настройка сервера");
            }
        } catch (Exception ex) {
            logger.error("Ошибка при создании настроек сервера", ex);
        }

        /******************************************************************
         * Считываем конфигурацию приемника купюр
         *****************************************************************/
        try {
            Node node;
            // Each serial device follows the same steps. The device element supplies a driver and
            // a port name, a SerialPort is made for that name, and the serial-ports entry whose
            // name equals the device's port attribute, if there is one, replaces its parameters.
            // For example, a cash-acceptor on COM3 plus a port entry named COM3 with baud-rate
            // 9600 gives a SerialPort COM3 at speed 9600.
            if ((node = document.selectSingleNode("//cashin-system/cash-acceptor")) != null) {
                logger.info("************ Начинаю создание параметров купюроприемника ************");
                String proto = node.valueOf("@driver");
                String port = node.valueOf("@port");
                // An unknown or empty driver makes DeviceType.valueOf throw, and the catch below
                // leaves the cash acceptor unset.
                DeviceType type = DeviceType.valueOf(proto);
                logger.info("Тип купюроприемника определен: " + type + " Используемый порт: " + port);
                SerialPort conn = new SerialPort(port);
                logger.info("Порт присутствует в системе. Класс соединения создан.");
                //создаем параметры порта
                if ((node = document.selectSingleNode("//serial-ports/port[@name=//cashin-system/cash-acceptor/@port]")) != null) {
                    logger.info("Определены специальные параметры последовательного порта");
                    int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                    DataBits db = DataBits.value(node.valueOf("@data-bits"));
                    StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                    Parity pr = Parity.valueOf(node.valueOf("@parity"));
                    SerialParams params = new SerialParams(speed, db, sb, pr);
                    conn.putParams(params);
                    logger.info("Параметры установлены");
                }
                //Создаем конфигурацию устройства
                setCashAcceptor(new DevicePort<SerialPort>(type, conn));
                logger.info("Cоздание параметров купюроприемника закончено");
            } else {
                logger.error("Отсутствует настройка купюроприемника");
            }
        } catch (Exception ex) {
            logger.error("Ошибка при создании купюроприемника", ex);
        }

        /******************************************************************
         * Считываем конфигурацию диспенсера карт
         *****************************************************************/
        try {
            Node node;
            // //cvd matches at any depth. If several elements match, only the first is used.
            if ((node = document.selectSingleNode("//cvd")) != null) {
                logger.info("************ Начинаю создание параметров диспенсера карт ************");
                String proto = node.valueOf("@driver");
                String port = node.valueOf("@port");
                DeviceType type = DeviceType.valueOf(proto);
                logger.info("Тип диспенсера определен: " + type + " Используемый порт: " + port);
                SerialPort conn = new SerialPort(port);
                logger.info("Порт присутствует в системе. Класс соединения создан.");
                //создаем параметры порта
                if ((node = document.selectSingleNode("//serial-ports/port[@name=//cvd/@port]")) != null) {
                    logger.info("Определены специальные параметры последовательного порта");
                    int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                    DataBits db = DataBits.value(node.valueOf("@data-bits"));
                    StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                    Parity pr = Parity.valueOf(node.valueOf("@parity"));
                    SerialParams params = new SerialParams(speed, db, sb, pr);
                    conn.putParams(params);
                    logger.info("Параметры установлены");
                }
                //Создаем конфигурацию устройства
                setCvd(new DevicePort<SerialPort>(type, conn));
                logger.info("Cоздание параметров диспенсера карт закончено");
            } else {
                logger.error("Отсутствует настройка диспенсера карт");
            }
        } catch (Exception ex) {
            logger.error("Ошибка при создании диспенсера карт", ex);
        }

        /******************************************************************
         * Считываем конфигурацию диспенсера наличности
         *****************************************************************/
        try {
            Node node;
            // DeviceBinding takes the port first and the type second, the reverse of the
            // DevicePort constructor order.
            if ((node = document.selectSingleNode("//cdm")) != null) {
                logger.info("************ Начинаю создание параметров диспенсера наличности ************");
                String proto = node.valueOf("@driver");
                String port = node.valueOf("@port");
                DeviceType type = DeviceType.valueOf(proto);
                logger.info("Тип диспенсера определен: " + type + " Используемый порт: " + port);
                SerialPort conn = new SerialPort(port);
                logger.info("Порт присутствует в системе. Класс соединения создан.");
                //создаем параметры порта
                if ((node = document.selectSingleNode("//serial-ports/port[@name=//cdm/@port]")) != null) {
                    logger.info("Определены специальные параметры последовательного порта");
                    int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                    DataBits db = DataBits.value(node.valueOf("@data-bits"));
                    StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                    Parity pr = Parity.valueOf(node.valueOf("@parity"));
                    SerialParams params = new SerialParams(speed, db, sb, pr);
                    conn.putParams(params);
                    logger.info("Параметры установлены");
                }
                //Создаем конфигурацию устройства
                setCdmConfiguration(new DeviceBinding(conn, type));
                logger.info("Cоздание параметров диспенсера наличности закончено");
            } else {
                logger.error("Отсутствует настройка диспенсера наличности");
            }
        } catch (Exception ex) {
            logger.error("Ошибка при создании диспенсера наличности", ex);
        }

        /******************************************************************
         * Считываем конфигурацию pos-модуля
         *****************************************************************/
        try {
            Node pos;
            // The POS terminal's kind is read from @type, matching what saveConfiguration writes
            // for it.
            if ((pos = document.selectSingleNode("//pos-module")) != null) {
                logger.info("************ Начинаю создание параметров POS терминала ************");
                String proto = pos.valueOf("@type");
                String port = pos.valueOf("@port");
                DeviceType type = DeviceType.valueOf(proto);
                logger.info("Тип POS терминала определен: " + type + " Используемый порт: " + port);
                SerialPort conn = new SerialPort(port);
                logger.info("Порт присутствует в системе. Класс соединения создан.");
                //создаем параметры порта
                Node node;
                if ((node = document.selectSingleNode("//serial-ports/port[@name=//pos-module/@port]")) != null) {
                    logger.info("Определены специальные параметры последовательного порта");
                    int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                    DataBits db = DataBits.value(node.valueOf("@data-bits"));
                    StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                    Parity pr = Parity.valueOf(node.valueOf("@parity"));
                    SerialParams params = new SerialParams(speed, db, sb, pr);
                    conn.putParams(params);
                    logger.info("Параметры установлены");
                }

                String model = null;
                // A model is kept only when it is not blank after trimming, but the untrimmed text
                // is what gets stored.
                if ((pos.valueOf("@model") != null) && !pos.valueOf("@model").trim().isEmpty()) {
                    model = pos.valueOf("@model");
                }

                Boolean contact = null;
                if ((pos.valueOf("@contact") != null) && !pos.valueOf("@contact").trim().isEmpty()) {
                    // Boolean.valueOf gives true only for true in any letter case. A blank or
                    // missing attribute leaves the value null rather than false.
                    contact = Boolean.valueOf(pos.valueOf("@contact"));
                }

                Boolean contactless = null;
                if ((pos.valueOf("@contactless") != null) && !pos.valueOf("@contactless").trim().isEmpty()) {
                    contactless = Boolean.valueOf(pos.valueOf("@contactless"));
                }

                //Создаем конфигурацию устройства
                setPosModule(new ExtendedDevicePort<SerialPort>(type, conn, model, contact, contactless));
                logger.info("Создание параметров POS терминала закончено");
            } else {
                logger.error("Отсутствует настройка POS терминала");
            }
        } catch (Exception ex) {
            logger.error("Ошибка при создании POS терминала", ex);
        }

        /******************************************************************
         * Считываем конфигурацию монетоприемника
         *****************************************************************/
        try {
            Node node;
            // Read from cashin-system/coin-acceptor at any depth, with the same serial-ports
            // lookup as the bill acceptor.
            if ((node = document.selectSingleNode("//cashin-system/coin-acceptor")) != null) {
                logger.info("************ Начинаю создание параметров монетоприемника ************");
                String proto = node.valueOf("@driver");
                String port = node.valueOf("@port");
                DeviceType type = DeviceType.valueOf(proto);
                logger.info("Тип монетоприемника определен: " + type + " Используемый порт: " + port);
                SerialPort conn = new SerialPort(port);
                logger.info("Порт присутствует в системе. Класс соединения создан.");
                //создаем параметры порта
                if ((node = document.selectSingleNode("//serial-ports/port[@name=//cashin-system/coin-acceptor/@port]")) != null) {
                    logger.info("Определены специальные параметры последовательного порта");
                    int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                    DataBits db = DataBits.value(node.valueOf("@data-bits"));
                    StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                    Parity pr = Parity.valueOf(node.valueOf("@parity"));
                    SerialParams params = new SerialParams(speed, db, sb, pr);
                    conn.putParams(params);
                    logger.info("Параметры установлены");
                }
                //Создаем конфигурацию устройства
                setCoinAcceptor(new DevicePort<SerialPort>(type, conn));
                logger.info("Cоздание параметров монетоприемника закончено");
            } else {
                logger.error("Отсутствует настройка монетоприемника");
            }
        } catch (Exception ex) {
            logger.error("Ошибка при создании монетоприемника", ex);
        }

        /******************************************************************
         * Считываем конфигурацию устройства считывания карт
         *****************************************************************/
        try {
            Node node;
            // The driver is kept as its plain name and not converted to a DeviceType, so an
            // unknown name does not fail here.
            if ((node = document.selectSingleNode("//card-reader")) != null) {
                logger.info("************ Начинаю создание параметров кард-ридера ************");
                Node cardReaderNode = node;
                String proto = node.valueOf("@driver");
                String port = node.valueOf("@port");
                logger.info("Тип кард-ридера определен: " + proto + " Используемый порт: " + port);
                // The SerialPort and its serial-ports parameters are prepared first. The config
                // uses them only when the reader turns out not to be USB.
                SerialPort conn = new SerialPort(port);
                logger.info("Порт присутствует в системе. Класс соединения создан.");
                //создаем параметры порта
                if ((node = document.selectSingleNode("//serial-ports/port[@name=//card-reader/@port]")) != null) {
                    logger.info("Определены специальные параметры последовательного порта");
                    int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                    DataBits db = DataBits.value(node.valueOf("@data-bits"));
                    StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                    Parity pr = Parity.valueOf(node.valueOf("@parity"));
                    SerialParams params = new SerialParams(speed, db, sb, pr);
                    conn.putParams(params);
                    logger.info("Параметры установлены");
                }
                //Создаем конфигурацию устройства
                // A USB card reader is recognised by its port type or by the vendor attribute that
                // saveConfiguration writes only for a USB port.
                PortType pType = PortScanner.findPortType(port);
                if (pType == null) {
                    pType = PortScanner.detectPortType(port);
                }
                boolean usbReader = (pType == PortType.UsbPort) || !cardReaderNode.valueOf("@vendor").isEmpty();
                DevicePortConfig<Port> crc = new DevicePortConfig<Port>(proto, usbReader ? (Port) new UsbPort(port) : conn);
                // The regex admits 1 to 10 digits, so 9999999999 passes it but overflows int.
                // Integer.parseInt then throws, the empty catch swallows it, and the vendor is
                // left unset. The same holds for the product below.
                if (cardReaderNode.valueOf("@vendor").matches("^\\d{1,10}$")) {
                    try {
                        crc.setVendor(Integer.parseInt(cardReaderNode.valueOf("@vendor")));
                    } catch (Exception e1) {
                    }
                }
                if (cardReaderNode.valueOf("@product").matches("^\\d{1,10}$")) {
                    try {
                        crc.setProduct(Integer.parseInt(cardReaderNode.valueOf("@product")));
                    } catch (Exception e1) {
                    }
                }
                // A missing or empty serial-no leaves the config's serial number as its
                // constructor set it.
                if (!cardReaderNode.valueOf("@serial-no").isEmpty()) {
                    crc.setSerialNo(cardReaderNode.valueOf("@serial-no"));
                }

                setCardReader(crc);
                logger.info("Cоздание параметров кард-ридера закончено");
            } else {
                logger.error("Отсутствует настройка кард-ридера");
            }
        } catch (Exception ex) {
            logger.error("Ошибка при создании кард-ридера", ex);
        }

        /******************************************************************
         * Считываем конфигурацию фискального контроллера
         *****************************************************************/
        try {
            Node node;
            // The fiscal controller needs only a driver and an optional serial number. No port or
            // serial-ports entry is read for it.
            if ((node = document.selectSingleNode("//fiscal-controller")) != null) {
                logger.info("************ Начинаю создание параметров фискального контроллера ************");
                String proto = node.valueOf("@driver");
                DeviceType type = DeviceType.valueOf(proto);
                DeviceIdentity fcc = new DeviceIdentity(type);
                if (!node.valueOf("@serial-no").isEmpty()) {
                    fcc.setSerialNo(node.valueOf("@serial-no"));
                }
                setFiscalController(fcc);
                logger.info("Cоздание параметров фискального контроллера закончено");
            } else {
                logger.error("Отсутствует настройка фискального контроллера");
            }
        } catch (Exception ex) {
            logger.error("Ошибка при создании фискального контроллера", ex);
        }

        /******************************************************************
         * Считываем значения настройки считывателя бесконтактных карт
         *****************************************************************/
        try {
            logger.info("************ Начинаю создание параметров бесконтактного считывателя ************");
            Element proximity;
            // Found only as a direct child of the root. A missing section leaves proximityType
            // null, which saving reports as an error.
            if ((proximity = root.element("proximity-reader")) != null) {
                String driver = proximity.valueOf("@driver");
                try {
                    // The original exception is wrapped with a clearer message. The outer catch
                    // logs it, and proximityType keeps its earlier value.
                    proximityType = DeviceType.valueOf(driver);
                } catch (Throwable ex) {
                    throw new IllegalArgumentException("Не верно указан тип считывающего устройства", ex);
                }
                // RosanProximityReader stores the mppkPath attribute as it stands, even an empty
                // string, and reads no port.
                if (proximityType == DeviceType.RosanProximityReader) {
                    String path = proximity.valueOf("@mppkPath");
                    logger.info("Тип определен: " + proximityType.toString() + " Путь до МППК: " + path);
                    setMppkPath(path);
                    logger.info("Cоздание параметров бесконтактного считывателя закончено");
                } else {
                    String port = proximity.valueOf("@port");
                    logger.info("Тип определен: " + proximityType + " Используемый порт: " + port);
                    SerialPort conn = new SerialPort(port);
                    logger.info("Порт присутствует в системе. Класс соединения создан.");
                    //создаем параметры порта
                    Node node;
                    // For the other reader types, the port is read with the same serial-ports
                    // lookup as the other serial devices.
                    if ((node = document.selectSingleNode("//serial-ports/port[@name=//proximity-reader/@port]")) != null) {
                        logger.info("Определены специальные параметры последовательного порта");
                        int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                        DataBits db = DataBits.value(node.valueOf("@data-bits"));
                        StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                        Parity pr = Parity.valueOf(node.valueOf("@parity"));
                        SerialParams params = new SerialParams(speed, db, sb, pr);
                        conn.putParams(params);
                        logger.info("Параметры установлены");
                    }
                    setProximityReader(new DevicePort<SerialPort>(proximityType, conn));
                    logger.info("Cоздание параметров бесконтактного считывателя закончено");
                }
            } else {
                logger.error("Не найдена секция считывающего устройства");
            }
        } catch (Exception ex) {
            logger.error("Ошибка при создании бесконтактного считывателя", ex);
        }

        /******************************************************************
         * Считываем значения настройки принтера
         *****************************************************************/
        try {
            logger.info("*************** Начинаю создание параметров принтера ***************");
            Element printSystem;
            // Read as a direct child of the root. Without it, printerClass and all printer fields
            // stay unset.
            if ((printSystem = root.element("print-system")) != null) {
                String printType;
                // valueOf gives an empty string for a missing type, so that case is caught by the
                // length check and ends the printer section.
                if ((printType = printSystem.valueOf("@type")) == null || printType.length() == 0) {
                    throw new IllegalArgumentException("Не указан класс печатающего устройства [IppPrinter,PosPrinter,FiscalPrinter]");
                }

                try {
                    // use-pne-sensor is applied only when present and non-empty. Otherwise
                    // usePaperNearEndSensor keeps its default of true.
                    printerClass = DeviceClass.valueOf(printSystem.valueOf("@type"));
                    String ups;
                    if (((ups = printSystem.attributeValue("use-pne-sensor")) != null) && !ups.isEmpty()) {
                        usePaperNearEndSensor = Boolean.parseBoolean(ups);
                    }
                } catch (Throwable ex) {
                    throw new IllegalArgumentException(
                            "Не верно указан класс печатающего устройства. Правильные значения - [IppPrinter,PosPrinter,FiscalPrinter]",
                            ex);
                }
                Node node;
                switch (printerClass) {
                    /******************************************************************
                     * POS-принтер
                     *****************************************************************/
                    case PosPrinter:
                        logger.info("Используемый принтер - pos-принтер");

                        if ((node = document.selectSingleNode("//print-system/pos-printer")) != null) {
                            String proto = node.valueOf("@driver");
                            String port = node.valueOf("@port");
                            // An empty string when the handler attribute is missing, not null.
                            printHandler = node.valueOf("@handler");
                            DeviceType type = DeviceType.valueOf(proto);
                            logger.info("Тип pos-принтера определен: " + type + " Используемый порт: " + port);

                            //Пытаемся определить тип порта
                            PortType pType;
                            // Asks the port scanner for a known port first and falls back to
                            // guessing from the name. Only ParallelPort and SerialPort get their
                            // own classes, and any other result, null included, leads to a
                            // UsbPort.
                            if ((pType = PortScanner.findPortType(port)) == null) {
                                logger.info("Порт отсутсвует в системе, его тип неопределен. Пытаемся предположить тип порта");
                                pType = PortScanner.detectPortType(port);
                                logger.info("Предполагаемый тип порта: " + pType);
                            }

                            Port conn;
                            if (pType == PortType.ParallelPort) {
                                logger.info("Принтер подключен к параллельному порту: " + port);
                                conn = new ParallelPort(port);
                                logger.info("Класс соединения создан");
                            } else if (pType == PortType.SerialPort) {
                                logger.info("Принтер подключен к последовательному порту: " + port);
                                SerialPort conn2 = new SerialPort(port);
                                logger.info("Класс соединения создан");

                                //создаем параметры порта
                                if ((node = document.selectSingleNode("//serial-ports/port[@name=//print-system/pos-printer/@port]")) != null) {
                                    logger.info("Определены специальные параметры последовательного порта");
                                    int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                                    DataBits db = DataBits.value(node.valueOf("@data-bits"));
                                    StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                                    Parity pr = Parity.valueOf(node.valueOf("@parity"));
                                    SerialParams params = new SerialParams(speed, db, sb, pr);
                                    conn2.putParams(params);
                                    logger.info("Параметры установлены");
                                }
                                conn = conn2;
                            } else {
                                logger.info("Принтер подключен к usb->lpt порту: " + port);
                                conn = new UsbPort(port);
                                logger.info("Класс соединения создан");
                            }
                            //Создаем конфигурацию устройства
                            setPosPrinter(new DevicePort<Port>(type, conn));
                            logger.info("Cоздание параметров pos-принтера закончено, создаю параметры чеков");
                        } else {
                            logger.error("Отсутствует настройка pos-принтера");
                        }
                        break;
                    /******************************************************************
                     * IPP-печать
                     *****************************************************************/
                    case IppPrinter:
                        logger.info("Используемый принтер - принтер по умолчанию ОС");

                        if ((node = document.selectSingleNode("//print-system/ipp-printer")) != null) {
                            // ippPrinterName stays null when the ipp-printer element is missing,
                            // and saving then writes an empty name.
                            ippPrinterName = node.valueOf("@name");
                        }
                        break;
                    /******************************************************************
                     * Принтер - фискальный регистратор
                     *****************************************************************/
                    case FiscalPrinter:
                        logger.info("Используемый принтер - фискальный регистратор");

                        if ((node = document.selectSingleNode("//print-system/fiscal-printer")) != null) {
                            String proto = node.valueOf("@driver");
                            String port = node.valueOf("@port");
                            // Boolean.parseBoolean gives false for a missing or unknown
                            // printer-mode value.
                            fiscalPrinterMode = Boolean.parseBoolean(node.valueOf("@printer-mode"));
                            DeviceType type = DeviceType.valueOf(proto);
                            logger.info("Тип фискального принтера определен: " + type + " Используемый порт: " + port);

                            // The fiscal printer is always treated as serial, with no port type
                            // detection.
                            SerialPort conn = new SerialPort(port);
                            logger.info("Класс соединения создан");

                            //создаем параметры порта
                            if ((node = document.selectSingleNode("//serial-ports/port[@name=//print-system/fiscal-printer/@port]")) != null) {
                                logger.info("Определены специальные параметры последовательного порта");
                                int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                                DataBits db = DataBits.value(node.valueOf("@data-bits"));
                                StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                                Parity pr = Parity.valueOf(node.valueOf("@parity"));
                                SerialParams params = new SerialParams(speed, db, sb, pr);
                                conn.putParams(params);
                                logger.info("Параметры установлены");
                            }
                            //Создаем конфигурацию устройства
                            setFiscalPrinter(new DevicePort<SerialPort>(type, conn));
                            logger.info("Cоздание параметров pos-принтера закончено, создаю параметры чеков");
                        } else {
                            logger.error("Отсутствует настройка pos-принтера");
                        }
                        break;
                    default:
                        // Reached for a DeviceClass constant without a case above. The exception
                        // ends the printer section before any options are built.
                        throw new IllegalArgumentException("Неверно указан тип печатающего устройства");
                }

                //Создание параметров чеков
                if (printerClass == DeviceClass.PosPrinter) {
                    //Создаем параметры печати
                    posPrinterOptions = new PrintOptions();
                    // The options are built from params even when the pos-printer element was
                    // missing. Each numeric param falls back to AppDefaults when the param is
                    // absent or its value does not parse. For example, a width param with the
                    // value abc yields the AppDefaults print width.
                    posPrinterOptions.setLeftMargin(readIntParam(document.selectSingleNode("//print-system/pos-printer/param[@name='left-margin']"), AppDefaults
                            .getInstance().getPosPrinterLeftMargin()));
                    posPrinterOptions.setWidth(readIntParam(document.selectSingleNode("//print-system/pos-printer/param[@name='width']"), AppDefaults.getInstance()
                            .getPosPrinterPrintWidth()));
                    posPrinterOptions.setScroll(readIntParam(document.selectSingleNode("//print-system/pos-printer/param[@name='scroll']"), AppDefaults.getInstance()
                            .getPosPrinterScroll()));
                    posPrinterOptions.setSpan(readIntParam(document.selectSingleNode("//print-system/pos-printer/param[@name='span']"), AppDefaults.getInstance()
                            .getPosPrinterSpan()));
                    posPrinterOptions.setFontSize(readIntParam(document.selectSingleNode("//print-system/pos-printer/param[@name='font-size']"), AppDefaults.getInstance()
                            .getPosPrinterFontSize()));
                    // An empty string when the encoding param is missing. A param without a value
                    // attribute also yields an empty string.
                    posPrinterOptions.setEncoding(readStringParam(document.selectSingleNode("//print-system/pos-printer/param[@name='encoding']"), ""));
                    // Null when the dispense param is missing or not all digits. For example, -1
                    // gives null and 05 gives 5.
                    posPrinterOptions.setDispense(parseIntValueAttribute((Element) document.selectSingleNode("//print-system/pos-printer/param[@name='dispense']")));

                    logger.info("params=" + posPrinterOptions);

                } else if (printerClass == DeviceClass.IppPrinter) {
                    //Создаем параметры печати
                    ippPrinterOptions = new IppPrinterOptions();
                    // Fixed defaults of 9 for font size and 10 for scroll. The font family stays
                    // null only when its param element is missing.
                    ippPrinterOptions.setFontSize(readIntParam(document.selectSingleNode("//print-system/ipp-printer/param[@name='font-size']"), 9));
                    ippPrinterOptions.setFontFamily(readStringParam(document.selectSingleNode("//print-system/ipp-printer/param[@name='font-family']"), null));
                    ippPrinterOptions.setScroll(readIntParam(document.selectSingleNode("//print-system/ipp-printer/param[@name='scroll']"), 10));

                    logger.info("params=" + ippPrinterOptions);
                } else if (printerClass == DeviceClass.FiscalPrinter) {
                    //Создаем параметры печати
                    kkmOptions = new KkmOptions();
                    Node opt;
                    // Each numeric option is set only for a digit-only value, so -1 or an empty
                    // value leaves it null. Passwords are set only when non-empty.
                    if (((opt = document.selectSingleNode("//print-system/fiscal-printer/param[@name='presenter-mode']")) != null)) {
                        if ((opt.valueOf("@value") != null) && opt.valueOf("@value").matches("^\\d+$")) {
                            kkmOptions.setPresenterMode(Integer.parseInt(opt.valueOf("@value")));
                        }
                    }
                    if (((opt = document.selectSingleNode("//print-system/fiscal-printer/param[@name='scroll']")) != null)) {
                        if ((opt.valueOf("@value") != null) && opt.valueOf("@value").matches("^\\d+$")) {
                            kkmOptions.setScroll(Integer.parseInt(opt.valueOf("@value")));
                        }
                    }
                    if (((opt = document.selectSingleNode("//print-system/fiscal-printer/param[@name='width']")) != null)) {
                        if ((opt.valueOf("@value") != null) && opt.valueOf("@value").matches("^\\d+$")) {
                            kkmOptions.setWidth(Integer.parseInt(opt.valueOf("@value")));
                        }
                    }
                    if (((opt = document.selectSingleNode("//print-system/fiscal-printer/param[@name='administrator-password']")) != null)) {
                        if ((opt.valueOf("@value") != null) && !opt.valueOf("@value").isEmpty()) {
                            kkmOptions.setAdminPassword(opt.valueOf("@value"));
                        }
                    }
                    if (((opt = document.selectSingleNode("//print-system/fiscal-printer/param[@name='operator-password']")) != null)) {
                        if ((opt.valueOf("@value") != null) && !opt.valueOf("@value").isEmpty()) {
                            kkmOptions.setOperatorPassword(opt.valueOf("@value"));
                        }
                    }

                    logger.info("params=" + kkmOptions);
                }
            } else {
                logger.error("Не найдена секция печатеющего устройства");
            }
        } catch (Exception ex) {
            logger.error("Ошибка при создании pos-принтера", ex);
        }

        /******************************************************************
         * Считываем конфигурацию сторожевого таймера
         *****************************************************************/
        try {
            Node node;
            // Read from watchdog-system/watch-dog, with the shared serial-ports lookup for its
            // line parameters.
            if ((node = document.selectSingleNode("//watchdog-system/watch-dog")) != null) {
                logger.info("*********** Начинаю создание параметров сторожевого таймера *********");
                String proto = node.valueOf("@driver");
                String port = node.valueOf("@port");
                DeviceType type = DeviceType.valueOf(proto);
                logger.info("Тип сторожевого таймера определен: " + type + " Используемый порт: " + port);
                SerialPort conn = new SerialPort(port);
                logger.info("Порт присутствует в системе. Класс соединения создан.");
                //создаем параметры порта
                if ((node = document.selectSingleNode("//serial-ports/port[@name=//watchdog-system/watch-dog/@port]")) != null) {
                    logger.info("Определены специальные параметры последовательного порта");
                    int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                    DataBits db = DataBits.value(node.valueOf("@data-bits"));
                    StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                    Parity pr = Parity.valueOf(node.valueOf("@parity"));
                    SerialParams params = new SerialParams(speed, db, sb, pr);
                    conn.putParams(params);
                    logger.info("Параметры установлены");
                }
                // Set before the timer settings are read. An error in the switch list therefore
                // still leaves the watchdog device configured, while watchDogSettings holds only
                // what was read before the error.
                setWatchDog(new DevicePort<SerialPort>(type, conn));
                //Считываем параметры таймера
                watchDogSettings = new WatchDogSettings();
                Node wdsNode;
                // Only digit-only values are taken. Otherwise the modem channel and the reset
                // timeout stay unset in the new settings.
                if (((wdsNode = document.selectSingleNode("//watchdog-system/watch-dog/param[@name='modem-channel']")) != null)) {
                    if ((wdsNode.valueOf("@value") != null) && wdsNode.valueOf("@value").matches("^\\d+$")) {
                        watchDogSettings.setModemChannel(Integer.parseInt(wdsNode.valueOf("@value")));
                    }
                }
                if (((wdsNode = document.selectSingleNode("//watchdog-system/watch-dog/param[@name='reset-pc-timeout']")) != null)) {
                    if ((wdsNode.valueOf("@value") != null) && wdsNode.valueOf("@value").matches("^\\d+$")) {
                        watchDogSettings.setPcResetTimeout(Integer.parseInt(wdsNode.valueOf("@value")));
                    }
                }
                List<Node> swNodes = document.selectNodes("//watchdog-system/watch-dog/switches/switch");
                SwitchMap wdtDescriptor;
                // The factory's state for the driver type decides whether switches apply at all.
                // For a type without switches, any switch elements in the file are ignored.
                if ((wdtDescriptor = WatchDogFactory.createState(type)).hasSwitches()) {
                    //Если настройки не заданы заводятся дефолтные
                    if (swNodes.isEmpty()) {
                        // With no switch elements in the file, the descriptor's own channel
                        // mapping becomes the settings' map.
                        watchDogSettings.setChannelMap(wdtDescriptor.getChannelBySwitch());
                    } else {
                        for (Node swNode : swNodes) {
                            String id = swNode.valueOf("@id");
                            String channel = swNode.valueOf("@channel");
                            // valueOf returns an empty string for missing attributes, so the null
                            // checks never stop anything here. A switch without a numeric id is
                            // skipped by the digit check.
                            if ((id != null) && (channel != null) && id.matches("^\\d+$")) {
                                if ("none".equals(channel)) {
                                    watchDogSettings.putChannel(Integer.parseInt(id), null);
                                } else {
                                    // A channel name that is neither none nor an
                                    // EventListener.Event.Channel constant makes valueOf throw,
                                    // which ends the section and logs only the message.
                                    watchDogSettings.putChannel(Integer.parseInt(id), EventListener.Event.Channel.valueOf(channel));
                                }
                            }
                        }
                    }
                }
                logger.info("Cоздание параметров сторожевого таймера закончено: " + watchDogSettings);
            } else {
                logger.error("Не найдена секция с настройкой сторожевого таймера");
            }
        } catch (Exception ex) {
            logger.error("Ошибка при создании сторожевого таймера: " + ex.getMessage());
        }

        /******************************************************************
         * Считываем считыватель штрих-кодов
         *****************************************************************/
        try {
            Node node;
            if ((node = document.selectSingleNode("//barcode-scanner")) != null) {
                logger.info("*********** Начинаю создание параметров сканера штрих-кодов *********");
                // An unknown or missing type makes valueOf throw, and barcodeScannerType stays
                // unset.
                this.barcodeScannerType = BarcodeScannerType.valueOf(node.valueOf("@type"));
                if (barcodeScannerType == BarcodeScannerType.Serial) {
                    String proto = node.valueOf("@driver");
                    String port = node.valueOf("@port");
                    DeviceType type = DeviceType.valueOf(proto);
                    logger.info("Тип сканера штрих-кода определен: " + type + " Используемый порт: " + port);
                    SerialPort conn = new SerialPort(port);
                    logger.info("Порт присутствует в системе. Класс соединения создан.");
                    //создаем параметры порта
                    if ((node = document.selectSingleNode("//serial-ports/port[@name=//barcode-scanner/@port]")) != null) {
                        logger.info("Определены специальные параметры последовательного порта");
                        int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                        DataBits db = DataBits.value(node.valueOf("@data-bits"));
                        StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                        Parity pr = Parity.valueOf(node.valueOf("@parity"));
                        SerialParams params = new SerialParams(speed, db, sb, pr);
                        conn.putParams(params);
                        logger.info("Параметры установлены");
                    }
                    setBarcodeScanner(new DevicePort<SerialPort>(type, conn));
                } else if (barcodeScannerType == BarcodeScannerType.KeyboardEvent) {
                    String proto = node.valueOf("@driver");
                    String port = node.valueOf("@port");
                    DeviceType type = DeviceType.valueOf(proto);
                    logger.info("Тип сканера штрих-кода определен: " + type + " Используемый порт: " + port);
                    SerialPort conn = new SerialPort(port);
                    logger.info("Порт присутствует в системе. Класс соединения создан.");
                    setBarcodeScanner(new DevicePort<SerialPort>(type, conn));
                }
                logger.info("Cоздание параметров сканера штрих-кодов");
            } else {
                logger.error("Не найдена секция с настройкой сканера штрих-кодов");
            }
        } catch (Exception ex) {
            logger.error("Ошибка при создании сканера штрих-кода: " + ex.getMessage());
        }
        /******************************************************************
         * Считываем конфигурацию модема
         *****************************************************************/
        try {
            logger.info("*********** Начинаю создание параметров модема *********");
            Node node;
            // Read before the modem element. pppUse comes from Boolean.parseBoolean, so a missing
            // ppp-use attribute turns off the constructor's true.
            if ((node = document.selectSingleNode("//modem-system")) != null) {
                try {
                    this.pppUse = Boolean.parseBoolean(node.valueOf("@ppp-use"));
                    logger.info("Прочитана опция 'использовать ppp': " + this.pppUse);
                    this.pppName = node.valueOf("@ppp-name");
                    logger.info("Прочитана опция 'имя ppp-соединения': " + this.pppName);
                } catch (Exception e1) {
                    pppUse = false;
                    logger.error("Ошибка при чтении опции 'использовать ppp'");
                }
            } else {
                logger.error("Не найден параметр modem-system");
            }
            // The modem device is read separately, so a modem-system element without a modem child
            // still sets the PPP options.
            if ((node = document.selectSingleNode("//modem-system/modem")) != null) {
                String proto = node.valueOf("@driver");
                String port = node.valueOf("@port");
                DeviceType type = DeviceType.valueOf(proto);
                logger.info("Тип модема определен: " + type + " Используемый порт: " + port);
                SerialPort conn = new SerialPort(port);
                logger.info("Порт присутствует в системе. Класс соединения создан.");
                //создаем параметры порта
                if ((node = document.selectSingleNode("//serial-ports/port[@name=//modem-system/modem/@port]")) != null) {
                    logger.info("Определены специальные параметры последовательного порта");
                    int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                    DataBits db = DataBits.value(node.valueOf("@data-bits"));
                    StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                    Parity pr = Parity.valueOf(node.valueOf("@parity"));
                    SerialParams params = new SerialParams(speed, db, sb, pr);
                    conn.putParams(params);
                    logger.info("Параметры установлены");
                }
                setModem(new DevicePort<SerialPort>(type, conn));
                // The check-balance and software watchdog settings are read only when a modem
                // element exists, which matches how saving writes them.
                if ((node = document.selectSingleNode("//modem-system/modem/check-balance")) != null) {
                    try {
                        this.ussdCheck = Boolean.parseBoolean(node.valueOf("@active"));
                        logger.info("Запрашивать баланс: " + this.ussdCheck);
                        this.ussdAutoRequest = Boolean.parseBoolean(node.valueOf("@auto-configure"));
                        logger.info("Автоматическое получение строки USSD-запроса: " + this.ussdAutoRequest);
                        this.ussdRequest = node.valueOf("@request");
                        logger.info("Запрос USSD: " + this.ussdRequest);
                    } catch (Exception e1) {
                        ussdCheck = false;
                        ussdRequest = null;
                    }
                }
                if ((node = document.selectSingleNode("//modem-system/modem/use-software-watchdog")) != null) {
                    try {
                        this.softwareWatchDogUse = Boolean.parseBoolean(node.valueOf("@active"));
                        logger.info("Установлен программный сторож: " + this.softwareWatchDogUse);
                    } catch (Exception e1) {
                        softwareWatchDogUse = false;
                    }
                }
                logger.info("Cоздание параметров модема закончено");
            } else {
                logger.error("Не найдена секция с настройкой модема");
            }
            /******************************************************************
             * Считываем конфигурацию Пинпада
             *****************************************************************/
            try {
                // This section and the next three sit inside the modem section's try. An exception
                // thrown by the modem code itself, for example an unknown modem driver, therefore
                // skips the pinpad, hopper, card-module and present-module readers as well.
                Node pinpad;
                if ((pinpad = document.selectSingleNode("//pinpad")) != null) {
                    logger.info("*********** Начинаю создание параметров пинпада *********");
                    String proto = pinpad.valueOf("@driver");
                    String port = pinpad.valueOf("@port");
                    DeviceType type = DeviceType.valueOf(proto);
                    logger.info("Тип определен: " + type + " Используемый порт: " + port);
                    SerialPort conn = new SerialPort(port);
                    logger.info("Порт присутствует в системе. Класс соединения создан.");
                    //создаем параметры порта
                    if ((node = document.selectSingleNode("//serial-ports/port[@name=//pinpad/@port]")) != null) {
                        logger.info("Определены специальные параметры последовательного порта");
                        int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                        DataBits db = DataBits.value(node.valueOf("@data-bits"));
                        StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                        Parity pr = Parity.valueOf(node.valueOf("@parity"));
                        SerialParams params = new SerialParams(speed, db, sb, pr);
                        conn.putParams(params);
                        logger.info("Параметры установлены");
                    }
                    setPinpad(new DevicePort<SerialPort>(type, conn));
                    logger.info("Cоздание параметров пинпада закончено");
                } else {
                    logger.error("Не найдена секция с настройкой пинпада");
                }
            } catch (Exception ex) {
                logger.error("Ошибка при создании пинпада: ", ex);
            }
            /******************************************************************
             * Считываем конфигурацию Хоппера
             *****************************************************************/
            try {
                Node hopper;
                // //hopper is read at any depth, using the same serial-ports lookup as the other
                // devices.
                if ((hopper = document.selectSingleNode("//hopper")) != null) {
                    logger.info("*********** Начинаю создание параметров хоппера *********");
                    String proto = hopper.valueOf("@driver");
                    String port = hopper.valueOf("@port");
                    DeviceType type = DeviceType.valueOf(proto);
                    logger.info("Тип определен: " + type + " Используемый порт: " + port);
                    SerialPort conn = new SerialPort(port);
                    logger.info("Порт присутствует в системе. Класс соединения создан.");
                    //создаем параметры порта
                    if ((node = document.selectSingleNode("//serial-ports/port[@name=//hopper/@port]")) != null) {
                        logger.info("Определены специальные параметры последовательного порта");
                        int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                        DataBits db = DataBits.value(node.valueOf("@data-bits"));
                        StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                        Parity pr = Parity.valueOf(node.valueOf("@parity"));
                        SerialParams params = new SerialParams(speed, db, sb, pr);
                        conn.putParams(params);
                        logger.info("Параметры установлены");
                    }
                    setCoinHopper(new DevicePort<SerialPort>(type, conn));
                    logger.info("Cоздание параметров хоппера закончено");
                } else {
                    logger.error("Не найдена секция с настройкой хоппера");
                }
            } catch (Exception ex) {
                logger.error("Ошибка при создании хоппера: ", ex);
            }
            /******************************************************************
             * Считываем конфигурацию карточного модуля
             *****************************************************************/
            try {
                Element cm;
                // A direct child of the root. The type is null when the element has no type
                // attribute, and saving then writes no card-module element.
                if ((cm = root.element("card-module")) != null) {
                    logger.info("*********** Создаю карточный модуль *********");
                    cardModuleType = cm.attributeValue("type");
                    logger.info("Тип: " + cardModuleType);
                    logger.info("Создание настроек закончено");
                } else {
                    logger.info("Не найдена секция с настройкой карточного модуля");
                }
            } catch (Exception ex) {
                logger.error("Ошибка при создании карточного модуля: ", ex);
            }
            /******************************************************************
             * Считываем значения настройки модуля выдачи призов
             *****************************************************************/
            try {
                Element cm;
                if ((cm = root.element("present-module")) != null) {
                    logger.info("*********** Создаю модуль подарков *********");
                    String type = cm.attributeValue("type");
                    Integer cost = null;
                    // The cost is optional, as the save writes it only with serial options (an
                    // internal or external module has none). A cost outside 0..9900 is rejected.
                    // For example, 9900 is kept and 9901 is refused. presentConfiguration then
                    // keeps its earlier value, because it is assigned only after this check.
                    String costValue = cm.attributeValue("cost");
                    if (costValue != null && (((cost = Integer.parseInt(costValue)) < 0) || (cost > 9900))) {
                        throw new Exception("Wrong present cost");
                    }
                    //Создаем объект
                    this.presentConfiguration = new DeviceSettings();
                    presentConfiguration.setType(type);
                    presentConfiguration.setSerialOptions(cost != null ? new PresentDispenserOptions(cost) : null);

                    /******************************************************************
                     * Данные о сетевом модуле
                     *****************************************************************/
                    if ("NetworkModule".equals(type)) {
                        Element nm;
                        // A NetworkModule type without its network-module child throws after
                        // presentConfiguration was already replaced, so it keeps the type and any
                        // cost but no network options.
                        if ((nm = cm.element("network-module")) == null) {
                            throw new Exception("Module not found");
                        }
                        String tp = nm.attributeValue("type");
                        presentConfiguration.setDriver(tp);
                        String host = nm.attributeValue("host");
                        String port = nm.attributeValue("port");
                        NetworkOptions pnc = new NetworkOptions();
                        pnc.setHost(host);
                        // A port is kept only when it is digit-only. Otherwise it is null, and
                        // saving then omits it.
                        pnc.setPort((port != null) && port.matches("^\\d+$") ? Integer.parseInt(port) : null);
                        presentConfiguration.setNetworkOptions(pnc);
                    }
                    logger.info("Создание настроек закончено");
                } else {
                    logger.info("Не найдена секция с модуля выдачи призов");
                }
            } catch (Exception ex) {
                logger.error("Ошибка при создании модуля выдачи призов: ", ex);
            }
        } catch (Exception ex) {
            // Reached only by exceptions from the modem code outside the nested tries, and it logs
            // just the message.
            logger.error("Ошибка при чтении конфигурации: " + ex.getMessage());
        }
        // Logged even when some sections failed, because each failure was already caught and
        // logged on its own.
        logger.info("****************** Конфигурация успешно прочитана *******************");
    }

    /**
     * Returns the value attribute's text, which is empty when the param element has no value. The
     * default applies only when the param element itself is missing.
     */
    private static String readStringParam(Node node, String def) {
        if (node != null) {
            return node.valueOf("@value");
        }
        return def;
    }

    /**
     * For example, a param with value 12 gives 12, a param with value abc gives def, and a missing
     * param gives def.
     */
    private int readIntParam(Node node, int def) {
        if (node != null) {
            return parseIntOrDefault(node.valueOf("@value"), def);
        }
        return def;
    }

    /**
     * Accepts digit-only values, so -5 gives null and 0012 gives 12. A digit string beyond the int
     * range makes Integer.parseInt throw to the caller.
     */
    private static Integer parseIntValueAttribute(Element node) {
        String val;
        if (((node != null)) && ((val = node.attributeValue("value")) != null) && val.matches("^\\d+$")) {
            return Integer.parseInt(val);
        }
        return null;
    }

    /**
     * Unlike parseIntValueAttribute, this accepts a sign, so -5 gives -5. Null, 1.5 or an
     * out-of-range value gives def.
     */
    private static int parseIntOrDefault(String value, int def) {
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e1) {
            return def;
        }
    }
}
