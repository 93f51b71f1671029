/*
 * Builds the configurator's main Swing window: a tabbed form with one panel per device class (cash
 * and coin acceptors, hopper, printers, modem, watchdog, barcode scanner, readers, pinpad,
 * dispensers and more). The constructor wires each panel's controls to listener objects that get
 * this view as their LazyInitializator and reach its shared maps (device class to port name,
 * device class to device type, port name to SerialPort) through the getters. Those maps are filled
 * from the saved Configuration by LoadConfTask and from hardware scans by processScanResult.
 * updateGui redraws every panel from the maps. SaveConfigurationListener writes the maps and
 * widget values back into Configuration. The constructor queues IPP printer loading, port scanning
 * and configuration loading, in that order, on a task executor built over a one-thread pool.
 */
package ru.torteza.configurator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.jdesktop.application.ApplicationActionMap;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.swingx.JXHyperlink;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.CardReaderConfiguration;
import ru.torteza.app.configuration.CdmConfiguration;
import ru.torteza.app.configuration.Configuration;
import ru.torteza.app.configuration.ConfigurationException;
import ru.torteza.app.configuration.ConfigurationSN;
import ru.torteza.app.configuration.DeviceConfiguration;
import ru.torteza.app.configuration.FiscalControllerConfiguration;
import ru.torteza.app.configuration.PresentConfiguration;
import ru.torteza.app.configuration.SerialNumbersStore;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.configurator.app.Helper;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.app.listeners.ChangeDocumentListener;
import ru.torteza.configurator.app.listeners.ChangeItemListener;
import ru.torteza.configurator.app.listeners.ConnectListener;
import ru.torteza.configurator.app.listeners.DisconnectListener;
import ru.torteza.configurator.app.listeners.ExitListener;
import ru.torteza.configurator.app.listeners.FiscalShareListener;
import ru.torteza.configurator.app.listeners.FolderChooserListener;
import ru.torteza.configurator.app.listeners.InitKkmListener;
import ru.torteza.configurator.app.listeners.IntegerEditListener;
import ru.torteza.configurator.app.listeners.LocalStoreListener;
import ru.torteza.configurator.app.listeners.MappingChannelSelectedListener;
import ru.torteza.configurator.app.listeners.PortConfListener;
import ru.torteza.configurator.app.listeners.PortDetailsListener;
import ru.torteza.configurator.app.listeners.PortSelectedListener;
import ru.torteza.configurator.app.listeners.PrinterPortDetailsListener;
import ru.torteza.configurator.app.listeners.ProximityTypeSelectedListener;
import ru.torteza.configurator.app.listeners.ScanAllHardwareListener;
import ru.torteza.configurator.app.listeners.ScanFiscalControllerListener;
import ru.torteza.configurator.app.listeners.ScanListener;
import ru.torteza.configurator.app.listeners.ScanModemListener;
import ru.torteza.configurator.app.listeners.ScanPrinterListener;
import ru.torteza.configurator.app.listeners.ScanWatchDogListener;
import ru.torteza.configurator.app.listeners.SyncTimeListener;
import ru.torteza.configurator.app.listeners.TestCoinListener;
import ru.torteza.configurator.app.listeners.TestConnectionListener;
import ru.torteza.configurator.app.listeners.TestModemListener;
import ru.torteza.configurator.app.listeners.TestPrinterListener;
import ru.torteza.configurator.app.listeners.TestValidatorListener;
import ru.torteza.configurator.app.listeners.TestValidatorWorkListener;
import ru.torteza.configurator.app.listeners.TestWatchDogListener;
import ru.torteza.configurator.app.listeners.TextEditListener;
import ru.torteza.configurator.app.listeners.TypeSelectedListener;
import ru.torteza.configurator.app.listeners.UpdateGuiListener;
import ru.torteza.configurator.app.listeners.UssdEditListener;
import ru.torteza.configurator.app.listeners.WatchDogChangeListener;
import ru.torteza.configurator.app.tasks.IppInitTask;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.keyboard.DigitalKeyboardDialog;
import ru.torteza.configurator.keyboard.LetterKeyboardDialog;
import ru.torteza.configurator.panels.CardModulePanel;
import ru.torteza.configurator.panels.CardReaderPanel;
import ru.torteza.configurator.panels.CdmPanel;
import ru.torteza.configurator.panels.CoinHopperPanel;
import ru.torteza.configurator.panels.CoinPanel;
import ru.torteza.configurator.panels.CvdPanel;
import ru.torteza.configurator.panels.FiscalControllerPanel;
import ru.torteza.configurator.panels.ModemPanel;
import ru.torteza.configurator.panels.NetworkPanel;
import ru.torteza.configurator.panels.OtherPanel;
import ru.torteza.configurator.panels.PinpadPanel;
import ru.torteza.configurator.panels.ProximityPanel;
import ru.torteza.configurator.panels.SerialNumbersPanel;
import ru.torteza.configurator.panels.ValidatorPanel;
import ru.torteza.configurator.panels.WatchDogPanel;
import ru.torteza.configurator.panels.barcode.BarcodePanel;
import ru.torteza.configurator.panels.present.NetworkPresentPanel;
import ru.torteza.configurator.panels.present.PresentPanel;
import ru.torteza.configurator.panels.print.FiscalPrinterPanel;
import ru.torteza.configurator.panels.print.IppPrinterPanel;
import ru.torteza.configurator.panels.print.PosPrinterPanel;
import ru.torteza.configurator.panels.print.PrinterPanel;
import ru.torteza.configurator.resources.B;
import ru.torteza.configurator.serial.PortConfigurator;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.configurator.utils.PSU;
import ru.torteza.gui.Rendering;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.present.DispenserNetworkOptions;
import ru.torteza.hardware.device.present.DispenserOptions;
import ru.torteza.hardware.device.print.ipp.IppPrinterOptions;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.scanner.BarcodeScannerType;
import ru.torteza.hardware.device.watchdog.EventListener;
import ru.torteza.hardware.device.watchdog.WatchDogDescriptor;
import ru.torteza.hardware.device.watchdog.WatchDogFactory;
import ru.torteza.hardware.device.watchdog.WatchDogSettings;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.io.BasePort;
import ru.torteza.io.Port;
import ru.torteza.io.PortScanner;
import ru.torteza.io.PortType;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;
import ru.torteza.keyclient.PinCodeGenerator;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.srv.connector.ConnectorConfiguration;
import ru.torteza.srv.connector.ConnectorType;
import ru.torteza.srv.queue.Queue;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ResourceLoader;
import ru.torteza.system.util.ResourceUtil;

/**
 * Форма настройки конфиграции.
 */
public class ApplicationView extends FrameView implements LazyInitializator {

    /**
     * The device panels are created once in the constructor, wired to their listeners and added to
     * the tab containers that initComponents builds. Because they are final, every later refresh
     * (updateGui, PortScannerTask, LoadConfTask) works on these same instances instead of
     * replacing them.
     */
    private final ValidatorPanel validatorPanel;
    private final CoinPanel coinPanel;
    private final CoinHopperPanel coinHopperPanel;
    private final CardReaderPanel readerPanel;
    private final ModemPanel modemPanel;
    private final NetworkPanel networkPanel;
    private final WatchDogPanel watchDogPanel;
    private final PrinterPanel printerPanel;
    private final OtherPanel otherPanel;
    private final BarcodePanel barcodePanel;
    private final PinpadPanel pinpadPanel;
    private final ProximityPanel proximityPanel;
    private final CardModulePanel cardModulePanel;
    private final PresentPanel presentPanel;
    private final CvdPanel cvdPanel;
    private final CdmPanel cdmPanel;
    private final FiscalControllerPanel fiscalControllerPanel;
    private final SerialNumbersPanel serialNumbersPanel;
    /**
     * Последовательные порты на устройстве.
     */
    private String[] serialPorts;
    /**
     * Паралельные порты на устройстве.
     */
    private String[] parallelPorts;
    /**
     * USB порты на устройстве.
     */
    private String[] usbPorts;
    /**
     * Входящие порты платежной системы.
     */
    private String[] inputPorts;
    /**
     * Task runner tied to the frame and built over the one-thread executorService. The port scan,
     * configuration load, IPP init and several listeners all submit work through it.
     */
    private final TaskExecutor te;
    /**
     * This field and the dialog fields below start null. Each is created on the first call to its
     * getter and reused after that, so a dialog keeps its state between openings.
     */
    private PortConfigurator portConfigurator;
    private DigitalKeyboardDialog digitalKeyboard;
    private LetterKeyboardDialog letterKeyboard;
    private InfoDialog infoDialog;
    private TestModemDialog testModemDialog;
    private TestCashinDialog cashinDialog;
    private SelectKeyStoreDialog storeDialog;
    private LoadKeyDialog loadKeyDialog;
    /**
     * Последовательные порты, которые используются ПТК.
     */
    private final Map<String, SerialPort> ports;
    /**
     * Maps each device class to the port name picked for it, for example CashAcceptor to a serial
     * port name. A missing key means no port is chosen. updateGui then disables that panel's
     * port-configuration and test buttons.
     */
    private final Map<DeviceClass, String> devicePorts;
    /**
     * Maps each device class to its selected driver type. Along with devicePorts, it decides
     * whether a device is written on save: most serial devices are saved only when both the type
     * and a serial port are known.
     */
    private final Map<DeviceClass, DeviceType> deviceTypes;
    /**
     * Device descriptions keyed by class. Within this class only the CardReader entry is ever
     * written, because card readers are identified by a DeviceDescription instead of a DeviceType.
     */
    private final Map<DeviceClass, DeviceDescription> deviceNames;
    /**
     * Список устройств, которые будут поддерживаться ПТК.
     */
    private final Map<String, DeviceDescription> deviceDescs;
    /**
     * Настроечные параметры  каждого канала рестарта.
     */
    private final Map<Integer, ComboBoxItem> watchDogSwitchMap;
    /**
     * A fixed pool of exactly one thread. It is shared by the task executor, the scan-all
     * listener, the connection test and the fiscal controller scan.
     */
    private final ExecutorService executorService;
    /**
     * Assigned in the constructor: a dedicated file logger when createLogger succeeds, or else the
     * plain log4j logger of the same name.
     */
    private Logger log;
    private final ConnectionManager connectionManager;
    /**
     * Not final, because updateGui re-reads it from printerPanel each time. Code that keeps a copy
     * of this reference may see a stale panel if printerPanel ever returns a new one.
     */
    private PosPrinterPanel ppp;
    private final FiscalPrinterPanel fpp;
    /**
     * Reassigned from printerPanel in LoadConfTask when the saved printer class is IPP.
     * processScanResult reads it to decide whether an IPP printer can be chosen.
     */
    private IppPrinterPanel ipp;
    /**
     * True while the form holds edits that are not saved. LocalExitListener reads it to decide
     * whether to ask before exit. setModifyState is the only method here that writes it.
     */
    private boolean modified;

    /**
     * Builds the whole form in a strict order. First the Swing tree from initComponents, then the
     * logger and the executor, then each panel with its listeners. After that, tabs not enabled in
     * AppDefaults are removed, icons are set, the state maps and device descriptions are built,
     * and finally the IPP, port-scan and configuration-load tasks are queued. Any step that
     * touches a tab container or label must come after initComponents, because those fields are
     * null before it runs.
     */
    public ApplicationView(SingleFrameApplication app) {
        super(app);

        // Must be first. imageLabel, tabbedPane and every tab container are created here, and the
        // calls below would throw NullPointerException on the null fields without it.
        initComponents();
        imageLabel.setIcon(ResourceLoader.getIcon("/icon/logo.png"));

        // Either icon may be null if the resource is missing. Each block that swaps button text
        // for an icon checks for null first, so without icons the buttons keep their text labels.
        Icon kbd16 = ResourceLoader.getIcon("/icon/x16/keyboard.png");
        Icon kbd32 = ResourceLoader.getIcon("/icon/x32/keyboard.png");

        // Makes the application ask for confirmation on exit while modified is true. See
        // LocalExitListener.
        getApplication().addExitListener(new LocalExitListener());
        getFrame().setMinimumSize(new Dimension(1024, 740));

        // If building the file appender throws (for example when the log path cannot be used), the
        // view falls back to the plain logger named "scanner", so log is never null afterwards.
        try {
            log = createLogger("scanner", "add/scanner");
        } catch (Exception ex) {
            log = Logger.getLogger("scanner");
        }

        // One worker thread means background jobs submitted through this pool run one after
        // another, never at the same time.
        executorService = Executors.newFixedThreadPool(1);
        te = new TaskExecutor(getFrame(), executorService);

        // These three panels are built before the rest because the kbd16 block below sets icons on
        // their buttons. The other panels are created later, next to their wiring.
        networkPanel = new NetworkPanel();
        serialNumbersPanel = new SerialNumbersPanel();
        fiscalControllerPanel = new FiscalControllerPanel(this);

        // With a 16-pixel icon available, the text of each keyboard-edit button is cleared so the
        // button shows only the icon.
        if (kbd16 != null) {
            networkPanel.getHttpPortButton().setIcon(kbd16);
            networkPanel.getHttpPortButton().setText("");
            networkPanel.getHttpsPortButton().setIcon(kbd16);
            networkPanel.getHttpsPortButton().setText("");
            networkPanel.getServerAddressButton().setIcon(kbd16);
            networkPanel.getServerAddressButton().setText("");

            serialNumbersPanel.getValidatorSNButton().setIcon(kbd16);
            serialNumbersPanel.getValidatorSNButton().setText("");
            serialNumbersPanel.getPrinterSNButton().setIcon(kbd16);
            serialNumbersPanel.getPrinterSNButton().setText("");
            serialNumbersPanel.getModemSNButton().setIcon(kbd16);
            serialNumbersPanel.getModemSNButton().setText("");
            serialNumbersPanel.getFirstMonitorSNButton().setIcon(kbd16);
            serialNumbersPanel.getFirstMonitorSNButton().setText("");
            serialNumbersPanel.getSecondMonitorSNButton().setIcon(kbd16);
            serialNumbersPanel.getSecondMonitorSNButton().setText("");
            serialNumbersPanel.getTerminalSNButton().setIcon(kbd16);
            serialNumbersPanel.getTerminalSNButton().setText("");

            fiscalControllerPanel.getSerialSNButton().setIcon(kbd16);
            fiscalControllerPanel.getSerialSNButton().setText("");
        }

        // A single ExitListener instance is shared by the exit button of every panel wired below.
        ExitListener el = new ExitListener(getApplication());

        connectionManager = ManagerFactory.getInstance().getManager();

        log.info(B.get("main.conn"));
        // Asks the connection manager for its dial-up connection names. A null result means the
        // list could not be read; the error branch logs the manager's last error, and the combo
        // keeps the model it had.
        String[] connections = connectionManager.getConnectionsList();
        log.info(B.get("main.conn.avaliable") + Arrays.toString(connections));

        if (connections != null) {
            // Entry 0 is a null-valued "undefined" item, so a configuration with no connection
            // name can still be shown as a selection. Each connection name follows as a value with
            // its display title.
            List<ComboBoxItem> model = new LinkedList<>();
            model.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));

            for (String name : connections) {
                model.add(new ComboBoxItem(name, NameExtractor.getComboBoxTitle(name)));
            }

            networkPanel.getConnectionsComboBox().setModel(new DefaultComboBoxModel<>(model.toArray(new ComboBoxItem[model.
                                                                                          size()])));
        } else {
            log.error(B.get("main.conn.errcode") + connectionManager.getLastError());
        }

        // The scan-all listener is shared by every device panel's scan button. Each ScanListener
        // below wraps it with its own device class, and the ports blacklist from ResourceUtil is
        // passed to it.
        DisconnectListener disconnectListener = new DisconnectListener(this, te, connectionManager);
        ScanAllHardwareListener sahl = new ScanAllHardwareListener(getFrame(), executorService, this, connectionManager,
                                                                   ResourceUtil.getPortsBlacklist(log));
        // Holds the watchdog channel remapping as combo items keyed by channel id.
        // WatchDogChangeListener, MappingChannelSelectedListener, LoadConfTask, updateGui and the
        // save listener all share this one map instance.
        watchDogSwitchMap = new HashMap<>();

        networkPanel.getLoadKeyButton().addActionListener(new OpenStoreListener());
        // The network tab's scan button passes a null device class. Every device panel below
        // passes its own class instead.
        networkPanel.getScanHardwareButton().addActionListener(new ScanListener(null, sahl));
        networkPanel.getTestConnectionButton().addActionListener(new TestConnectionListener(getFrame(), networkPanel, this, executorService));
        networkPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        networkPanel.getConnectButton().addActionListener(new ConnectListener(this, te, networkPanel, connectionManager));
        networkPanel.getDisconnectButton().addActionListener(disconnectListener);
        networkPanel.getExitButton().addActionListener(el);
        networkPanel.getSyncTimeButton().addActionListener(new SyncTimeListener(this, networkPanel, te));
        // Integer fields are edited through IntegerEditListener with the bounds as the first two
        // arguments (here 0 and 65000), the label text as the dialog caption, the target field,
        // and this view for access to the on-screen keyboards.
        networkPanel.getHttpPortButton().addActionListener(new IntegerEditListener(0, 65000, networkPanel.getHttpPortLabel().getText(), networkPanel.getHttpPortTextField(), this));
        networkPanel.getHttpsPortButton().addActionListener(new IntegerEditListener(0, 65000, networkPanel.getHttpsPortLabel().getText(), networkPanel.getHttpsPortTextField(), this));
        // TextEditListener takes caption, target field, a length argument (50 here) and the view.
        // The same form is used for the proxy fields and for the serial numbers further down.
        networkPanel.getServerAddressButton().addActionListener(new TextEditListener(networkPanel.getServerAddressLabel().getText(), networkPanel.getServerAddressTextField(), 50, this));
        // These checkboxes hand the view to UpdateGuiListener. updateGui is where the connection
        // combo and the proxy fields are enabled or disabled from their state.
        networkPanel.getUseModemCheckBox().addItemListener(new UpdateGuiListener(this));
        networkPanel.getUseProxyCheckBox().addItemListener(new UpdateGuiListener(this));
        networkPanel.getUseProxyAuthCheckBox().addItemListener(new UpdateGuiListener(this));
        networkPanel.getProxyHostButton().addActionListener(new TextEditListener(networkPanel.getProxyHostLabel().getText(), networkPanel.getProxyHostTextField(), 50, this));
        networkPanel.getProxyPortButton().addActionListener(new IntegerEditListener(0, 65000, networkPanel.getProxyPortLabel().getText(), networkPanel.getProxyPortTextField(), this));
        networkPanel.getProxyUserButton().addActionListener(new TextEditListener(networkPanel.getProxyUserLabel().getText(), networkPanel.getProxyUserTextField(), 50, this));
        networkPanel.getProxyPasswordButton().addActionListener(new TextEditListener(networkPanel.getProxyPasswordLabel().getText(), networkPanel.getProxyPasswordTextField(), 50, this));
        // Every editable network field gets a change listener bound to this view. The same pattern
        // is repeated on each panel below for the fields whose edits should count as changes.
        networkPanel.getConnectionsComboBox().addItemListener(new ChangeItemListener(this));
        networkPanel.getProxyHostTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        networkPanel.getProxyPortTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        networkPanel.getProxyUserTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        networkPanel.getProxyPasswordTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        networkPanel.getServerAddressTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        networkPanel.getHttpsPortTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        networkPanel.getHttpPortTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));

        mainTabPanel.add(networkPanel);

        validatorPanel = new ValidatorPanel();

        // Standard wiring for a serial device panel, repeated for the other device classes: scan
        // for the device, open port details, react to port and type selection, rescan the port
        // list, save, test and exit. Each listener is bound to DeviceClass.CashAcceptor so it
        // reads and writes that key in the shared maps.
        validatorPanel.getScanValidatorButton().addActionListener(new ScanListener(DeviceClass.CashAcceptor, sahl));
        validatorPanel.getPortConfButton().addActionListener(new PortDetailsListener(DeviceClass.CashAcceptor, this));
        validatorPanel.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.CashAcceptor, this));
        // Triggers a new PortScannerTask, which rebuilds the port combo models of every panel, not
        // only this one.
        validatorPanel.getScanPortsButton().addActionListener(new PortScannerListener());
        validatorPanel.getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.CashAcceptor));
        validatorPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        validatorPanel.getTestButton().addActionListener(new TestValidatorListener(this, validatorPanel, te));
        // The work-test listener is bound by device class only, so the same listener type serves
        // the cash acceptor here and the coin acceptor below.
        validatorPanel.getWorkButton().addActionListener(new TestValidatorWorkListener(this, DeviceClass.CashAcceptor));
        validatorPanel.getExitButton().addActionListener(el);

        cashTabPanel.add(validatorPanel);

        // Card dispenser panel. It is wired like the validator but has no test or work buttons.
        cvdPanel = new CvdPanel();

        cvdPanel.getScanCvdButton().addActionListener(new ScanListener(DeviceClass.CardDispenser, sahl));
        cvdPanel.getPortConfButton().addActionListener(new PortDetailsListener(DeviceClass.CardDispenser, this));
        cvdPanel.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.CardDispenser, this));
        cvdPanel.getScanPortsButton().addActionListener(new PortScannerListener());
        cvdPanel.getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.CardDispenser));
        cvdPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        cvdPanel.getExitButton().addActionListener(el);

        cvdTabPanel.add(cvdPanel);

        // Cash dispenser panel. Its scan button getter carries the card dispenser's name, but here
        // it is bound to DeviceClass.CashDispenser.
        cdmPanel = new CdmPanel();

        cdmPanel.getScanCvdButton().addActionListener(new ScanListener(DeviceClass.CashDispenser, sahl));
        cdmPanel.getPortConfButton().addActionListener(new PortDetailsListener(DeviceClass.CashDispenser, this));
        cdmPanel.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.CashDispenser, this));
        cdmPanel.getScanPortsButton().addActionListener(new PortScannerListener());
        cdmPanel.getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.CashDispenser));
        cdmPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        cdmPanel.getExitButton().addActionListener(el);

        cdmTabPanel.add(cdmPanel);

        coinPanel = new CoinPanel();

        coinPanel.getScanCoinButton().addActionListener(new ScanListener(DeviceClass.CoinAcceptor, sahl));
        coinPanel.getPortConfButton().addActionListener(new PortDetailsListener(DeviceClass.CoinAcceptor, this));
        coinPanel.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.CoinAcceptor, this));
        coinPanel.getScanPortsButton().addActionListener(new PortScannerListener());
        coinPanel.getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.CoinAcceptor));
        coinPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        coinPanel.getTestButton().addActionListener(new TestCoinListener(this, coinPanel, te));
        coinPanel.getWorkButton().addActionListener(new TestValidatorWorkListener(this, DeviceClass.CoinAcceptor));
        coinPanel.getExitButton().addActionListener(el);

        coinTabPanel.add(coinPanel);

        coinHopperPanel = new CoinHopperPanel();

        coinHopperPanel.getScanHopperButton().addActionListener(new ScanListener(DeviceClass.CoinDispenser, sahl));
        coinHopperPanel.getPortConfButton().addActionListener(new PortDetailsListener(DeviceClass.CoinDispenser, this));
        coinHopperPanel.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.CoinDispenser, this));
        coinHopperPanel.getScanPortsButton().addActionListener(new PortScannerListener());
        coinHopperPanel.getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.CoinDispenser));
        coinHopperPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        coinHopperPanel.getExitButton().addActionListener(el);

        coinHopperTabPanel.add(coinHopperPanel);

        // The card reader panel has no scan-ports button wired. Its port combo is filled by
        // PortScannerTask with the serial-only model.
        readerPanel = new CardReaderPanel();

        readerPanel.getScanReaderButton().addActionListener(new ScanListener(DeviceClass.CardReader, sahl));
        readerPanel.getPortConfButton().addActionListener(new PortDetailsListener(DeviceClass.CardReader, this));
        readerPanel.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.CardReader, this));
        readerPanel.getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.CardReader));
        readerPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        readerPanel.getExitButton().addActionListener(el);

        cardTabPanel.add(readerPanel);

        // The printer tab hosts POS, fiscal and IPP sub-panels. The printer class selected in the
        // type combo decides which of them updateGui and the save listener act on.
        printerPanel = new PrinterPanel(this);

        // The port-details listener is given the type combo so it can tell which printer class's
        // port to configure.
        printerPanel.getPortConfButton().addActionListener(new PrinterPortDetailsListener(printerPanel.getTypeComboBox(), this));
        printerPanel.getScanPrinterButton().addActionListener(new ScanPrinterListener(printerPanel, sahl));
        printerPanel.getTestButton().addActionListener(new TestPrinterListener(this, te, printerPanel));
        printerPanel.getExitButton().addActionListener(el);
        printerPanel.getInitKkmButton().addActionListener(new InitKkmListener(this, te, printerPanel));
        printerPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        printerPanel.getUsePaperNearEndSensor().addItemListener(new ChangeItemListener(this));

        ppp = printerPanel.getPosPrinterPanel();

        ppp.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.PosPrinter, this));
        // POS printer numeric limits as wired here: print width 50 to 80, left margin 0 to 40,
        // scroll 0 to 15 and dispense 0 to 15.
        ppp.getPrintWidthButton().addActionListener(new IntegerEditListener(50, 80, ppp.getPrintWidthLabel().getText(), ppp.getPrintWidthTextField(), this));
        ppp.getLeftMarginButton().addActionListener(new IntegerEditListener(0, 40, ppp.getLeftMarginLabel().getText(), ppp.getLeftMarginField(), this));
        ppp.getScrollButton().addActionListener(new IntegerEditListener(0, 15, ppp.getScrollTextLabel().getText(), ppp.getScrollTextField(), this));
        ppp.getDispenseButton().addActionListener(new IntegerEditListener(0, 15, ppp.getDispenseLabel().getText(), ppp.getDispenseTextField(), this));
        ppp.getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.PosPrinter));
        ppp.getPrintWidthTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        ppp.getLeftMarginField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        ppp.getScrollTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        ppp.getDispenseTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        ppp.getEncodingComboBox().addItemListener(new ChangeItemListener(this));
        ppp.getLineSpanComboBox().addItemListener(new ChangeItemListener(this));
        ppp.getFontSizeComboBox().addItemListener(new ChangeItemListener(this));

        // Encoding choices: a null-valued default entry first, then each encoding from
        // AppDefaults, trimmed, with blank entries skipped. For example {" cp866", "", "UTF-8 "}
        // gives the default, "cp866" and "UTF-8".
        List<ComboBoxItem> encodingModel = new LinkedList<>();

        encodingModel.add(new ComboBoxItem(null, NameExtractor.getComboBoxTitle(B.
                get("PosPrinterPanel.encoding.default"))));

        String[] encs = AppDefaults.getInstance().getPrinterEncoding();

        if (encs != null) {
            for (String enc : encs) {
                String val = enc.trim();

                if (val.isEmpty()) {
                    continue;
                }

                encodingModel.add(new ComboBoxItem(val,
                                                   NameExtractor.getComboBoxTitle(val)));
            }
        }

        // Replaces the encoding combo's model wholesale. The save path then reads the selected
        // item's object, where null stands for the default encoding.
        ppp.getEncodingComboBox().setModel(new DefaultComboBoxModel<>(
                encodingModel.toArray(new ComboBoxItem[encodingModel.size()])));

        // IPP printer limits: font size 5 to 20, scroll 0 to 50. The printer list itself is filled
        // later by IppInitTask.
        ipp = printerPanel.getIppPrinterPanel();

        ipp.getFontSizeButton().addActionListener(new IntegerEditListener(5, 20, ipp.getFontSizeLabel().getText(), ipp.getFontSizeTextField(), this));
        ipp.getScrollButton().addActionListener(new IntegerEditListener(0, 50, ipp.getScrollLabel().getText(), ipp.getScrollTextField(), this));
        ipp.getPrintersComboBox().addItemListener(new UpdateGuiListener(this));
        ipp.getFontSizeTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        ipp.getScrollTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        ipp.getFontsComboBox().addItemListener(new ChangeItemListener(this));

        // Fiscal printer fields: scroll 0 to 20, print width 15 to 60, and both passwords edited
        // with a length argument of 8.
        fpp = printerPanel.getFiscalPrinterPanel();

        fpp.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.FiscalPrinter, this));
        fpp.getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.FiscalPrinter));
        fpp.getScrollButton().addActionListener(new IntegerEditListener(0, 20, fpp.getScrollLabel().getText(), fpp.getScrollTextField(), this));
        fpp.getPrintWidthButton().addActionListener(new IntegerEditListener(15, 60, fpp.getPrintWidthLabel().getText(), fpp.getPrintWidthTextField(), this));
        fpp.getAdminPasswordButton().addActionListener(new TextEditListener(fpp.getAdminPasswordLabel().getText(), fpp.getAdminPasswordTextField(), 8, this));
        fpp.getOperPasswordButton().addActionListener(new TextEditListener(fpp.getOperPasswordLabel().getText(), fpp.getOperPasswordTextField(), 8, this));
        fpp.getScrollTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        fpp.getPrintWidthTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        fpp.getAdminPasswordTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        fpp.getOperPasswordTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        fpp.getPresenterComboBox().addItemListener(new ChangeItemListener(this));
        fpp.getPrinterModeCheckBox().addItemListener(new ChangeItemListener(this));

        printerTabPanel.add(printerPanel);

        modemPanel = new ModemPanel();

        // The modem scan listener takes the task executor and the connection manager as well as
        // the scan-all listener.
        modemPanel.getScanModemButton().addActionListener(new ScanModemListener(sahl, te, connectionManager));
        modemPanel.getPortConfButton().addActionListener(new PortDetailsListener(DeviceClass.Modem, this));
        modemPanel.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.Modem, this));
        modemPanel.getScanPortsButton().addActionListener(new PortScannerListener());
        modemPanel.getUssdEditButton().addActionListener(new UssdEditListener(modemPanel.getUssdLabel().getText(), modemPanel.getUssdTextField(), this));
        modemPanel.getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.Modem));
        modemPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        modemPanel.getCheckBalanceCheckBox().addItemListener(new UpdateGuiListener(this));
        modemPanel.getTestButton().addActionListener(new TestModemListener(this, te, modemPanel, connectionManager));
        // Selecting the software watchdog checkbox matters in updateGui, which then records a
        // Software watchdog on the modem's port.
        modemPanel.getSetSoftwareWatchDogCheckBox().addItemListener(new UpdateGuiListener(this));
        modemPanel.getConfigureUssdCheckBox().addItemListener(new UpdateGuiListener(this));
        modemPanel.getExitButton().addActionListener(el);
        modemPanel.getUssdTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));

        // One FiscalShareListener instance serves both the on and off buttons.
        FiscalShareListener fsListener = new FiscalShareListener(this, te);

        modemPanel.getOnNetSharButton().addActionListener(fsListener);
        modemPanel.getOffNetSharButton().addActionListener(fsListener);

        modemTabPanel.add(modemPanel);

        watchDogPanel = new WatchDogPanel();

        // The watchdog type combo gets two item listeners. TypeSelectedListener records the type,
        // and WatchDogChangeListener works on the shared channel map. The mapping table's model
        // listener gets the same map.
        watchDogPanel.getScanWatchDogButton().addActionListener(new ScanWatchDogListener(sahl, te, connectionManager));
        watchDogPanel.getPortConfButton().addActionListener(new PortDetailsListener(DeviceClass.WatchDog, this));
        watchDogPanel.getScanPortsButton().addActionListener(new PortScannerListener());
        watchDogPanel.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.WatchDog, this));
        watchDogPanel.getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.WatchDog));
        watchDogPanel.getTypesComboBox().addItemListener(new WatchDogChangeListener(this, watchDogSwitchMap));
        watchDogPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        watchDogPanel.getTestButton().addActionListener(new TestWatchDogListener(this, watchDogPanel, te));
        watchDogPanel.getExitButton().addActionListener(el);
        watchDogPanel.getMappingTable().getModel().addTableModelListener(
                new MappingChannelSelectedListener(this, watchDogSwitchMap, watchDogPanel.getMappingTable().getModel()));
        // Modem channel accepts 0 to 99 and the PC reboot timeout 2 to 20, both entered through
        // the on-screen digital keyboard.
        watchDogPanel.getModemChannelButton().addActionListener(new IntegerEditListener(0, 99, watchDogPanel.getModemChannelLabel().getText(), watchDogPanel.getModemChannelTextField(), this));
        watchDogPanel.getModemChannelTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        watchDogPanel.getRebootPcTimeoutButton().addActionListener(new IntegerEditListener(2, 20, watchDogPanel.getRebootPcTimeoutLabel().getText(), watchDogPanel.getRebootPcTimeoutTextField(), this));
        watchDogPanel.getRebootPcTimeoutTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));

        wdTabPanel.add(watchDogPanel);

        barcodePanel = new BarcodePanel(this);

        barcodePanel.getScanButton().addActionListener(new ScanListener(DeviceClass.BarcodeScanner, sahl));
        barcodePanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        barcodePanel.getExitButton().addActionListener(el);
        barcodePanel.getScanPortsButton().addActionListener(new PortScannerListener());
        barcodePanel.getPortConfButton().addActionListener(new PortDetailsListener(DeviceClass.BarcodeScanner, this));
        // The serial and keyboard-event barcode sub-panels both write to
        // DeviceClass.BarcodeScanner, so whichever sub-panel was used last decides the stored port
        // and type.
        barcodePanel.getSerialBarcodePanel().getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.BarcodeScanner, this));
        barcodePanel.getSerialBarcodePanel().getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.BarcodeScanner));
        barcodePanel.getEventBarcodePanel().getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.BarcodeScanner, this));
        barcodePanel.getEventBarcodePanel().getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.BarcodeScanner));

        barcodeTabPanel.add(barcodePanel);

        fiscalControllerPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        fiscalControllerPanel.getExitButton().addActionListener(el);
        // The fiscal controller scan runs on the shared executorService and reports back to this
        // view.
        fiscalControllerPanel.getScanButton().addActionListener(new ScanFiscalControllerListener(getFrame(),
                                                                                                 fiscalControllerPanel,
                                                                                                 this, executorService));
        fiscalControllerPanel.getSerialSNButton().addActionListener(new TextEditListener(fiscalControllerPanel.
                                                                                         getSerialSNLabel().
                                                                                         getText(),
                                                                                         fiscalControllerPanel.
                                                                                         getSerialSNTextField(), 50,
                                                                                         this));

        fiscalControllerTabPanel.add(fiscalControllerPanel);

        pinpadPanel = new PinpadPanel();

        pinpadPanel.getScanPinpadButton().addActionListener(new ScanListener(DeviceClass.Pinpad, sahl));
        pinpadPanel.getPortConfButton().addActionListener(new PortDetailsListener(DeviceClass.Pinpad, this));
        pinpadPanel.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.Pinpad, this));
        pinpadPanel.getScanPortsButton().addActionListener(new PortScannerListener());
        pinpadPanel.getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.Pinpad));
        pinpadPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        pinpadPanel.getExitButton().addActionListener(el);

        pinpadTabPanel.add(pinpadPanel);

        proximityPanel = new ProximityPanel();

        proximityPanel.getScanReaderButton().addActionListener(new ScanListener(DeviceClass.ProximityReader, sahl));
        proximityPanel.getPortConfButton().addActionListener(new PortDetailsListener(DeviceClass.ProximityReader, this));
        proximityPanel.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.ProximityReader, this));
        proximityPanel.getScanPortsButton().addActionListener(new PortScannerListener());
        // The proximity type combo uses a dedicated listener that also receives the panel, unlike
        // the generic TypeSelectedListener used elsewhere.
        proximityPanel.getTypesComboBox().addItemListener(
                new ProximityTypeSelectedListener(this, DeviceClass.ProximityReader, proximityPanel));
        proximityPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        proximityPanel.getExitButton().addActionListener(el);
        proximityPanel.getMppkPathButton().addActionListener(new FolderChooserListener(getFrame(),
                                                                                       proximityPanel.
                                                                                       getMppkPathTextField()));
        proximityPanel.getMppkPathTextField().getDocument().addDocumentListener(
                new ChangeDocumentListener(this));


        // The MPPK path controls start hidden. In load and save, that path is used only for
        // DeviceType.RosanProximityReader.
        proximityPanel.setMppkPathElementsVisible(false);

        proximityTabPanel.add(proximityPanel);

        cardModulePanel = new CardModulePanel();

        // Card module host text takes a length argument of 30, and its port accepts 1 to 65000.
        cardModulePanel.getHostButton().addActionListener(new TextEditListener(cardModulePanel.getHostLabel().getText(),
                                                                               cardModulePanel.getHostTextField(), 30,
                                                                               this));
        cardModulePanel.getPortButton().addActionListener(new IntegerEditListener(1, 65000, cardModulePanel.getPortLabel().
                                                                                  getText(), cardModulePanel.getPortTextField(),
                                                                                  this));
        cardModulePanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        cardModulePanel.getExitButton().addActionListener(el);

        cardModuleTabPanel.add(cardModulePanel);

        presentPanel = new PresentPanel(this);

        NetworkPresentPanel npp = presentPanel.getNetworkPresentPanel();

        // Network present-module fields: host with length 30, port 1 to 65000, cost 1 to 99.
        npp.getHostButton().addActionListener(new TextEditListener(npp.getHostLabel().getText(),
                                                                   npp.getHostTextField(), 30,
                                                                   this));
        npp.getPortButton().addActionListener(new IntegerEditListener(1, 65000, npp.getPortLabel().
                                                                      getText(), npp.getPortTextField(),
                                                                      this));
        npp.getCostButton().addActionListener(new IntegerEditListener(1, 99, npp.getCostLabel().
                                                                      getText(), npp.getCostTextField(),
                                                                      this));
        presentPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        presentPanel.getExitButton().addActionListener(el);

        presentTabPanel.add(presentPanel);

        otherPanel = new OtherPanel();

        // The display options here (rendering, screen size, cursor, on-top) are read back by the
        // save listener from their combo and checkbox selections.
        otherPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        otherPanel.getExitButton().addActionListener(el);
        otherPanel.getRenderingComboBox().addItemListener(new ChangeItemListener(this));
        otherPanel.getScreenSizeComboBox().addItemListener(new ChangeItemListener(this));
        otherPanel.getShowCursorCheckBox().addItemListener(new ChangeItemListener(this));
        otherPanel.getOnTopCheckBox().addItemListener(new ChangeItemListener(this));
        otherTabPanel.add(otherPanel);

        serialNumbersPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        serialNumbersPanel.getExitButton().addActionListener(el);
        // Each serial number field is edited through a TextEditListener with a length argument of
        // 50. All six values are written by writeSerialNumbers when any save button is pressed.
        serialNumbersPanel.getValidatorSNButton().addActionListener(new TextEditListener(serialNumbersPanel.
                                                                                         getValidatorSNLabel().
                                                                                         getText(),
                                                                                         serialNumbersPanel.
                                                                                         getValidatorSNTextField(), 50,
                                                                                         this));
        serialNumbersPanel.getPrinterSNButton().addActionListener(new TextEditListener(serialNumbersPanel.
                                                                                        getPrinterSNLabel().getText(),
                                                                                        serialNumbersPanel.
                                                                                        getPrinterSNTextField(), 50,
                                                                                        this));
        serialNumbersPanel.getModemSNButton().addActionListener(new TextEditListener(serialNumbersPanel.
                                                                                         getModemSNLabel().getText(),
                                                                                         serialNumbersPanel.
                                                                                         getModemSNTextField(), 50,
                                                                                         this));
        serialNumbersPanel.getFirstMonitorSNButton().addActionListener(new TextEditListener(serialNumbersPanel.
                                                                                            getFirstMonitorSNLabel().
                                                                                            getText(),
                                                                                            serialNumbersPanel.
                                                                                            getFirstMonitorSNTextField(),
                                                                                            50, this));
        serialNumbersPanel.getSecondMonitorSNButton().addActionListener(new TextEditListener(serialNumbersPanel.
                                                                                             getSecondMonitorSNLabel().
                                                                                             getText(),
                                                                                             serialNumbersPanel.
                                                                                             getSecondMonitorSNTextField(),
                                                                                             50, this));
        serialNumbersPanel.getTerminalSNButton().addActionListener(new TextEditListener(serialNumbersPanel.
                                                                                         getTerminalSNLabel().getText(),
                                                                                         serialNumbersPanel.
                                                                                         getTerminalSNTextField(), 50,
                                                                                         this));

        snTabPanel.add(serialNumbersPanel);

        // Tabs are removed by position, starting with index 18 and working down to 0. Each removal
        // only shifts tabs to its right, and those tabs have already been checked, so the indices
        // still to come stay valid. The numbers follow the addTab order in initComponents. Adding,
        // dropping or reordering a tab there means renumbering every call in this block.
        if (!AppDefaults.getInstance().isActiveTab("about")) {
            // Index 18 is the about tab, the last tab added in initComponents. The serial-numbers
            // tab at index 17 has no check in this block, so it is never removed.
            tabbedPane.remove(18);
        }

        if (!AppDefaults.getInstance().isActiveTab("other")) {
            tabbedPane.remove(16);
        }

        if (!AppDefaults.getInstance().isActiveTab("fiscal-controller")) {
            tabbedPane.remove(15);
        }

        // Some checks call isActiveTabDefined and others isActiveTab. The tab key and the method
        // used are fixed per tab, so changing one tab's check does not affect the others.
        if (!AppDefaults.getInstance().isActiveTabDefined("cvd")) {
            tabbedPane.remove(14);
        }

        if (!AppDefaults.getInstance().isActiveTabDefined("present-module")) {
            tabbedPane.remove(13);
        }

        if (!AppDefaults.getInstance().isActiveTabDefined("card-module")) {
            tabbedPane.remove(12);
        }

        if (!AppDefaults.getInstance().isActiveTabDefined("proximity")) {
            tabbedPane.remove(11);
        }

        if (!AppDefaults.getInstance().isActiveTabDefined("pinpad")) {
            tabbedPane.remove(10);
        }

        if (!AppDefaults.getInstance().isActiveTabDefined("cardreader")) {
            tabbedPane.remove(9);
        }

        if (!AppDefaults.getInstance().isActiveTab("barcode")) {
            tabbedPane.remove(8);
        }

        if (!AppDefaults.getInstance().isActiveTab("watchdog")) {
            tabbedPane.remove(7);
        }

        if (!AppDefaults.getInstance().isActiveTab("modem")) {
            tabbedPane.remove(6);
        }

        if (!AppDefaults.getInstance().isActiveTab("print")) {
            tabbedPane.remove(5);
        }

        if (!AppDefaults.getInstance().isActiveTabDefined("coinhopper")) {
            tabbedPane.remove(4);
        }

        if (!AppDefaults.getInstance().isActiveTabDefined("cdm")) {
            tabbedPane.remove(3);
        }

        if (!AppDefaults.getInstance().isActiveTab("coin")) {
            tabbedPane.remove(2);
        }

        if (!AppDefaults.getInstance().isActiveTab("cashin")) {
            tabbedPane.remove(1);
        }

        if (!AppDefaults.getInstance().isActiveTab("main")) {
            tabbedPane.remove(0);
        }

        // The 32-pixel icon goes on the larger keyboard buttons. The card module and present
        // buttons get the icon but keep their text, since setText("") is not called for them.
        if (kbd32 != null) {
            watchDogPanel.getModemChannelButton().setText("");
            watchDogPanel.getModemChannelButton().setIcon(kbd32);
            watchDogPanel.getRebootPcTimeoutButton().setText("");
            watchDogPanel.getRebootPcTimeoutButton().setIcon(kbd32);
            modemPanel.getUssdEditButton().setText("");
            modemPanel.getUssdEditButton().setIcon(kbd32);
            networkPanel.getProxyHostButton().setIcon(kbd32);
            networkPanel.getProxyHostButton().setText("");
            networkPanel.getProxyPortButton().setIcon(kbd32);
            networkPanel.getProxyPortButton().setText("");
            networkPanel.getProxyUserButton().setIcon(kbd32);
            networkPanel.getProxyUserButton().setText("");
            networkPanel.getProxyPasswordButton().setIcon(kbd32);
            networkPanel.getProxyPasswordButton().setText("");
            ppp.getPrintWidthButton().setIcon(kbd32);
            ppp.getPrintWidthButton().setText("");
            ppp.getLeftMarginButton().setIcon(kbd32);
            ppp.getLeftMarginButton().setText("");
            ppp.getScrollButton().setIcon(kbd32);
            ppp.getScrollButton().setText("");
            ipp.getFontSizeButton().setIcon(kbd32);
            ipp.getFontSizeButton().setText("");
            ipp.getScrollButton().setIcon(kbd32);
            ipp.getScrollButton().setText("");
            fpp.getScrollButton().setIcon(kbd32);
            fpp.getScrollButton().setText("");
            fpp.getAdminPasswordButton().setIcon(kbd32);
            fpp.getAdminPasswordButton().setText("");
            fpp.getOperPasswordButton().setIcon(kbd32);
            fpp.getOperPasswordButton().setText("");
            fpp.getPrintWidthButton().setIcon(kbd32);
            fpp.getPrintWidthButton().setText("");
            cardModulePanel.getHostButton().setIcon(kbd32);
            cardModulePanel.getPortButton().setIcon(kbd32);
            presentPanel.getNetworkPresentPanel().getHostButton().setIcon(kbd32);
            presentPanel.getNetworkPresentPanel().getPortButton().setIcon(kbd32);
            presentPanel.getNetworkPresentPanel().getCostButton().setIcon(kbd32);
        }

        // A single PortScannerListener shared by these scan-ports buttons. For the printer panel
        // this is the only place its scan-ports button is wired.
        PortScannerListener psl = new PortScannerListener();

        validatorPanel.getScanPortsButton().addActionListener(psl);
        watchDogPanel.getScanPortsButton().addActionListener(psl);
        printerPanel.getScanPortsButton().addActionListener(psl);
        modemPanel.getScanPortsButton().addActionListener(psl);

        // The shared state maps. They start empty and are filled by LoadConfTask,
        // processScanResult and the listeners that get them through the getters.
        ports = new HashMap<>();
        devicePorts = new HashMap<>();
        deviceTypes = new HashMap<>();
        deviceNames = new HashMap<>();
        deviceDescs = new HashMap<>();

        // Device descriptions are keyed by type string. The built-in smartcardio entry goes in
        // first, so a looked-up description with the same type key replaces it.
        Set<DeviceDescription> dds = HardwareLookup.lookup();

        log.info(">>>>>>>>dds: " + dds.toString());

        DeviceDescription dd = new DeviceDescription("crd", "smartcardio", "smartcardio".
                                                     toUpperCase(Locale.ENGLISH), "");
        deviceDescs.put(dd.getType(), dd);

        for (DeviceDescription dd1 : dds) {
            deviceDescs.put(dd1.getType(), dd1);
        }

        // Centring is posted to the event queue, so it runs after the constructor has returned and
        // the frame has been laid out.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                getFrame().setLocationRelativeTo(null);
            }
        });

        // LoadConfTask is queued last because it selects entries in the IPP printer and port combo
        // boxes that the two earlier tasks fill.
        te.execute(new IppInitTask(printerPanel.getIppPrinterPanel()));
        te.execute(new PortScannerTask());
        te.execute(new LoadConfTask());
        // Overrides the about-tab logo, title, vendor and homepage from the optional trademark
        // files.
        initInfo();
    }

    /**
     * Установка истоничка модификации настроек приложения.
     *
     * @param modified флаг модификации
     */
    @Override
    public final void setModifyState(boolean modified) {
        this.modified = modified;

        if (modified) {
            getFrame().setTitle(MessageFormat.format(B.get("Application.title.modified"),
                                                    DateFormat.getTimeInstance(DateFormat.SHORT).
                                                    format(new Date())));
        } else {
            getFrame().setTitle(B.get("Application.title"));
        }
    }

    /**
     * Процесор результата сканирования портов
     *
     * @param deviceClasses классы проверяемых устройств
     * @param data соответствие портов с устройствами
     */
    @Override
    public void processScanResult(List<DeviceClass> deviceClasses, Map<BasePort, DeviceType> data) {
        log.info("-----------------------------------------------------------");
        log.info(B.get("main.scan.res") + deviceClasses);
        log.info(B.get("main.scan.found") + data);

        // If two ports report the same device class, the entry met later while iterating data
        // replaces the earlier one, so only one port is kept per class.
        Map<DeviceClass, BasePort> cm = new HashMap<>();

        // A null data map leaves cm empty. Every class that was part of the scan then goes through
        // updateData's not-found branch and loses its port and type.
        if (data != null) {
            for (BasePort bp : data.keySet()) {
                DeviceType dt = data.get(bp);

                if (dt != null) {
                    cm.put(dt.getDeviceClass(), bp);
                }
            }
        }

        updateData(DeviceClass.CashAcceptor, cm, data, deviceClasses);
        updateData(DeviceClass.CoinAcceptor, cm, data, deviceClasses);
        updateData(DeviceClass.CoinDispenser, cm, data, deviceClasses);
        updateData(DeviceClass.CardReader, cm, data, deviceClasses);
        updateData(DeviceClass.Pinpad, cm, data, deviceClasses);
        updateData(DeviceClass.ProximityReader, cm, data, deviceClasses);
        updateData(DeviceClass.CardDispenser, cm, data, deviceClasses);
        updateData(DeviceClass.CashDispenser, cm, data, deviceClasses);

        // Printer choice by priority. A fiscal printer found by the scan wins, then a POS printer.
        // Otherwise IPP is chosen when its list has any entry beyond position 0. With none of
        // these, the type combo is set to the null-valued entry.
        if (deviceClasses == null || deviceClasses.contains(DeviceClass.FiscalPrinter)
                || deviceClasses.contains(DeviceClass.PosPrinter)) {
            if (cm.containsKey(DeviceClass.FiscalPrinter)) {
                printerPanel.getTypeComboBox().setSelectedItem(new ComboBoxItem(DeviceClass.FiscalPrinter, null));
                updateData(DeviceClass.FiscalPrinter, cm, data, deviceClasses);
            } else if (cm.containsKey(DeviceClass.PosPrinter)) {
                printerPanel.getTypeComboBox().setSelectedItem(new ComboBoxItem(DeviceClass.PosPrinter, null));
                updateData(DeviceClass.PosPrinter, cm, data, deviceClasses);
            } else if (ipp.getPrintersComboBox().getItemCount() > 1) {
                printerPanel.getTypeComboBox().setSelectedItem(new ComboBoxItem(DeviceClass.IppPrinter, null));

                // If no real IPP printer is selected yet, the panel's default printer is chosen,
                // or else index 1, the first entry after position 0. For example, with only a
                // placeholder and one printer, index 1 picks that printer.
                if (ipp.getPrintersComboBox().getSelectedItem() == null || ipp.getPrintersComboBox().getSelectedIndex()
                        == 0) {
                    if (ipp.getDefaultPrinter() != null) {
                        ipp.getPrintersComboBox().setSelectedItem(new ComboBoxItem(ipp.getDefaultPrinter(), null));
                    } else {
                        ipp.getPrintersComboBox().setSelectedIndex(1);
                    }
                }
            } else {
                printerPanel.getTypeComboBox().setSelectedItem(new ComboBoxItem(null, null));
            }
        }

        // The barcode type is switched to Serial only when a scanner is found. A scan that finds
        // none leaves the selected type as it was.
        if (deviceClasses == null || deviceClasses.contains(DeviceClass.BarcodeScanner)) {
            if (cm.containsKey(DeviceClass.BarcodeScanner)) {
                barcodePanel.getTypeComboBox().setSelectedItem(new ComboBoxItem(BarcodeScannerType.Serial, null));
                updateData(DeviceClass.BarcodeScanner, cm, data, deviceClasses);
            }
        }

        updateData(DeviceClass.Modem, cm, data, deviceClasses);
        updateData(DeviceClass.WatchDog, cm, data, deviceClasses);

        // When the scan finds a modem but no hardware watchdog, the software watchdog box is
        // selected. updateGui then records a Software watchdog on the modem's port.
        if (deviceTypes.get(DeviceClass.Modem) != null) {
            if (deviceTypes.get(DeviceClass.WatchDog) == null) {
                modemPanel.getSetSoftwareWatchDogCheckBox().setSelected(true);
            }
        }

        updateGui();
    }

    /**
     * Applies one class's scan result to the shared maps. Classes not in a non-null deviceClasses
     * list are left untouched. A found device records its port name and type, its description for
     * card readers, and the port object when it is serial. A missing device loses its port and
     * type entries, but its SerialPort entry in ports and any deviceNames entry are kept.
     */
    private void updateData(DeviceClass deviceClass, Map<DeviceClass, BasePort> classMap,
                            Map<BasePort, DeviceType> portMap, List<DeviceClass> deviceClasses) {
        log.info(B.get("main.scan.process") + deviceClass);

        if (deviceClasses != null && !deviceClasses.contains(deviceClass)) {
            log.info(B.get("main.scan.skip"));

            return;
        }

        BasePort bp = classMap.get(deviceClass);

        if (bp != null) {
            log.info("Устройство найдено: " + portMap.get(bp).getName() + ", порт=" + bp);
            devicePorts.put(deviceClass, bp.getName());

            if (DeviceClass.CardReader.equals(deviceClass)) {
                // Card readers are looked up in deviceDescs by the found type's name. If no
                // description has that key, null is stored and the reader shows as undefined.
                deviceNames.put(deviceClass, deviceDescs.get(portMap.get(bp).getName()));
            }

            deviceTypes.put(deviceClass, portMap.get(bp));

            // Only serial ports are kept as objects, because only they carry parameters (speed,
            // bits, parity) that the panels show and the save path stores. Parallel and USB ports
            // are kept by name only.
            if (bp instanceof SerialPort) {
                ports.put(bp.getName(), (SerialPort) bp);
            }
        } else {
            log.info(B.get("main.scan.notfound"));
            devicePorts.remove(deviceClass);
            deviceTypes.remove(deviceClass);
        }
    }

    @Override
    public void updateGui() {
        setModifyState(true);

        log.info(deviceTypes);
        log.info(devicePorts);
        log.info(ports);

        // Proxy host and port fields follow the proxy checkbox. User and password need both the
        // proxy and the proxy-auth checkboxes selected.
        networkPanel.getConnectionsComboBox().setEnabled(networkPanel.getUseModemCheckBox().isSelected());
        networkPanel.getProxyHostTextField().setEnabled(networkPanel.getUseProxyCheckBox().isSelected());
        networkPanel.getProxyHostButton().setEnabled(networkPanel.getUseProxyCheckBox().isSelected());
        networkPanel.getProxyPortTextField().setEnabled(networkPanel.getUseProxyCheckBox().isSelected());
        networkPanel.getProxyPortButton().setEnabled(networkPanel.getUseProxyCheckBox().isSelected());
        networkPanel.getUseProxyAuthCheckBox().setEnabled(networkPanel.getUseProxyCheckBox().isSelected());
        networkPanel.getProxyUserTextField().setEnabled(networkPanel.getUseProxyCheckBox().isSelected()
                                                        && networkPanel.getUseProxyAuthCheckBox().isSelected());
        networkPanel.getProxyUserButton().setEnabled(networkPanel.getUseProxyCheckBox().isSelected()
                                                        && networkPanel.getUseProxyAuthCheckBox().isSelected());
        networkPanel.getProxyPasswordTextField().setEnabled(networkPanel.getUseProxyCheckBox().isSelected()
                                                            && networkPanel.getUseProxyAuthCheckBox().isSelected());
        networkPanel.getProxyPasswordButton().setEnabled(networkPanel.getUseProxyCheckBox().isSelected()
                                                            && networkPanel.getUseProxyAuthCheckBox().isSelected());

        // Per-device pattern repeated below. The port and type combos are selected by value. Port
        // configuration needs a port, while test and work buttons need both a port and a type. The
        // parameter label starts as "not available" and is replaced with the serial settings when
        // the port is serial.
        validatorPanel.getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.CashAcceptor),
                                                                           null));
        validatorPanel.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.CashAcceptor),
                                                                           null));
        validatorPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.CashAcceptor) != null);
        validatorPanel.getTestButton().setEnabled(devicePorts.get(DeviceClass.CashAcceptor) != null && deviceTypes.get(
                DeviceClass.CashAcceptor) != null);
        validatorPanel.getWorkButton().setEnabled(devicePorts.get(DeviceClass.CashAcceptor) != null && deviceTypes.get(
                DeviceClass.CashAcceptor) != null);
        validatorPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.
                                                         get(DeviceClass.CashAcceptor)));
        validatorPanel.getPortParamsLabel().setText(B.get("main.notavalible"));

        // getSerialPort returns null when no port is chosen or the name is not a serial port, so
        // the "not available" text stays in those cases.
        SerialPort serialPort = getSerialPort(DeviceClass.CashAcceptor);

        if (serialPort != null) {
            SerialParams sp = serialPort.getParams();

            // Parameter label format is speed, data bits, stop bits, parity separated by commas.
            // For example a port at 9600 baud shows "9600," followed by the data-bit name, the
            // stop-bit name and the parity.
            validatorPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sp.getSpeed(),
                                                                      sp.getDataBits().getName(), sp.getStopBits().
                                                                      getName(), sp.getParity()));
        }

        coinHopperPanel.
                getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.CoinDispenser), null));
        coinHopperPanel.
                getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.CoinDispenser), null));
        coinHopperPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.CoinDispenser) != null);
        coinHopperPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.
                                                          get(DeviceClass.CoinDispenser)));
        coinHopperPanel.getPortParamsLabel().setText(B.get("main.notavalible"));

        serialPort = getSerialPort(DeviceClass.CoinDispenser);

        if (serialPort != null) {
            SerialParams sp = serialPort.getParams();

            coinHopperPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sp.getSpeed(),
                                                                       sp.getDataBits().getName(), sp.getStopBits().
                                                                       getName(), sp.getParity()));
        }

        coinPanel.getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.CoinAcceptor), null));
        coinPanel.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.CoinAcceptor), null));
        coinPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.CoinAcceptor) != null);
        coinPanel.getTestButton().setEnabled(devicePorts.get(DeviceClass.CoinAcceptor) != null && deviceTypes.get(
                DeviceClass.CoinAcceptor) != null);
        coinPanel.getWorkButton().setEnabled(devicePorts.get(DeviceClass.CoinAcceptor) != null && deviceTypes.get(
                DeviceClass.CoinAcceptor) != null);
        coinPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.
                                                    get(DeviceClass.CoinAcceptor)));
        coinPanel.getPortParamsLabel().setText(B.get("main.notavalible"));

        serialPort = getSerialPort(DeviceClass.CoinAcceptor);

        if (serialPort != null) {
            SerialParams sp = serialPort.getParams();

            coinPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sp.getSpeed(),
                                                                 sp.getDataBits().getName(), sp.getStopBits().
                                                                 getName(), sp.getParity()));
        }

        readerPanel.getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.CardReader), null));
        // The card reader's type combo and description come from deviceNames, not deviceTypes,
        // because readers are identified by DeviceDescription.
        readerPanel.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceNames.get(DeviceClass.CardReader), null));
        readerPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.CardReader) != null);
        readerPanel.getTestButton().setEnabled(devicePorts.get(DeviceClass.CardReader) != null && deviceTypes.get(
                DeviceClass.CardReader) != null);
        readerPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceNames.
                                                      get(DeviceClass.CardReader)));
        readerPanel.getPortParamsLabel().setText(B.get("main.notavalible"));

        serialPort = getSerialPort(DeviceClass.CardReader);

        if (serialPort != null) {
            SerialParams sp = serialPort.getParams();

            readerPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sp.getSpeed(),
                                                                   sp.getDataBits().getName(), sp.getStopBits().
                                                                   getName(), sp.getParity()));
        }

        pinpadPanel.getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.Pinpad), null));
        pinpadPanel.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.Pinpad), null));
        pinpadPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.Pinpad) != null);
        pinpadPanel.getTestButton().setEnabled(devicePorts.get(DeviceClass.Pinpad) != null && deviceTypes.get(
                DeviceClass.Pinpad) != null);
        pinpadPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.Pinpad)));
        pinpadPanel.getPortParamsLabel().setText(B.get("main.notavalible"));

        serialPort = getSerialPort(DeviceClass.Pinpad);

        if (serialPort != null) {
            SerialParams sp = serialPort.getParams();

            pinpadPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sp.getSpeed(),
                                                                   sp.getDataBits().getName(), sp.getStopBits().
                                                                   getName(), sp.getParity()));
        }

        // The fiscal controller has no port in these maps, so only its type and description are
        // shown.
        fiscalControllerPanel.getTypesComboBox().
                setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.FiscalController), null));
        fiscalControllerPanel.getTypeDescriptionLabel().
                setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.FiscalController)));

        proximityPanel.getPortsComboBox().
                setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.ProximityReader), null));
        proximityPanel.getTypesComboBox().
                setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.ProximityReader), null));
        proximityPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.ProximityReader) != null);
        proximityPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.
                                                         get(DeviceClass.ProximityReader)));
        proximityPanel.getPortParamsLabel().setText(B.get("main.notavalible"));

        serialPort = getSerialPort(DeviceClass.ProximityReader);

        if (serialPort != null) {
            SerialParams sp = serialPort.getParams();

            proximityPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sp.getSpeed(),
                                                                      sp.getDataBits().getName(), sp.getStopBits().
                                                                      getName(), sp.getParity()));
        }

        modemPanel.getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.Modem), null));
        modemPanel.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.Modem), null));
        modemPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.Modem) != null);
        modemPanel.getTestButton().setEnabled(devicePorts.get(DeviceClass.Modem) != null && deviceTypes.get(
                DeviceClass.Modem) != null);
        modemPanel.getCheckBalanceCheckBox().setEnabled(devicePorts.get(DeviceClass.Modem) != null && deviceTypes.
                                                        get(DeviceClass.Modem)
                                                        != null);
        modemPanel.getSetSoftwareWatchDogCheckBox().setEnabled(devicePorts.get(DeviceClass.Modem) != null
                                                               && deviceTypes.
                                                               get(DeviceClass.Modem) != null);
        // USSD controls form a chain. Configuring USSD needs balance checking both enabled and
        // selected, and the USSD field, edit button and label need the configure box both enabled
        // and selected. Without a modem the whole chain is disabled.
        modemPanel.getConfigureUssdCheckBox().setEnabled(modemPanel.getCheckBalanceCheckBox().isEnabled()
                                                         && modemPanel.getCheckBalanceCheckBox().isSelected());
        modemPanel.getUssdTextField().setEnabled(modemPanel.getConfigureUssdCheckBox().isEnabled()
                                                 && modemPanel.getConfigureUssdCheckBox().isSelected());
        modemPanel.getUssdEditButton().setEnabled(modemPanel.getConfigureUssdCheckBox().isEnabled()
                                                  && modemPanel.getConfigureUssdCheckBox().isSelected());
        modemPanel.getUssdLabel().setEnabled(modemPanel.getConfigureUssdCheckBox().isEnabled()
                                             && modemPanel.getConfigureUssdCheckBox().isSelected());
        modemPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.
                                                     get(DeviceClass.Modem)));
        modemPanel.getPortParamsLabel().setText(B.get("main.notavalible"));

        serialPort = getSerialPort(DeviceClass.Modem);

        if (serialPort != null) {
            SerialParams sp = serialPort.getParams();

            modemPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sp.getSpeed(),
                                                                  sp.getDataBits().getName(), sp.getStopBits().
                                                                  getName(), sp.getParity()));
        }

        // Without a modem port and type, the software watchdog cannot apply, so its box is cleared
        // before the watchdog entries are worked out.
        if (devicePorts.get(DeviceClass.Modem) == null && deviceTypes.get(DeviceClass.Modem) == null) {
            modemPanel.getSetSoftwareWatchDogCheckBox().setSelected(false);
        }

        // With the software watchdog selected and a modem type known, the watchdog becomes
        // DeviceType.Software on the modem's port. When the box is clear, only a Software watchdog
        // is removed, so a hardware watchdog stays. For example, modem on port A plus the box
        // selected gives WatchDog mapped to Software on port A.
        if (modemPanel.getSetSoftwareWatchDogCheckBox().isSelected()) {
            if (deviceTypes.get(DeviceClass.Modem) != null) {
                deviceTypes.put(DeviceClass.WatchDog, DeviceType.Software);
                devicePorts.put(DeviceClass.WatchDog, devicePorts.get(DeviceClass.Modem));
            }
        } else {
            if (deviceTypes.get(DeviceClass.WatchDog) == DeviceType.Software) {
                deviceTypes.remove(DeviceClass.WatchDog);
                devicePorts.remove(DeviceClass.WatchDog);
            }
        }

        // Runs after the software watchdog step, so the watchdog panel shows the entry that step
        // may have just written.
        watchDogPanel.
                getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.WatchDog), null));
        watchDogPanel.
                getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.WatchDog), null));
        watchDogPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.WatchDog) != null);
        watchDogPanel.getTestButton().setEnabled(devicePorts.get(DeviceClass.WatchDog) != null && deviceTypes.get(
                DeviceClass.WatchDog) != null);
        watchDogPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.
                                                        get(DeviceClass.WatchDog)));
        watchDogPanel.getPortParamsLabel().setText(B.get("main.notavalible"));

        serialPort = getSerialPort(DeviceClass.WatchDog);

        if (serialPort != null) {
            SerialParams sp = serialPort.getParams();

            watchDogPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sp.getSpeed(),
                                                                     sp.getDataBits().getName(), sp.getStopBits().
                                                                     getName(), sp.getParity()));
        }

        // Channel remapping is shown only for a watchdog type whose descriptor allows it. The
        // table gets that type's channel choices and rows, and then each saved choice from
        // watchDogSwitchMap is applied. In every other case the table is disabled and cleared.
        if (deviceTypes.get(DeviceClass.WatchDog) != null) {
            WatchDogDescriptor wdtdesc = WatchDogFactory.createDescriptor(deviceTypes.get(
                    DeviceClass.WatchDog));

            if (wdtdesc.isAllowRemap()) {
                watchDogPanel.getMappingTable().setEnabled(true);
                watchDogPanel.setChannelColumnModel(NameExtractor.getWatchDogChannelsModel(wdtdesc));
                watchDogPanel.setMappingRows(wdtdesc);

                for (Integer id : watchDogSwitchMap.keySet()) {
                    watchDogPanel.setChannel(id, watchDogSwitchMap.get(id));
                }
            } else {
                watchDogPanel.getMappingTable().setEnabled(false);
                watchDogPanel.clearMappingTable();
            }
        } else {
            watchDogPanel.getMappingTable().setEnabled(false);
            watchDogPanel.clearMappingTable();
        }

        // The barcode type combo must have a selected item here, since its object is read without
        // a null check. Serial scanners get both the port-scan and port-config buttons.
        // Keyboard-event scanners get port scanning but no port configuration. Any other type
        // disables both.
        ComboBoxItem cbi = (ComboBoxItem) barcodePanel.getTypeComboBox().getSelectedItem();
        BarcodeScannerType bst = (BarcodeScannerType) cbi.getObject();

        if (bst != null && bst == BarcodeScannerType.Serial) {
            barcodePanel.getScanPortsButton().setEnabled(true);
            barcodePanel.getPortConfButton().setEnabled(true);
            barcodePanel.getSerialBarcodePanel().getTypeDescriptionLabel().
                    setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.BarcodeScanner)));
            barcodePanel.getSerialBarcodePanel().getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(
                    DeviceClass.BarcodeScanner), null));
            barcodePanel.getSerialBarcodePanel().getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(
                    DeviceClass.BarcodeScanner), null));

            serialPort = getSerialPort(DeviceClass.BarcodeScanner);

            if (serialPort != null) {
                SerialParams sp = serialPort.getParams();

                barcodePanel.getSerialBarcodePanel().getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sp.
                                                                                      getSpeed(), sp.getDataBits().
                                                                                      getName(), sp.getStopBits().
                                                                                      getName(), sp.getParity()));
            }
        } else if (bst == BarcodeScannerType.KeyboardEvent) {
            barcodePanel.getScanPortsButton().setEnabled(true);
            barcodePanel.getEventBarcodePanel().getTypeDescriptionLabel().
                    setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.BarcodeScanner)));
            barcodePanel.getEventBarcodePanel().getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(
                    DeviceClass.BarcodeScanner), null));
            barcodePanel.getEventBarcodePanel().getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(
                    DeviceClass.BarcodeScanner), null));
            barcodePanel.getPortConfButton().setEnabled(false);
        } else {
            barcodePanel.getScanPortsButton().setEnabled(false);
            barcodePanel.getPortConfButton().setEnabled(false);
        }

        fpp.getPortsComboBox().
                setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.FiscalPrinter), null));
        fpp.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.FiscalPrinter), null));
        fpp.getTypeDescriptionLabel().
                setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.FiscalPrinter)));
        fpp.getPortParamsLabel().setText(B.get("main.notavalible"));

        serialPort = getSerialPort(DeviceClass.FiscalPrinter);

        if (serialPort != null) {
            SerialParams sp = serialPort.getParams();

            fpp.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sp.getSpeed(),
                                                           sp.getDataBits().getName(), sp.getStopBits().
                                                           getName(), sp.getParity()));
        }

        // The POS sub-panel is fetched again from printerPanel before its combos and labels are
        // updated.
        ppp = printerPanel.getPosPrinterPanel();
        ppp.getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.PosPrinter), null));
        ppp.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.PosPrinter), null));
        ppp.getTypeDescriptionLabel().
                setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.PosPrinter)));
        ppp.getPortParamsLabel().setText(B.get("main.notavalible"));
        serialPort = getSerialPort(DeviceClass.PosPrinter);

        if (serialPort != null) {
            SerialParams sp = serialPort.getParams();

            ppp.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sp.getSpeed(),
                                                           sp.getDataBits().getName(), sp.getStopBits().
                                                           getName(), sp.getParity()));
        }

        cvdPanel.getPortsComboBox().
                setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.CardDispenser), null));
        cvdPanel.
                getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.CardDispenser), null));
        cvdPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.CardDispenser) != null);
        cvdPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.
                                                   get(DeviceClass.CardDispenser)));
        cvdPanel.getPortParamsLabel().setText(B.get("main.notavalible"));
        serialPort = getSerialPort(DeviceClass.CardDispenser);

        if (serialPort != null) {
            SerialParams sp = serialPort.getParams();

            cvdPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sp.getSpeed(),
                                                                sp.getDataBits().getName(), sp.getStopBits().
                                                                getName(), sp.getParity()));
        }

        cdmPanel.getPortsComboBox().
                setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.CashDispenser), null));
        cdmPanel.
                getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.CashDispenser), null));
        cdmPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.CashDispenser) != null);
        cdmPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.
                                                   get(DeviceClass.CashDispenser)));
        cdmPanel.getPortParamsLabel().setText(B.get("main.notavalible"));
        serialPort = getSerialPort(DeviceClass.CashDispenser);

        if (serialPort != null) {
            SerialParams sp = serialPort.getParams();

            cdmPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sp.getSpeed(),
                                                                sp.getDataBits().getName(), sp.getStopBits().
                                                                getName(), sp.getParity()));
        }

        // Printer buttons are disabled first and then enabled for the selected class. Fiscal
        // printers need port and type for test and KKM init, and POS printers need them for test.
        // IPP test is enabled with no port check, since IPP printers have no port in these maps.
        cbi = (ComboBoxItem) printerPanel.getTypeComboBox().getSelectedItem();

        DeviceClass dc = (DeviceClass) cbi.getObject();

        printerPanel.getTestButton().setEnabled(false);
        printerPanel.getInitKkmButton().setEnabled(false);

        printerPanel.getPortConfButton().setEnabled(false);

        if (dc != null) {
            if (dc == DeviceClass.FiscalPrinter) {
                printerPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.FiscalPrinter) != null);
                printerPanel.
                        getTestButton().setEnabled(devicePorts.get(DeviceClass.FiscalPrinter) != null && deviceTypes.
                                                   get(DeviceClass.FiscalPrinter)
                                                   != null);
                printerPanel.
                        getInitKkmButton().setEnabled(devicePorts.get(DeviceClass.FiscalPrinter) != null && deviceTypes.
                                                      get(DeviceClass.FiscalPrinter)
                                                      != null);
            } else if (dc == DeviceClass.PosPrinter) {
                printerPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.PosPrinter) != null);
                printerPanel.
                        getTestButton().setEnabled(devicePorts.get(DeviceClass.PosPrinter) != null && deviceTypes.
                                                   get(DeviceClass.PosPrinter)
                                                   != null);
            } else if (dc == DeviceClass.IppPrinter) {
                printerPanel.getTestButton().setEnabled(true);
            }
        }

    }

    @Override
    public void loadTerminalKey(TerminalKey key) {
        log.info("load key: " + key);

        try {
            Configuration conf = Configuration.getInstance();

            // With no configuration instance, nothing is written: the exception is caught below
            // and its message shown in an error dialog.
            if (conf == null) {
                throw new Exception("Невозможно сохранение конфигурации коннектора. Файл конфигурации отсутствует");
            }

            String unique = key.getServerAddress() + "_" + key.getHttpsPort() + "_" + key.getPoint();
            String keyPath = PathUtils.getAppHome() + "/key/";

            // The key folder is created if missing. An existing folder is reused, and files for
            // the same server, port and point are overwritten.
            new File(keyPath).mkdirs();

            File privKeyPath = new File(keyPath, unique + "_private.key");
            File pubKeyPath = new File(keyPath, unique + "_public.key");

            // Keys are trimmed before writing. The files are written before the configuration is
            // updated, so if updateConfiguration fails the files stay on disk.
            FileUtil.writeFile(privKeyPath, key.getPrivateTerminalKey().trim());
            FileUtil.writeFile(pubKeyPath, key.getPublicServerKey().trim());

            Map<String, String> params = new HashMap<>();

            params.put("server", key.getServerAddress());
            params.put("port", Integer.toString(key.getHttpsPort()));
            params.put("http-port", Integer.toString(key.getHttpPort()));
            params.put("scheme", "https");
            // The connector parameters are all strings, the ports and point included. The save
            // listener later overwrites server, http-port and port in this same map from the text
            // fields.
            params.put("timeout", "45000");
            params.put("private-key", privKeyPath.getAbsolutePath());
            params.put("public-key", pubKeyPath.getAbsolutePath());
            params.put("point", Integer.toString(key.getPoint()));

            ConnectorConfiguration newConf = new ConnectorConfiguration("ws_" + unique, ConnectorType.WS,
                                                                        params);

            conf.setDefaultConnectorConfiguration(newConf);
            conf.updateConfiguration();
            // The reference cache is cleared after the connector switch, so data fetched through
            // the previous server is not reused.
            ReferenceManager.getInstance().clear();
            networkPanel.getPointIdTextField().setText(Integer.toString(key.getPoint()));
            networkPanel.getServerAddressTextField().setText(key.getServerAddress());
            networkPanel.getHttpPortTextField().setText(Integer.toString(key.getHttpPort()));
            networkPanel.getHttpsPortTextField().setText(Integer.toString(key.getHttpsPort()));

            // When the key includes the terminal's public key, a PIN is derived from it and shown
            // in the success message. Otherwise the second success message is shown without a PIN.
            if (key.getPublicTerminalKey() != null) {
                String pin = PinCodeGenerator.getPin(key.getPublicTerminalKey());

                getDialog(MessageFormat.format(B.get("LoadKeyDialog.result.success1"), pin), true);
            } else {
                getDialog(B.get("LoadKeyDialog.result.success2"), true);
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(getFrame(), ex.getMessage(), B.get("dialog.error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Lists the available ports in the background and then rebuilds every port combo. execute only
     * fills the four port-name arrays. onResult turns them into combo models.
     */
    private class PortScannerTask extends Task {

        public PortScannerTask() {
            super(B.get("task.ports.title"));
        }

        @Override
        public Object execute() {
            try {
                // The scans run in sequence. If one throws, the arrays assigned before it hold new
                // results and the rest keep their previous values, which are null on the first
                // run. The error is only logged.
                serialPorts = PortScanner.scanSerial();
                parallelPorts = PortScanner.scanParallel();
                usbPorts = PortScanner.scanUsb();
                inputPorts = PSU.scan(PSU.OthPortType.Input);
            } catch (Throwable ex) {
                log.error("Error on scan ports", ex);
            }

            return null;
        }

        @Override
        public void onResult(Object object) {
            // Three models are built, each starting with a null-valued "undefined" entry.
            // Serial-only serves most devices, all ports (serial, parallel, USB) serves the POS
            // printer, and input ports serve the keyboard-event barcode scanner.
            List<ComboBoxItem> serialModel = new LinkedList<>();

            serialModel.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));

            List<ComboBoxItem> allModel = new LinkedList<>();

            allModel.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));

            List<ComboBoxItem> inputModel = new LinkedList<>();

            inputModel.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));

            if (serialPorts != null) {
                for (String serialPort : serialPorts) {
                    serialModel.add(new ComboBoxItem(serialPort, NameExtractor.getComboBoxTitle(serialPort)));
                    allModel.add(new ComboBoxItem(serialPort, NameExtractor.getComboBoxTitle(serialPort)));
                }
            }

            if (parallelPorts != null) {
                for (String parallelPort : parallelPorts) {
                    allModel.add(new ComboBoxItem(parallelPort, NameExtractor.getComboBoxTitle(parallelPort)));
                }
            }

            if (usbPorts != null) {
                for (String usbPort : usbPorts) {
                    allModel.add(new ComboBoxItem(usbPort, NameExtractor.getComboBoxTitle(usbPort)));
                }
            }

            if (inputPorts != null) {
                for (String inputPort : inputPorts) {
                    inputModel.add(new ComboBoxItem(inputPort, NameExtractor.getComboBoxTitle(inputPort)));
                }
            }

            // The same arrays back several combos, but each gets its own DefaultComboBoxModel,
            // which copies the items into its own list, so selections stay independent per panel.
            ComboBoxItem[] model2 = serialModel.toArray(new ComboBoxItem[serialModel.size()]);
            ComboBoxItem[] model3 = allModel.toArray(new ComboBoxItem[allModel.size()]);
            ComboBoxItem[] model4 = inputModel.toArray(new ComboBoxItem[inputModel.size()]);

            validatorPanel.getPortsComboBox().setModel(new DefaultComboBoxModel<>(model2));
            coinPanel.getPortsComboBox().setModel(new DefaultComboBoxModel<>(model2));
            coinHopperPanel.getPortsComboBox().setModel(new DefaultComboBoxModel<>(model2));
            readerPanel.getPortsComboBox().setModel(new DefaultComboBoxModel<>(model2));
            pinpadPanel.getPortsComboBox().setModel(new DefaultComboBoxModel<>(model2));
            modemPanel.getPortsComboBox().setModel(new DefaultComboBoxModel<>(model2));
            watchDogPanel.getPortsComboBox().setModel(new DefaultComboBoxModel<>(model2));
            barcodePanel.getSerialBarcodePanel().getPortsComboBox().setModel(new DefaultComboBoxModel<>(model2));
            barcodePanel.getEventBarcodePanel().getPortsComboBox().setModel(new DefaultComboBoxModel<>(model4));
            proximityPanel.getPortsComboBox().setModel(new DefaultComboBoxModel<>(model2));
            cvdPanel.getPortsComboBox().setModel(new DefaultComboBoxModel<>(model2));
            cdmPanel.getPortsComboBox().setModel(new DefaultComboBoxModel<>(model2));
            fpp.getPortsComboBox().setModel(new DefaultComboBoxModel<>(model2));
            // Only the POS printer gets the combined model, since it may be connected by parallel
            // or USB as well as serial.
            printerPanel.getPosPrinterPanel().getPortsComboBox().setModel(new DefaultComboBoxModel<>(model3));
        }

    }

    /**
     * Loads the saved configuration into the form. execute does nothing, and all work happens in
     * onResult. It fills the shared maps and widgets from the Configuration singleton, then calls
     * updateGui and finally sets the modified state to whether any saved value had to be replaced
     * by a fallback.
     */
    private class LoadConfTask extends Task {

        public LoadConfTask() {
            super(B.get("task.init.title"));
        }

        @Override
        public Object execute() {
            return null;
        }

        @Override
        public void onResult(Object object) {
            boolean guiModified = false;
            Configuration c = Configuration.getInstance();
            // Shows the count of pending operations in the status bar: group operations plus
            // single operations, with a null array counting as 0. For example 2 group and 3 single
            // operations show "5".
            Queue queue = new Queue(c.getApplicationDir() + "/data/queue.obj",
                                    null);
            int count = (queue.getGroupOperations() == null ? 0
                         : queue.getGroupOperations().length)
                        + (queue.getOperations() == null ? 0 : queue.
                           getOperations().length);

            sizeLabel.setText("" + count);

            // Server, point and port fields are filled from the default connector's parameters.
            // Without a default connector they stay empty and disabled, which means the key has to
            // be loaded first.
            ConnectorConfiguration cc = c.getDefaultConnectorConfiguration();
            if(cc != null){
                networkPanel.getPointIdTextField().setText((String) cc.getParams().get("point"));
                networkPanel.getServerAddressTextField().setText((String) cc.getParams().get("server"));
                networkPanel.getHttpPortTextField().setText((String) cc.getParams().get("http-port"));
                networkPanel.getHttpsPortTextField().setText((String) cc.getParams().get("port"));
            }
            
            networkPanel.getServerAddressTextField().setEnabled(cc != null);
            networkPanel.getServerAddressButton().setEnabled(cc != null);
            networkPanel.getHttpPortTextField().setEnabled(cc != null);
            networkPanel.getHttpPortButton().setEnabled(cc != null);
            networkPanel.getHttpsPortTextField().setEnabled(cc != null);
            networkPanel.getHttpsPortButton().setEnabled(cc != null);

            networkPanel.getUseModemCheckBox().setSelected(c.isPppUse());
            networkPanel.getConnectionsComboBox().setSelectedItem(new ComboBoxItem(c.getPppName(),
                                                                                   null));

            // If the saved connection name leaves the combo with no selection, index 0 (the
            // undefined entry) is picked and the form counts as modified.
            if (networkPanel.getConnectionsComboBox().getSelectedItem() == null) {
                networkPanel.getConnectionsComboBox().setSelectedIndex(0);
                guiModified = true;
            }

            networkPanel.getUseProxyCheckBox().setSelected(c.isUseProxy());
            networkPanel.getUseProxyAuthCheckBox().setSelected(c.isAuthProxy());
            networkPanel.getProxyHostTextField().setText(c.getProxyHost());
            networkPanel.getProxyPortTextField().setText(c.getProxyPort());
            networkPanel.getProxyUserTextField().setText(c.getProxyUser());
            networkPanel.getProxyPasswordTextField().setText(c.getProxyPassword());

            DeviceConfiguration<SerialPort> val = c.
                    getCashAcceptorConfiguration();

            // For each saved serial device the same three entries are written: type, port name,
            // and the SerialPort with its saved parameters, so updateGui and the save path see the
            // stored settings.
            if (val != null) {
                deviceTypes.put(DeviceClass.CashAcceptor, val.getDeviceType());
                devicePorts.put(DeviceClass.CashAcceptor, val.getPort().getName());
                ports.put(val.getPort().getName(), val.getPort());
            }

            DeviceConfiguration<SerialPort> coin = c.getCoinAcceptorConfiguration();

            if (coin != null) {
                deviceTypes.put(DeviceClass.CoinAcceptor, coin.getDeviceType());
                devicePorts.put(DeviceClass.CoinAcceptor, coin.getPort().getName());
                ports.put(coin.getPort().getName(), coin.getPort());
            }

            DeviceConfiguration<SerialPort> hopper = c.getCoinHopperConfiguration();

            if (hopper != null) {
                deviceTypes.put(DeviceClass.CoinDispenser, hopper.getDeviceType());
                devicePorts.put(DeviceClass.CoinDispenser, hopper.getPort().getName());
                ports.put(hopper.getPort().getName(), hopper.getPort());
            }

            CardReaderConfiguration<Port> reader = c.getCardReaderConfiguration();

            // A saved card reader is restored only when its name matches a known device
            // description. The port object is kept only when its type is serial.
            if (reader != null && deviceDescs.get(reader.getName()) != null) {
                deviceNames.put(DeviceClass.CardReader, deviceDescs.get(reader.getName()));
                devicePorts.put(DeviceClass.CardReader, reader.getPort().getName());

                if (reader.getPort().getType() == PortType.SerialPort) {
                    ports.put(reader.getPort().getName(), (SerialPort) reader.getPort());
                }
            }

            FiscalControllerConfiguration fcc = c.
                    getFiscalControllerConfiguration();

            if (fcc != null) {
                deviceTypes.put(DeviceClass.FiscalController, fcc.getDeviceType());
                fiscalControllerPanel.getSerialSNTextField().setText(fcc.getSerialNo());
            }

            // Proximity readers come in two kinds. The Rosan type is restored only with a
            // non-empty MPPK path and has no port. Every other type is restored from the serial
            // reader configuration.
            DeviceType dt = c.getProximityType();
            if (dt != null) {
                if (dt == DeviceType.RosanProximityReader) {
                    String s = c.getMppkPath();

                    if (s != null && !"".equals(s)) {
                        deviceTypes.put(DeviceClass.ProximityReader, dt);
                        proximityPanel.getMppkPathTextField().setText(s);
                    }
                } else {
                    DeviceConfiguration<SerialPort> prReader = c.getReaderConfiguration();

                    if (prReader != null) {
                        deviceTypes.put(DeviceClass.ProximityReader, prReader.getDeviceType());
                        devicePorts.put(DeviceClass.ProximityReader, prReader.getPort().getName());
                        ports.put(prReader.getPort().getName(), prReader.getPort());
                    }
                }
            }

            DeviceConfiguration<SerialPort> pinpad = c.getPinpadConfiguration();

            if (pinpad != null) {
                deviceTypes.put(DeviceClass.Pinpad, pinpad.getDeviceType());
                devicePorts.put(DeviceClass.Pinpad, pinpad.getPort().getName());
                ports.put(pinpad.getPort().getName(), pinpad.getPort());
            }

            BarcodeScannerType bst = c.getBarcodeScannerType();

            if (bst != null) {
                barcodePanel.getTypeComboBox().setSelectedItem(new ComboBoxItem(bst, null));

                // Only Serial and KeyboardEvent barcode scanners have a stored device
                // configuration. Other types only set the type combo.
                if (bst == BarcodeScannerType.Serial || bst == BarcodeScannerType.KeyboardEvent) {
                    DeviceConfiguration<SerialPort> sc = c.getBarcodeScannerConfiguration();

                    if (sc != null) {
                        deviceTypes.put(DeviceClass.BarcodeScanner, sc.getDeviceType());
                        devicePorts.put(DeviceClass.BarcodeScanner, sc.getPort().getName());
                        ports.put(sc.getPort().getName(), sc.getPort());
                    }
                }
            }

            printerPanel.getUsePaperNearEndSensor().setSelected(c.isUsePaperNearEndSensor());

            DeviceClass pc = c.getPrinterClass();

            // Each printer class restores its own part. Fiscal restores device, mode and KKM
            // options. POS restores device and print handler. IPP restores printer name and font
            // options. Other classes' fields keep their defaults.
            if (pc != null) {
                printerPanel.getTypeComboBox().setSelectedItem(new ComboBoxItem(pc, null));

                if (pc == DeviceClass.FiscalPrinter) {
                    DeviceConfiguration<SerialPort> fis = c.getFiscalPrinterConfiguration();

                    if (fis != null) {
                        deviceTypes.put(DeviceClass.FiscalPrinter, fis.getDeviceType());
                        devicePorts.put(DeviceClass.FiscalPrinter, fis.getPort().getName());
                        ports.put(fis.getPort().getName(), fis.getPort());
                    }

                    fpp.getPrinterModeCheckBox().setSelected(c.isFiscalPrinterMode());

                    if (c.getKkmOptions() != null) {
                        KkmOptions ko = c.getKkmOptions();

                        fpp.getPresenterComboBox().
                                setSelectedItem(new ComboBoxItem(ko.getPresenterMode(), null));

                        // If the saved presenter mode matches no item, the first entry is used.
                        // The same fallback is used below for the print handler, IPP printer, font
                        // size, encoding, card module, present module, driver and screen size.
                        if (fpp.getPresenterComboBox().getSelectedItem() == null) {
                            fpp.getPresenterComboBox().setSelectedIndex(0);
                        }

                        if (ko.getScroll() != null) {
                            fpp.getScrollTextField().setText(ko.getScroll().toString());
                        }

                        if (ko.getWidth() != null) {
                            fpp.getPrintWidthTextField().setText(ko.getWidth().toString());
                        }

                        if (ko.getAdminPassword() != null) {
                            fpp.getAdminPasswordTextField().setText(ko.getAdminPassword());
                        }

                        if (ko.getOperatorPassword() != null) {
                            fpp.getOperPasswordTextField().setText(ko.getOperatorPassword());
                        }
                    }
                } else if (pc == DeviceClass.PosPrinter) {
                    DeviceConfiguration<Port> pos = c.getPosPrinterConfiguration();

                    if (pos != null) {
                        deviceTypes.put(DeviceClass.PosPrinter, pos.getDeviceType());
                        devicePorts.put(DeviceClass.PosPrinter, pos.getPort().getName());

                        if (pos.getPort() instanceof SerialPort) {
                            ports.put(pos.getPort().getName(), (SerialPort) pos.getPort());
                        }
                    }

                    ppp.getHandlerComboBox().setSelectedItem(new ComboBoxItem(c.getPrintHandler(), null));

                    if (ppp.getHandlerComboBox().getSelectedItem() == null) {
                        ppp.getHandlerComboBox().setSelectedIndex(0);
                    }
                } else if (pc == DeviceClass.IppPrinter) {
                    ipp = printerPanel.getIppPrinterPanel();
                    ipp.getPrintersComboBox().setSelectedItem(new ComboBoxItem(c.getIppPrinterName(), null));

                    // A saved IPP printer that is not in the list falls back to index 0 and marks
                    // the form as modified, so the user is asked to save the correction.
                    if (ipp.getPrintersComboBox().getSelectedItem() == null) {
                        guiModified = true;
                        ipp.getPrintersComboBox().setSelectedIndex(0);
                    }

                    if (c.getIppPrinterOptions() != null) {
                        ipp.getFontSizeTextField().setText(Integer.toString(c.
                                getIppPrinterOptions().getFontSize()));
                        ipp.getScrollTextField().setText(Integer.toString(c.
                                getIppPrinterOptions().getScroll()));
                        ipp.getFontsComboBox().setSelectedItem(new ComboBoxItem(c.getIppPrinterOptions().getFontFamily(),
                                                                                null));
                    }
                }
            }

            // POS options are restored whatever printer class is saved. Without saved options,
            // width, margin and scroll come from AppDefaults.
            if (c.getPosPrinterOptions() != null) {
                ppp.getScrollTextField().setText(Integer.toString(c.getPosPrinterOptions().getScroll()));
                ppp.getLeftMarginField().setText(Integer.toString(c.getPosPrinterOptions().getLeftMargin()));
                ppp.getPrintWidthTextField().setText(Integer.toString(c.getPosPrinterOptions().getWidth()));
                ppp.getLineSpanComboBox().setSelectedItem(new ComboBoxItem(c.getPosPrinterOptions().getSpan(), null));
                ppp.getFontSizeComboBox().setSelectedItem(new ComboBoxItem(c.getPosPrinterOptions().getFontSize(), null));

                // A font size or encoding that no longer matches any item falls back to index 0
                // and marks the form as modified.
                if (ppp.getFontSizeComboBox().getSelectedItem() == null) {
                    guiModified = true;
                    ppp.getFontSizeComboBox().setSelectedIndex(0);
                }
                
                ppp.getEncodingComboBox().setSelectedItem(new ComboBoxItem(c.getPosPrinterOptions().getEncoding(), null));

                if (ppp.getEncodingComboBox().getSelectedItem() == null) {
                    guiModified = true;
                    ppp.getEncodingComboBox().setSelectedIndex(0);
                }                
                
                if (c.getPosPrinterOptions().getDispense() != null) {
                    ppp.getDispenseTextField().setText(Integer.toString(c.getPosPrinterOptions().getDispense()));
                }
            } else {
                ppp.getPrintWidthTextField().setText(Integer.toString(AppDefaults.getInstance().getPosPrinterPrintWidth()));
                ppp.getLeftMarginField().setText(Integer.toString(AppDefaults.getInstance().getPosPrinterLeftMargin()));
                ppp.getScrollTextField().setText(Integer.toString(AppDefaults.getInstance().getPosPrinterScroll()));
            }

            DeviceConfiguration<SerialPort> mod = c.getModemConfiguration();

            if (mod != null) {
                deviceTypes.put(DeviceClass.Modem, mod.getDeviceType());
                devicePorts.put(DeviceClass.Modem, mod.getPort().getName());
                ports.put(mod.getPort().getName(), mod.getPort());
            }

            // USSD state: the configure box ends up selected when automatic USSD requests are off,
            // and the request text is shown as saved.
            modemPanel.getCheckBalanceCheckBox().setSelected(c.isUssdCheck());
            modemPanel.getSetSoftwareWatchDogCheckBox().setSelected(c.isSoftwareWatchDogUse());
            modemPanel.getConfigureUssdCheckBox().setSelected(c.getUssdRequest() != null);
            modemPanel.getUssdTextField().setText(c.getUssdRequest());
            modemPanel.getConfigureUssdCheckBox().setSelected(!c.isUssdAutoRequest());

            DeviceConfiguration<SerialPort> wtd = c.getWatchDogConfiguration();

            // Watchdog settings are read only when a watchdog device is configured. Each saved
            // channel becomes a combo item titled with the channel name, or with the
            // undefined-device name when the channel is null.
            if (wtd != null) {
                deviceTypes.put(DeviceClass.WatchDog, wtd.getDeviceType());
                devicePorts.put(DeviceClass.WatchDog, wtd.getPort().getName());
                ports.put(wtd.getPort().getName(), wtd.getPort());
                WatchDogSettings wds = c.getWatchDogSettings();

                if (wds != null && wds.getModemChannel() != null) {
                    watchDogPanel.getModemChannelTextField().setText(Integer.toString(wds.getModemChannel()));
                }

                if (wds != null && wds.getPcResetTimeout() != null) {
                    watchDogPanel.getRebootPcTimeoutTextField().setText(Integer.toString(wds.getPcResetTimeout()));
                }

                if (wds != null) {
                    for (Integer id : wds.getSwitchMap().keySet()) {
                        EventListener.Event.Channel chan = wds.getSwitchMap().get(id);

                        if (chan != null) {
                            watchDogSwitchMap.
                                    put(id, new ComboBoxItem(
                                        wds.getSwitchMap().get(id), NameExtractor.getComboBoxTitle(chan.
                                                                                                   toString())));
                        } else {
                            watchDogSwitchMap.put(id,
                                                  new ComboBoxItem(wds.getSwitchMap().get(
                                                      id), NameExtractor.getComboBoxTitle(NameExtractor.
                                                                                          getDeviceName(
                                                    null))));
                        }
                    }
                }
            }

            if (c.getCardModuleType() != null) {
                cardModulePanel.getTypeComboBox().setSelectedItem(new ComboBoxItem(c.getCardModuleType(),
                                                                                   null));

                if (cardModulePanel.getTypeComboBox().getSelectedItem() == null) {
                    cardModulePanel.getTypeComboBox().setSelectedIndex(0);
                }
            }

            DeviceConfiguration<SerialPort> cvd = c.getCvdConfiguration();

            if (cvd != null) {
                deviceTypes.put(DeviceClass.CardDispenser, cvd.getDeviceType());
                devicePorts.put(DeviceClass.CardDispenser, cvd.getPort().getName());
                ports.put(cvd.getPort().getName(), cvd.getPort());
            }

            CdmConfiguration cdm = c.getCdmConfiguration();

            // The cash dispenser configuration reads its type with getType, unlike the
            // DeviceConfiguration-based devices that use getDeviceType.
            if (cdm != null) {
                deviceTypes.put(DeviceClass.CashDispenser, cdm.getType());
                devicePorts.put(DeviceClass.CashDispenser, cdm.getPort().getName());
                ports.put(cdm.getPort().getName(), cdm.getPort());
            }

            if (c.getPresentConfiguration() != null) {
                PresentConfiguration prc = c.getPresentConfiguration();

                presentPanel.getTypeComboBox().setSelectedItem(new ComboBoxItem(prc.getType(),
                                                                                null));

                if (presentPanel.getTypeComboBox().getSelectedItem() == null) {
                    presentPanel.getTypeComboBox().setSelectedIndex(0);
                }

                // Host, port, driver and cost are restored only for the "NetworkModule" present
                // type, and only when it has network options.
                if ("NetworkModule".equals(prc.getType())) {
                    DispenserNetworkOptions pnc = c.getPresentConfiguration().getNetworkOptions();

                    if (pnc != null) {
                        NetworkPresentPanel npp = presentPanel.getNetworkPresentPanel();

                        if (prc.getOptions() != null) {
                            npp.getCostTextField().setText(Integer.toString(prc.getOptions().getCost()));
                        }

                        npp.getDriverComboBox().
                                setSelectedItem(new ComboBoxItem(
                                    c.getPresentConfiguration().getDriver(), null));

                        if (npp.getDriverComboBox().getSelectedItem() == null) {
                            npp.getDriverComboBox().setSelectedIndex(0);
                        }

                        npp.getHostTextField().setText(pnc.getHost());
                        npp.getPortTextField().setText("" + pnc.getPort());
                    }
                }
            }

            // Serial numbers are read from a separate store. Only non-null values are copied, so a
            // missing number leaves its field as it is.
            SerialNumbersStore store = ConfigurationSN.getInstance().getStore();

            if (store != null) {
                String serial = store.getSerial(SerialNumbersStore.Type.VALIDATOR);

                if (serial != null) {
                    serialNumbersPanel.getValidatorSNTextField().setText(serial);
                }

                serial = store.getSerial(SerialNumbersStore.Type.PRINTER);

                if (serial != null) {
                    serialNumbersPanel.getPrinterSNTextField().setText(serial);
                }

                serial = store.getSerial(SerialNumbersStore.Type.MODEM);

                if (serial != null) {
                    serialNumbersPanel.getModemSNTextField().setText(serial);
                }

                serial = store.getSerial(SerialNumbersStore.Type.FIRST_MONITOR);

                if (serial != null) {
                    serialNumbersPanel.getFirstMonitorSNTextField().setText(serial);
                }

                serial = store.getSerial(SerialNumbersStore.Type.SECOND_MONITOR);

                if (serial != null) {
                    serialNumbersPanel.getSecondMonitorSNTextField().setText(serial);
                }

                serial = store.getSerial(SerialNumbersStore.Type.TERMINAL);

                if (serial != null) {
                    serialNumbersPanel.getTerminalSNTextField().setText(serial);
                }
            }

            // Defaults when unset: on-top is selected, the cursor is hidden and rendering is
            // Quality. Any saved rendering other than Quality is shown as Performance.
            if (c.getOnTop() == null || c.getOnTop()) {
                otherPanel.getOnTopCheckBox().setSelected(true);
            }

            if (c.getShowCursor() != null && c.getShowCursor()) {
                otherPanel.getShowCursorCheckBox().setSelected(true);
            }

            if (c.getRendering() == null || c.getRendering() == Rendering.Quality) {
                otherPanel.getRenderingComboBox().
                        setSelectedItem(new ComboBoxItem(Rendering.Quality, null));
            } else {
                otherPanel.getRenderingComboBox().
                        setSelectedItem(new ComboBoxItem(Rendering.Performance,
                                                         null));
            }

            otherPanel.getScreenSizeComboBox().setSelectedItem(new ComboBoxItem(c.getScreenSize(),
                                                                                null));

            if (otherPanel.getScreenSizeComboBox().getSelectedItem() == null) {
                otherPanel.getScreenSizeComboBox().setSelectedIndex(0);
            }

            // updateGui always marks the form as modified, so the real state is set right after it
            // from guiModified.
            updateGui();
            setModifyState(guiModified);
        }

    }

    private class PortScannerListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            te.execute(new PortScannerTask());
        }

    }

    /**
     * The three map getters return the live fields, not copies. Listeners change the form's state
     * by writing to them directly.
     */
    @Override
    public Map<DeviceClass, DeviceType> getDeviceTypes() {
        return deviceTypes;
    }

    @Override
    public Map<String, SerialPort> getPorts() {
        return ports;
    }

    @Override
    public Map<DeviceClass, String> getDevicePorts() {
        return devicePorts;
    }

    /**
     * Created on first use and reused. The PortConfListener is attached only at creation, so it is
     * never added twice.
     */
    @Override
    public PortConfigurator getPortConfigurator() {
        if (portConfigurator == null) {
            portConfigurator = new PortConfigurator(getFrame(), true, this);
            portConfigurator.setLocationRelativeTo(null);
            portConfigurator.addListener(new PortConfListener(this));
        }

        return portConfigurator;
    }

    /**
     * Both keyboards are packed once at creation, and later calls reuse the same laid-out dialog.
     */
    @Override
    public DigitalKeyboardDialog getDigitalKeyboard() {
        if (digitalKeyboard == null) {
            digitalKeyboard = new DigitalKeyboardDialog(getFrame(), true);
            digitalKeyboard.setLocationRelativeTo(null);
            digitalKeyboard.pack();
        }

        return digitalKeyboard;
    }

    @Override
    public LetterKeyboardDialog getLetterKeyboard() {
        if (letterKeyboard == null) {
            letterKeyboard = new LetterKeyboardDialog(getFrame(), true);
            letterKeyboard.setLocationRelativeTo(null);
            letterKeyboard.pack();
        }

        return letterKeyboard;
    }

    /**
     * One info dialog is reused for every message. Each call replaces its text and makes it
     * visible. The dialog is modal.
     */
    @Override
    public InfoDialog getDialog(String text, boolean show) {
        if (infoDialog == null) {
            infoDialog = new InfoDialog(getFrame(), true);
            infoDialog.setLocationRelativeTo(null);
        }

        infoDialog.setText(text);
        infoDialog.setVisible(true);

        return infoDialog;
    }

    @Override
    public TestModemDialog getModemDialog() {
        if (testModemDialog == null) {
            testModemDialog = new TestModemDialog(getFrame(), true);
            testModemDialog.setLocationRelativeTo(null);
        }

        return testModemDialog;
    }

    @Override
    public TestCashinDialog getCashinDialog() {
        if (cashinDialog == null) {
            cashinDialog = new TestCashinDialog(getFrame(), true);
            cashinDialog.setLocationRelativeTo(null);
        }

        return cashinDialog;
    }

    @Override
    public SelectKeyStoreDialog getSelectKeyStoreDialog() {
        if (storeDialog == null) {
            storeDialog = new SelectKeyStoreDialog(getFrame(), true);
            storeDialog.setLocationRelativeTo(null);
            storeDialog.addListener(new LocalStoreListener(getFrame(), this));
        }

        return storeDialog;
    }

    /**
     * The key dialog is given the task executor as well, so it can run its own background work.
     */
    @Override
    public LoadKeyDialog getLoadKeyDialog() {
        if (loadKeyDialog == null) {
            loadKeyDialog = new LoadKeyDialog(getFrame(), true, this, te);
            loadKeyDialog.setLocationRelativeTo(null);
        }

        return loadKeyDialog;
    }

    /**
     * Returns the port object used for a device's serial settings. If the chosen port name is
     * serial, the stored SerialPort (with its configured parameters) is returned, or a new
     * SerialPort for that name if none is stored. A non-serial name, such as a USB port, or no
     * port at all gives null.
     */
    @Override
    public SerialPort getSerialPort(DeviceClass deviceClass) {
        String portName = devicePorts.get(deviceClass);

        if (portName != null && PortType.SerialPort.equals(PortScanner.suggestType(portName))) {
            SerialPort sp = ports.get(portName);

            if (sp == null) {
                sp = new SerialPort(portName);

            }

            return sp;
        }

        return null;
    }

    @Override
    public Map<DeviceClass, DeviceDescription> getDeviceNames() {
        return deviceNames;
    }

    /**
     * Writes the whole form into the Configuration singleton and saves it. Each device is stored
     * only when its type and port are both known and is cleared otherwise. Printer, barcode, card
     * module and present settings are cleared first and then rebuilt from the selections. Serial
     * numbers are written last, to their own store.
     */
    private class SaveConfigurationListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            log.info("=======================================================");
            log.info(B.get("main.save.devices") + deviceTypes);
            log.info(B.get("main.save.ports") + devicePorts);

            Configuration c = Configuration.getInstance();

            ConnectorConfiguration cc = c.getDefaultConnectorConfiguration();

            // Server and ports are written into the existing default connector's parameter map.
            // Without a connector, or with null parameters, these fields are not saved.
            if (cc != null && cc.getParams() != null) {
                cc.getParams().put("server", networkPanel.getServerAddressTextField().getText());
                cc.getParams().put("http-port", networkPanel.getHttpPortTextField().getText());
                cc.getParams().put("port", networkPanel.getHttpsPortTextField().getText());
            }

            c.setUseProxy(networkPanel.getUseProxyCheckBox().isSelected());
            c.setProxyHost(networkPanel.getProxyHostTextField().getText());
            c.setProxyPort(networkPanel.getProxyPortTextField().getText());
            c.setAuthProxy(networkPanel.getUseProxyAuthCheckBox().isSelected());
            c.setProxyUser(networkPanel.getProxyUserTextField().getText());
            c.setProxyPassword(networkPanel.getProxyPasswordTextField().getText());

            log.info(B.get("main.save.cashacceptor"));

            DeviceType dt = deviceTypes.get(DeviceClass.CashAcceptor);
            // getSerialPort gives null for an unset or non-serial port, which sends the device to
            // the clearing branch even when a type is chosen.
            SerialPort sp = getSerialPort(DeviceClass.CashAcceptor);

            if (sp != null && dt != null) {
                log.info(B.get("main.save.cashacceptor.add"));
                c.setCashAcceptorConfiguration(new DeviceConfiguration<>(dt, sp));
            } else {
                c.setCashAcceptorConfiguration(null);
                log.error(B.get("main.save.cashacceptor.skip"));
            }

            log.info(B.get("main.save.hopper"));
            dt = deviceTypes.get(DeviceClass.CoinDispenser);
            sp = getSerialPort(DeviceClass.CoinDispenser);

            if (sp != null && dt != null) {
                log.info(B.get("main.save.hopper.add"));
                c.setCoinHopperConfiguration(new DeviceConfiguration<>(dt, sp));
            } else {
                c.setCoinHopperConfiguration(null);
                log.error(B.get("main.save.hopper.skip"));
            }

            log.info(B.get("main.save.coinacceptor"));
            dt = deviceTypes.get(DeviceClass.CoinAcceptor);
            sp = getSerialPort(DeviceClass.CoinAcceptor);

            if (sp != null && dt != null) {
                log.info(B.get("main.save.coinacceptor.add"));
                c.setCoinAcceptorConfiguration(new DeviceConfiguration<>(dt, sp));
            } else {
                c.setCoinAcceptorConfiguration(null);
                log.error(B.get("main.save.coinacceptor.skip"));
            }

            log.info(B.get("main.save.cardreader"));

            DeviceDescription dd = deviceNames.get(DeviceClass.CardReader);
            String rp = devicePorts.get(DeviceClass.CardReader);
            // Card readers may use a serial or a USB port. Any non-serial port type is stored as a
            // UsbPort built from the port name.
            PortType rpt = PortScanner.suggestType(rp);

            if (dd != null && rp != null) {
                log.info(B.get("main.save.cardreader.add"));

                if (rpt == PortType.SerialPort) {
                    sp = getSerialPort(DeviceClass.CardReader);
                    c.setCardReaderConfiguration(new CardReaderConfiguration<Port>(dd.getType(),
                                                                                    sp));
                } else {
                    c.setCardReaderConfiguration(new CardReaderConfiguration<Port>(dd.getType(),
                                                                                    new UsbPort(rp)));
                }
            } else {
                c.setCardReaderConfiguration(null);
                log.error(B.get("main.save.cardreader.skip"));
            }

            log.info(B.get("main.save.pinpad"));
            dt = deviceTypes.get(DeviceClass.Pinpad);
            sp = getSerialPort(DeviceClass.Pinpad);

            if (sp != null && dt != null) {
                log.info(B.get("main.save.pinpad.add"));
                c.setPinpadConfiguration(new DeviceConfiguration<>(dt, sp));
            } else {
                c.setPinpadConfiguration(null);
                log.error(B.get("main.save.pinpad.skip"));
            }

            log.info(B.get("main.save.fcontroller"));
            dt = deviceTypes.get(DeviceClass.FiscalController);

            if (dt != null) {
                log.info(B.get("main.save.fcontroller.add"));
                c.setFiscalControllerConfiguration(new FiscalControllerConfiguration(dt,
                                                                                     fiscalControllerPanel.
                                                                                     getSerialSNTextField().getText()));
            } else {
                c.setFiscalControllerConfiguration(null);
                log.error(B.get("main.save.fcontroller.skip"));
            }

            log.info(B.get("main.save.proximity"));

            // With no proximity type selected, the proximity settings in the configuration are
            // left unchanged. The Rosan type stores only the trimmed MPPK path, and other types
            // store their serial reader configuration.
            if (proximityPanel.getTypesComboBox().getSelectedItem() != null) {
                ComboBoxItem item = (ComboBoxItem) proximityPanel.getTypesComboBox().getSelectedItem();
                DeviceType proximityType = (DeviceType) item.getObject();

                log.info(B.get("main.save.proximity.type") + proximityType);
                c.setProximityType(proximityType);

                if (proximityType == DeviceType.RosanProximityReader) {
                    c.setMppkPath(proximityPanel.getMppkPathTextField().getText().trim());
                } else {
                    dt = deviceTypes.get(DeviceClass.ProximityReader);
                    sp = getSerialPort(DeviceClass.ProximityReader);

                    if (sp != null && dt != null) {
                        c.setReaderConfiguration(new DeviceConfiguration<>(dt, sp));
                    } else {
                        c.setReaderConfiguration(null);
                    }
                }
            } else {
                log.error(B.get("main.save.proximity.skip"));
            }

            c.setBarcodeScannerType(null);
            c.setBarcodeScannerConfiguration(null);

            // Index 0 of the barcode type combo means no scanner. Keyboard-event scanners store
            // their input port name wrapped in a SerialPort together with their type.
            if (barcodePanel.getTypeComboBox().getSelectedIndex() != 0) {
                ComboBoxItem comboBoxItem = (ComboBoxItem) barcodePanel.getTypeComboBox().getSelectedItem();
                BarcodeScannerType bst = (BarcodeScannerType) comboBoxItem.getObject();

                c.setBarcodeScannerType(bst);

                if (bst == BarcodeScannerType.Serial) {
                    dt = deviceTypes.get(DeviceClass.BarcodeScanner);
                    sp = getSerialPort(DeviceClass.BarcodeScanner);

                    if (sp != null && dt != null) {
                        c.setBarcodeScannerConfiguration(new DeviceConfiguration<>(dt, sp));
                    }
                } else if (bst == BarcodeScannerType.KeyboardEvent) {
                    dt = deviceTypes.get(DeviceClass.BarcodeScanner);
                    sp = new SerialPort(devicePorts.get(DeviceClass.BarcodeScanner));
                    c.setBarcodeScannerConfiguration(new DeviceConfiguration<>(dt, sp));
                }
            }

            log.info(B.get("main.save.printer"));

            c.setPrinterClass(null);
            c.setPosPrinterConfiguration(null);
            c.setFiscalPrinterConfiguration(null);

            if (printerPanel.getTypeComboBox().getSelectedItem() != null) {
                ComboBoxItem item = (ComboBoxItem) printerPanel.getTypeComboBox().getSelectedItem();
                DeviceClass printerClass = (DeviceClass) item.getObject();

                log.info(B.get("main.save.printer.class") + printerClass);
                c.setPrinterClass(printerClass);
                c.setUsePaperNearEndSensor(printerPanel.getUsePaperNearEndSensor().isSelected());

                if (printerClass == DeviceClass.PosPrinter) {
                    dt = deviceTypes.get(DeviceClass.PosPrinter);
                    log.info(B.get("main.save.printer.type") + dt);

                    String port = devicePorts.get(DeviceClass.PosPrinter);
                    log.info(B.get("main.save.printer.port") + port);

                    // The port type decides how a POS printer's port is stored: as the configured
                    // SerialPort, or as a ParallelPort or UsbPort from the name. POS options and
                    // the print handler are saved even when the device is not.
                    PortType pt = PortScanner.suggestType(port);

                    log.info(B.get("main.save.printer.port.type") + pt);
                    boolean exist = false;

                    if (pt == PortType.SerialPort) {
                        sp = getSerialPort(DeviceClass.PosPrinter);

                        log.info(B.get("main.save.printer.port.param") + sp);

                        if (dt != null && sp != null) {
                            c.setPosPrinterConfiguration(new DeviceConfiguration<Port>(dt, sp));
                            exist = true;
                        } else {
                            log.error(B.get("main.save.printer.pos.skip"));
                        }
                    } else if (pt == PortType.ParallelPort) {
                        if (dt != null && port != null) {
                            c.setPosPrinterConfiguration(new DeviceConfiguration<Port>(dt, new ParallelPort(port)));

                            exist = true;
                        } else {
                            log.error(B.get("main.save.printer.pos.skip"));
                        }
                    } else if (pt == PortType.UsbPort) {
                        if (dt != null && port != null) {
                            c.setPosPrinterConfiguration(new DeviceConfiguration<Port>(dt, new UsbPort(port)));

                            exist = true;
                        } else {
                            log.error(B.get("main.save.printer.pos.skip"));
                        }
                    }

                    PosPrinterOptions ppo = Helper.extractPosPrinterOptions(ppp);

                    log.info(B.get("main.save.printer.pos.options") + ppo);
                    c.setPosPrinterOptions(ppo);

                    ComboBoxItem comboBoxItem = (ComboBoxItem) ppp.getHandlerComboBox().getSelectedItem();

                    c.setPrintHandler((String) comboBoxItem.getObject());

                } else if (printerClass == DeviceClass.FiscalPrinter) {
                    dt = deviceTypes.get(DeviceClass.FiscalPrinter);
                    sp = getSerialPort(DeviceClass.FiscalPrinter);

                    // The fiscal mode is saved only along with a valid device, but the KKM options
                    // are saved in any case.
                    if (sp != null && dt != null) {
                        log.info(B.get("main.save.printer.kkm.add"));
                        c.setFiscalPrinterConfiguration(new DeviceConfiguration<>(dt, sp));
                        c.setFiscalPrinterMode(fpp.getPrinterModeCheckBox().isSelected());
                    } else {
                        log.error(B.get("main.save.printer.kkm.skip"));
                    }

                    KkmOptions opt = Helper.extractOption(fpp);

                    log.info(B.get("main.save.printer.kkm.options") + opt);
                    c.setKkmOptions(opt);
                } else if (printerClass == DeviceClass.IppPrinter) {
                    IppPrinterPanel ipp = printerPanel.getIppPrinterPanel();
                    ComboBoxItem comboBoxItem = (ComboBoxItem) ipp.getPrintersComboBox().getSelectedItem();
                    String name = null;

                    if (comboBoxItem != null) {
                        name = (String) comboBoxItem.getObject();
                    }

                    log.info(B.get("main.save.printer.ipp.name") + name);
                    c.setIppPrinterName(name);

                    IppPrinterOptions opt = new IppPrinterOptions();

                    // Font size and scroll must be all digits. Otherwise 9 and 0 are used. For
                    // example "12" gives 12, while "12pt" or an empty field gives 9.
                    if (ipp.getFontSizeTextField().getText().matches("^\\d+$")) {
                        opt.setFontSize(Integer.parseInt(ipp.getFontSizeTextField().getText()));
                    } else {
                        opt.setFontSize(9);
                    }

                    if (ipp.getScrollTextField().getText().matches("^\\d+$")) {
                        opt.setScroll(Integer.parseInt(ipp.getScrollTextField().getText()));
                    } else {
                        opt.setScroll(0);
                    }

                    comboBoxItem = (ComboBoxItem) ipp.getFontsComboBox().getSelectedItem();

                    String fontFamily = null;

                    if (comboBoxItem != null) {
                        fontFamily = (String) comboBoxItem.getObject();
                    }

                    opt.setFontFamily(fontFamily);
                    c.setIppPrinterOptions(opt);
                }
            } else {
                log.error(B.get("main.save.printer.skip"));
            }

            dt = deviceTypes.get(DeviceClass.WatchDog);
            sp = getSerialPort(DeviceClass.WatchDog);

            if (sp != null && dt != null) {
                log.info(B.get("main.save.watchdog.add"));
                c.setWatchDogConfiguration(new DeviceConfiguration<>(dt, sp));

                WatchDogSettings wds = new WatchDogSettings();

                // An empty channel or timeout field is simply not set. Non-numeric text makes
                // parseInt throw, which leaves actionPerformed before updateConfiguration, so
                // nothing is saved.
                if (!watchDogPanel.getModemChannelTextField().getText().isEmpty()) {
                    wds.setModemChannel(Integer.parseInt(watchDogPanel.getModemChannelTextField().getText()));
                }

                if (!watchDogPanel.getRebootPcTimeoutTextField().getText().isEmpty()) {
                    wds.setPcResetTimeout(Integer.parseInt(watchDogPanel.getRebootPcTimeoutTextField().getText()));
                }

                // For types that allow remapping, the combo items in watchDogSwitchMap are turned
                // back into channel values keyed by id, and the settings are stored with them.
                if (WatchDogFactory.createDescriptor(dt).isAllowRemap()) {
                    Map<Integer, EventListener.Event.Channel> tmp = new HashMap<>();

                    for (Integer id : watchDogSwitchMap.keySet()) {
                        tmp.put(id, (EventListener.Event.Channel) watchDogSwitchMap.get(id).getObject());
                    }

                    wds.setSwitchMap(tmp);
                    c.setWatchDogSettings(wds);
                }
            } else {
                c.setWatchDogConfiguration(null);
                log.error(B.get("main.save.watchdog.skip"));
            }

            dt = deviceTypes.get(DeviceClass.Modem);
            sp = getSerialPort(DeviceClass.Modem);

            if (sp != null && dt != null) {
                log.info(B.get("main.save.modem.add"));
                c.setModemConfiguration(new DeviceConfiguration<>(dt, sp));
            } else {
                c.setModemConfiguration(null);
                log.error(B.get("main.save.modem.skip"));
            }

            c.setPppUse(networkPanel.getUseModemCheckBox().isSelected());

            // The connections combo must have a selection. Its object is the connection name, or
            // null for the undefined entry.
            ComboBoxItem cbi = (ComboBoxItem) networkPanel.getConnectionsComboBox().getSelectedItem();

            c.setPppName((String) cbi.getObject());
            c.setUssdCheck(modemPanel.getCheckBalanceCheckBox().isSelected());
            c.setSoftwareWatchDogUse(modemPanel.getSetSoftwareWatchDogCheckBox().isSelected());
            // Stored inverted from the checkbox, the mirror of how LoadConfTask shows it.
            c.setUssdAutoRequest(!modemPanel.getConfigureUssdCheckBox().isSelected());
            c.setUssdRequest(modemPanel.getUssdTextField().getText());

            c.setCardModuleType(null);

            // Index 0 of the card module and present type combos means none, so the values cleared
            // above stay null.
            if (cardModulePanel.getTypeComboBox().getSelectedIndex() != 0) {
                cbi = (ComboBoxItem) cardModulePanel.getTypeComboBox().getSelectedItem();

                String mt = (String) cbi.getObject();

                c.setCardModuleType(mt);
            }

            log.info(B.get("main.save.cvd"));
            dt = deviceTypes.get(DeviceClass.CardDispenser);
            sp = getSerialPort(DeviceClass.CardDispenser);

            if (sp != null && dt != null) {
                log.info(B.get("main.save.cvd.add"));
                c.setCvdConfiguration(new DeviceConfiguration<>(dt, sp));
            } else {
                c.setCvdConfiguration(null);
                log.error(B.get("main.save.cvd.skip"));
            }

            log.info(B.get("main.save.cdm"));
            dt = deviceTypes.get(DeviceClass.CashDispenser);
            sp = getSerialPort(DeviceClass.CashDispenser);

            if (sp != null && dt != null) {
                log.info(B.get("main.save.cdm.add"));
                // CdmConfiguration takes the port first and then the type, the opposite order of
                // DeviceConfiguration.
                c.setCdmConfiguration(new CdmConfiguration(sp, dt));
            } else {
                c.setCdmConfiguration(null);
                log.error(B.get("main.save.cdm.skip"));
            }

            c.setPresentConfiguration(null);

            if (presentPanel.getTypeComboBox().getSelectedIndex() != 0) {
                cbi = (ComboBoxItem) presentPanel.getTypeComboBox().getSelectedItem();

                String mn = (String) cbi.getObject();
                PresentConfiguration pc = new PresentConfiguration();

                pc.setType(mn);

                if ("NetworkModule".equals(mn)) {
                    NetworkPresentPanel npp = presentPanel.getNetworkPresentPanel();

                    // Empty cost, host or port fields are left unset. Non-numeric cost or port
                    // text makes parseInt throw before the configuration is saved.
                    if (npp.getCostTextField().getText().length() > 0) {
                        pc.setOptions(new DispenserOptions(Integer.parseInt(npp.getCostTextField().getText())));
                    }

                    cbi = (ComboBoxItem) npp.getDriverComboBox().getSelectedItem();

                    String driver = (String) cbi.getObject();
                    DispenserNetworkOptions pnc = new DispenserNetworkOptions();

                    pc.setDriver(driver);

                    if (npp.getHostTextField().getText().length() > 0) {
                        pnc.setHost(npp.getHostTextField().getText());
                    }

                    if (npp.getPortTextField().getText().length() > 0) {
                        pnc.setPort(Integer.parseInt(npp.getPortTextField().getText()));
                    }

                    pc.setNetworkOptions(pnc);
                }

                c.setPresentConfiguration(pc);
            }

            c.setOnTop(otherPanel.getOnTopCheckBox().isSelected());
            c.setShowCursor(otherPanel.getShowCursorCheckBox().isSelected());
            cbi = (ComboBoxItem) otherPanel.getScreenSizeComboBox().getSelectedItem();
            c.setScreenSize((String) cbi.getObject());
            cbi = (ComboBoxItem) otherPanel.getRenderingComboBox().getSelectedItem();
            c.setRendering((Rendering) cbi.getObject());

            // A ConfigurationException keeps the form marked as modified and shows the error
            // dialog. Other runtime exceptions are not caught here.
            try {
                c.updateConfiguration();
                getDialog(B.get("main.save.complete"), true);
                setModifyState(false);
            } catch (ConfigurationException ex) {
                setModifyState(true);
                getDialog(B.get("main.save.error"), true);
                log.error(ex, ex);
            }

            // Serial numbers are written after the configuration save, whether or not that save
            // succeeded.
            writeSerialNumbers();
        }

        /**
         * All six fields are stored as they are, empty strings included, replacing the store's
         * numbers. A write failure is only logged.
         */
        private void writeSerialNumbers() {
            String validatorSN = serialNumbersPanel.getValidatorSNTextField().getText();
            String printerSN = serialNumbersPanel.getPrinterSNTextField().getText();
            String modemSN = serialNumbersPanel.getModemSNTextField().getText();
            String firstMonSN = serialNumbersPanel.getFirstMonitorSNTextField().getText();
            String secMonSN = serialNumbersPanel.getSecondMonitorSNTextField().getText();
            String terminalSN = serialNumbersPanel.getTerminalSNTextField().getText();
            Map<SerialNumbersStore.Type, String> numbers = new EnumMap<>(SerialNumbersStore.Type.class);

            numbers.put(SerialNumbersStore.Type.VALIDATOR, validatorSN);
            numbers.put(SerialNumbersStore.Type.PRINTER, printerSN);
            numbers.put(SerialNumbersStore.Type.MODEM, modemSN);
            numbers.put(SerialNumbersStore.Type.FIRST_MONITOR, firstMonSN);
            numbers.put(SerialNumbersStore.Type.SECOND_MONITOR, secMonSN);
            numbers.put(SerialNumbersStore.Type.TERMINAL, terminalSN);
            ConfigurationSN.getInstance().getStore().setNumbers(numbers);

            try {
                ConfigurationSN.getInstance().writeStore();
            } catch (IOException ex) {
                log.error("Произошла ошибка при сохранении серийных номеров", ex);
            }
        }

    }

    /**
     * Fills the about tab from the optional trademark folder in the application home. The logo is
     * replaced only when the image there is exactly 350 by 100 pixels, the label's fixed size, and
     * any read error keeps the built-in logo. Properties are read as UTF-8. A missing or
     * unreadable file leaves them empty, so the built-in defaults apply.
     */
    private void initInfo() {
        Image img = null;

        try {
            img = ImageIO.read(new File(PathUtils.getAppHome() + File.separator
                    + "trademark" + File.separator + "logo.png"));
        } catch (IOException ex) {
        }

        if (img != null && img.getWidth(null) == 350 && img.getHeight(null) == 100) {
            imageLabel.setIcon(new ImageIcon(img));
        }

        Properties prop = new Properties();
        InputStreamReader isr = null;

        try {
            isr = new InputStreamReader(new FileInputStream(PathUtils.getAppHome() +
                                                            File.separator + "trademark" +
                                                            File.separator + "info.properties"),
                                        "utf-8");
            prop.load(isr);
        } catch (Throwable ex) {
        } finally {
            IOUtils.closeQuietly(isr);
        }

        String pr = prop.getProperty("homepage");

        if (pr != null) {
            appHomepageLabel.setText(pr);
        }

        pr = prop.getProperty("system", "Pay-logic");

        // The system name is put into the title resource's pattern as argument {0} with
        // MessageFormat.
        MessageFormat form = new MessageFormat(org.jdesktop.application.Application.getInstance(
                org.jdesktop.application.Application.class).getContext().getResourceMap(ApplicationView.class).getString("AppicationView.appTitleLabel.text"));

        appTitleLabel.setText(form.format(new Object[]{pr}));
        appVendorLabel.setText(prop.getProperty("vendor", "Soft-logic Inc."));
    }

    /**
     * Lets the application exit at once when there are no unsaved changes. Otherwise exit goes
     * ahead only if the user confirms with OK.
     */
    private class LocalExitListener implements org.jdesktop.application.Application.ExitListener {

        @Override
        public boolean canExit(EventObject event) {
            if (!modified) {
                return true;
            }

            return JOptionPane.showConfirmDialog(getFrame(), B.get(
                    "Application.question.exit"), B.get(
                    "Application.question.exit.title"), JOptionPane.
                    OK_CANCEL_OPTION)
                    == JOptionPane.OK_OPTION;
        }

        @Override
        public void willExit(EventObject event) {
        }
    }

    /**
     * Opens the key-store selection dialog, creating it on first use through its getter.
     */
    private class OpenStoreListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            getSelectKeyStoreDialog().setVisible(true);
        }

    }

    /**
     * Builds the window's component tree. The order of the addTab calls sets the tab indices 0 to
     * 18 that the constructor's removal block depends on. Any tab added, removed or moved here
     * needs those numbers changed.
     */
    private void initComponents() {
mainPanel = new JPanel();
tabbedPane = new JTabbedPane();
mainTabPanel = new JPanel();
cashTabPanel = new JPanel();
coinTabPanel = new JPanel();
cdmTabPanel = new JPanel();
coinHopperTabPanel = new JPanel();
printerTabPanel = new JPanel();
modemTabPanel = new JPanel();
wdTabPanel = new JPanel();
barcodeTabPanel = new JPanel();
cardTabPanel = new JPanel();
pinpadTabPanel = new JPanel();
proximityTabPanel = new JPanel();
cardModuleTabPanel = new JPanel();
presentTabPanel = new JPanel();
cvdTabPanel = new JPanel();
otherTabPanel = new JPanel();
aboutTabPanel = new JPanel();
appTitleLabel = new JLabel();
snTabPanel = new JPanel();
fiscalControllerTabPanel = new JPanel();
JLabel versionLabel = new JLabel();
javaLabel = new JLabel();
jLabel2 = new JLabel();
buildDateLabel = new JLabel();
appHomepageLabel = new JXHyperlink();
imageLabel = new JLabel();
JLabel appDescLabel = new JLabel();
appVendorLabel = new JLabel();
JLabel homepageLabel = new JLabel();
JLabel appVersionLabel = new JLabel();
JLabel vendorLabel = new JLabel();
jLabel4 = new JLabel();
jSeparator1 = new JSeparator();
statusPanel = new JPanel();
JSeparator statusPanelSeparator = new JSeparator();
statusMessageLabel = new JLabel();
statusAnimationLabel = new JLabel();
progressBar = new JProgressBar();
queueLabel = new JLabel();
sizeLabel = new JLabel();

mainPanel.setMinimumSize(new Dimension(700, 500));
mainPanel.setLayout(new BorderLayout());

// Policy value 1 is JTabbedPane.SCROLL_TAB_LAYOUT, so tabs stay in one scrollable row instead of
// wrapping.
tabbedPane.setTabLayoutPolicy(1);
tabbedPane.setFont(new Font("Tahoma", 0, 14));

mainTabPanel.setLayout(new BorderLayout());

// Resource map for ApplicationView, the source of the tab icons, titles and label texts below.
ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(org.jdesktop.application.Application.class).getContext().getResourceMap(ApplicationView.class);
// Most tabs have only an icon and an empty title. The cash dispenser, card dispenser, fiscal
// controller, other and serial-numbers tabs use a text title from resources instead.
tabbedPane.addTab("", resourceMap.getIcon("mainTabPanel.TabConstraints.tabIcon"), mainTabPanel);

cashTabPanel.setLayout(new BorderLayout());
tabbedPane.addTab("", resourceMap.getIcon("AppicationView.cashTabPanel.TabConstraints.tabIcon"), cashTabPanel);

coinTabPanel.setLayout(new BorderLayout());
tabbedPane.addTab("", resourceMap.getIcon("coinTabPanel.TabConstraints.tabIcon"), coinTabPanel);

cdmTabPanel.setLayout(new BorderLayout());
tabbedPane.addTab(resourceMap.getString("cdmTabPanel.TabConstraints.tabTitle"), cdmTabPanel);

coinHopperTabPanel.setLayout(new BorderLayout());
tabbedPane.addTab("", resourceMap.getIcon("coinHopperTabPanel.TabConstraints.tabIcon"), coinHopperTabPanel);

printerTabPanel.setLayout(new BorderLayout());
tabbedPane.addTab("", resourceMap.getIcon("printerTabPanel.TabConstraints.tabIcon"), printerTabPanel);

modemTabPanel.setLayout(new BorderLayout());
tabbedPane.addTab("", resourceMap.getIcon("modemTabPanel.TabConstraints.tabIcon"), modemTabPanel);

wdTabPanel.setLayout(new BorderLayout());
tabbedPane.addTab("", resourceMap.getIcon("wdTabPanel.TabConstraints.tabIcon"), wdTabPanel);

barcodeTabPanel.setLayout(new BorderLayout());
tabbedPane.addTab("", resourceMap.getIcon("barcodeTabPanel.TabConstraints.tabIcon"), barcodeTabPanel);

cardTabPanel.setLayout(new BorderLayout());
tabbedPane.addTab("", resourceMap.getIcon("cardTabPanel.TabConstraints.tabIcon"), cardTabPanel);

pinpadTabPanel.setLayout(new BorderLayout());
tabbedPane.addTab("", resourceMap.getIcon("pinpadTabPanel.TabConstraints.tabIcon"), pinpadTabPanel);

proximityTabPanel.setLayout(new BorderLayout());
tabbedPane.addTab("", resourceMap.getIcon("proximityTabPanel.TabConstraints.tabIcon"), proximityTabPanel);

cardModuleTabPanel.setLayout(new BorderLayout());
tabbedPane.addTab("", resourceMap.getIcon("cardModuleTabPanel.TabConstraints.tabIcon"), cardModuleTabPanel);

presentTabPanel.setLayout(new BorderLayout());
tabbedPane.addTab("", resourceMap.getIcon("presentTabPanel.TabConstraints.tabIcon"), presentTabPanel);

cvdTabPanel.setLayout(new BorderLayout());
tabbedPane.addTab(resourceMap.getString("AppicationView.cvdTabPanel.TabConstraints.tabTitle"), cvdTabPanel);
cvdTabPanel.getAccessibleContext().setAccessibleName("");

fiscalControllerTabPanel.setLayout(new BorderLayout());
tabbedPane.addTab(resourceMap.getString("AppicationView.fiscalControllerTabPanel.TabConstraints.tabTitle"), fiscalControllerTabPanel);

otherTabPanel.setLayout(new BorderLayout());
tabbedPane.addTab(resourceMap.getString("AppicationView.otherTabPanel.TabConstraints.tabTitle"), otherTabPanel);

snTabPanel.setLayout(new BorderLayout());
tabbedPane.addTab(resourceMap.getString("AppicationView.snTabPanel.TabConstraints.tabTitle"), snTabPanel);

aboutTabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

// Font style 1 is Font.BOLD. The 0 used for the tab and progress fonts is Font.PLAIN.
appTitleLabel.setFont(new Font("Tahoma", 1, 14));
appTitleLabel.setText(resourceMap.getString("AppicationView.appTitleLabel.text")); // NOI18N

versionLabel.setText(resourceMap.getString("AppicationView.versionLabel.text")); // NOI18N

javaLabel.setText(resourceMap.getString("AppicationView.javaLabel.text")); // NOI18N

jLabel2.setText("01.08.2011");

buildDateLabel.setText(resourceMap.getString("AppicationView.buildDateLabel.text")); // NOI18N

// The homepage link runs the action named "openSite" from this view's action map.
ApplicationActionMap applicationActionMap = org.jdesktop.application.Application.getInstance(org.jdesktop.application.Application.class).getContext().getActionMap(ApplicationView.class, this);
appHomepageLabel.setAction(applicationActionMap.get("openSite"));
appHomepageLabel.setText(resourceMap.getString("AppicationView.appHomepageLabel.text"));

imageLabel.setMinimumSize(new Dimension(350, 100));
imageLabel.setPreferredSize(new Dimension(350, 100));

appDescLabel.setText(resourceMap.getString("AppicationView.appDescLabel.text")); // NOI18N
// Value 1 is SwingConstants.TOP, so a multi-line description starts at the top of its cell.
appDescLabel.setVerticalAlignment(1);

appVendorLabel.setText(resourceMap.getString("AppicationView.appVendorLabel.text")); // NOI18N

homepageLabel.setText(resourceMap.getString("AppicationView.homepageLabel.text")); // NOI18N

appVersionLabel.setText("2.5");

vendorLabel.setText(resourceMap.getString("AppicationView.vendorLabel.text")); // NOI18N

jLabel4.setText(SystemProp.getJavaVersion());

GroupLayout aboutTabPanelLayout = new GroupLayout(aboutTabPanel);
aboutTabPanel.setLayout(aboutTabPanelLayout);
// In these GroupLayout calls -1 is DEFAULT_SIZE, -2 is PREFERRED_SIZE and 32767 is
// Short.MAX_VALUE, meaning the component may grow without limit.
aboutTabPanelLayout.setHorizontalGroup(
    aboutTabPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    .addGroup(aboutTabPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(aboutTabPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSeparator1, -1, 759, 32767)
            .addGroup(aboutTabPanelLayout.createSequentialGroup()
                .addComponent(imageLabel, -1, -1, 32767)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(aboutTabPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(appDescLabel, -1, 397, 32767)
                    .addComponent(appTitleLabel, -1, 397, 32767))
            )
            .addGroup(aboutTabPanelLayout.createSequentialGroup()
                .addGroup(aboutTabPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(buildDateLabel, -1, -1, 32767)
                    .addComponent(vendorLabel, -1, -1, 32767)
                    .addComponent(homepageLabel, -1, -1, 32767)
                    .addComponent(javaLabel, -1, -1, 32767)
                    .addComponent(versionLabel, -1, -1, 32767)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(aboutTabPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabel4, -1, -1, 32767)
                    .addComponent(appHomepageLabel, -1, -1, 32767)
                    .addComponent(jLabel2, -1, 102, 32767)
                    .addComponent(appVendorLabel, -1, -1, 32767)
                    .addComponent(appVersionLabel, -1, 246, 32767)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 335, 32767)
            )
        )
        .addContainerGap()
    )
);
aboutTabPanelLayout.setVerticalGroup(
    aboutTabPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    .addGroup(aboutTabPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(aboutTabPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(imageLabel, -1, 101, 32767)
            .addGroup(aboutTabPanelLayout.createSequentialGroup()
                .addComponent(appTitleLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(appDescLabel, -2, -1, -2)
            )
        )
        .addGap(18, 18, 18)
        .addComponent(jSeparator1, -2, -1, -2)
        .addGap(18, 18, 18)
        .addGroup(aboutTabPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(versionLabel, -2, 20, -2)
            .addComponent(appVersionLabel, -2, 20, -2)
        )
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(aboutTabPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(buildDateLabel, -2, 20, -2)
            .addComponent(jLabel2, -2, 20, -2)
        )
        .addGap(6, 6, 6)
        .addGroup(aboutTabPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(vendorLabel, -2, 20, -2)
            .addComponent(appVendorLabel, -2, 20, -2)
        )
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(aboutTabPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(homepageLabel, -2, 20, -2)
            .addComponent(appHomepageLabel, -2, 20, -2)
        )
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(aboutTabPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(javaLabel, -2, 20, -2)
            .addComponent(jLabel4, -2, 20, -2)
        )
        .addContainerGap(163, 32767)
    )
);

// The about tab is added last, which makes it index 18, the first index the constructor's removal
// block checks.
tabbedPane.addTab("", resourceMap.getIcon("aboutTabPanel.TabConstraints.tabIcon"), aboutTabPanel);

mainPanel.add(tabbedPane, "Center");

statusPanel.setPreferredSize(new Dimension(800, 30));

// Value 2 is SwingConstants.LEFT.
statusAnimationLabel.setHorizontalAlignment(2);

progressBar.setFont(new Font("Tahoma", 0, 12));

queueLabel.setFont(new Font("Tahoma", 1, 11));
queueLabel.setText(resourceMap.getString("Application.queueLabel.text")); // NOI18N

sizeLabel.setFont(new Font("Tahoma", 1, 11));
// The pending-operation count starts at "0" and is set by LoadConfTask.
sizeLabel.setText("0");

GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
statusPanel.setLayout(statusPanelLayout);
statusPanelLayout.setHorizontalGroup(
    statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    .addComponent(statusPanelSeparator, -1, 796, 32767)
    .addGroup(statusPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(statusMessageLabel)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 772, 32767)
        .addComponent(statusAnimationLabel)
        .addContainerGap()
    )
    .addGroup(GroupLayout.Alignment.TRAILING, statusPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(queueLabel)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(sizeLabel)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 424, 32767)
        .addComponent(progressBar, -2, -1, -2)
        .addGap(15, 15, 15)
    )
);
statusPanelLayout.setVerticalGroup(
    statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    .addGroup(statusPanelLayout.createSequentialGroup()
        .addComponent(statusPanelSeparator, -2, 2, -2)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, 32767)
        .addGroup(statusPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addGroup(statusPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(queueLabel)
                    .addComponent(sizeLabel)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, 32767)
                .addGroup(statusPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(statusMessageLabel)
                    .addComponent(statusAnimationLabel)
                )
                .addGap(3, 3, 3)
            )
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addComponent(progressBar, -2, -1, -2)
                .addContainerGap()
            )
        )
    )
);

// Hands the built panel and the status bar to FrameView, which places them in the application
// frame.
setComponent(mainPanel);
setStatusBar(statusPanel);
}

    private JPanel mainPanel;
    private JPanel aboutTabPanel;
    private JXHyperlink appHomepageLabel;
    private JLabel appTitleLabel;
    private JLabel appVendorLabel;
    private JPanel barcodeTabPanel;
    private JLabel buildDateLabel;
    private JPanel cardModuleTabPanel;
    private JPanel cardTabPanel;
    private JPanel cashTabPanel;
    private JPanel cdmTabPanel;
    private JPanel coinHopperTabPanel;
    private JPanel coinTabPanel;
    private JPanel cvdTabPanel;
    private JLabel imageLabel;
    private JLabel jLabel2;
    private JLabel jLabel4;
    private JSeparator jSeparator1;
    private JLabel javaLabel;
    private JPanel mainTabPanel;
    private JPanel modemTabPanel;
    private JPanel otherTabPanel;
    private JPanel pinpadTabPanel;
    private JPanel fiscalControllerTabPanel;
    private JPanel presentTabPanel;
    private JPanel printerTabPanel;
    private JProgressBar progressBar;
    private JPanel proximityTabPanel;
    private JLabel queueLabel;
    private JLabel sizeLabel;
    private JLabel statusAnimationLabel;
    private JLabel statusMessageLabel;
    private JPanel statusPanel;
    private JTabbedPane tabbedPane;
    private JPanel wdTabPanel;
    private JPanel snTabPanel;
    private JDialog aboutBox;

    /**
     * Creates a logger that writes only to its own daily rolling file. Turning off additivity
     * keeps its messages out of the parent loggers' appenders. For example path "add/scanner"
     * writes to log/add/scanner.log under the application path, and each earlier day's file gets a
     * ".yyyy-MM-dd" suffix.
     */
    private Logger createLogger(String name, String path) {
        Logger itemLogger = Logger.getLogger(name);
        itemLogger.setAdditivity(false);
        itemLogger.setLevel(Level.DEBUG);

        DailyRollingFileAppender drfa = new DailyRollingFileAppender();

        drfa.setEncoding("UTF-8");
        drfa.setLayout(new PatternLayout("%d{ABSOLUTE} %5p [%t] %m%n"));
        drfa.setFile(PathUtils.getPath("/log/" + path + ".log"));
        drfa.setDatePattern("'.'yyyy-MM-dd");
        // The appender opens its file only when activateOptions is called, so it must come before
        // the appender is attached. If opening fails, the exception propagates to the
        // constructor's fallback.
        drfa.activateOptions();
        itemLogger.addAppender(drfa);

        return itemLogger;
    }

}
