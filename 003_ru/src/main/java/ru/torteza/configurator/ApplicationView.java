/*
 * Builds and drives the main window of a device configurator. It creates one tab per device kind,
 * wires each tab's buttons and fields to listeners, loads the saved configuration into the
 * controls and writes the controls back when any Save button is pressed. Three maps hold the
 * current choice for each DeviceClass and are shared with the listeners through getters:
 * deviceTypes, devicePorts and the SerialPort cache ports. LoadConfTask fills them from
 * AppConfiguration, processScanResult fills them from a hardware scan, and
 * SaveConfigurationListener reads them back; updateGui pushes them into the combo boxes and button
 * states. The constructor queues three startup tasks at its very end, after all wiring: IPP
 * printer setup, a port scan and the configuration load.
 */
package ru.torteza.configurator;

import java.awt.Dimension;
import java.awt.EventQueue;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

import ru.torteza.app.configuration.AppConfiguration;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.ConfigurationException;
import ru.torteza.app.configuration.DeviceBinding;
import ru.torteza.app.configuration.DeviceIdentity;
import ru.torteza.app.configuration.DevicePort;
import ru.torteza.app.configuration.DevicePortConfig;
import ru.torteza.app.configuration.DeviceSettings;
import ru.torteza.app.configuration.SerialNumbersStorage;
import ru.torteza.app.configuration.SerialNumbersStore;
import ru.torteza.app.configuration.SystemProperties;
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
import ru.torteza.configurator.resources.Messages;
import ru.torteza.configurator.serial.PortConfigurator;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.configurator.utils.PSU;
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
import ru.torteza.keyclient.Checksum;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.srv.connector.ConnectorConfiguration2;
import ru.torteza.srv.connector.ConnectorType;
import ru.torteza.srv.queue.QueueStore;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.IconLoader;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.PortBlacklist;

/**
 * Основное представление программы.
 */
public class ApplicationView extends FrameView implements LazyInitializator {

    /**
     * One panel per tab. Each is created in the constructor, wired to its listeners and added to
     * the tab container that initComponents made; being final, each must be assigned there.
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
     * Port names from the last PortScannerTask run, written in its execute step and read in
     * onResult. A scan that throws part way keeps the arrays it had not yet reassigned, which are
     * null before the first success.
     */
    private String[] serialPorts;
    private String[] parallelPorts;
    private String[] usbPorts;
    /**
     * Names returned by PSU.scan for input-type ports; they feed only the keyboard-event barcode
     * sub-panel's port combo.
     */
    private String[] inputPorts;
    /**
     * Task executor for this window, built from the frame and the one-thread executorService; the
     * startup tasks, port rescans and several test listeners go through it.
     */
    private final TaskExecutor te;
    /**
     * Created on the first call to getPortConfigurator and reused afterwards; the keyboard and
     * dialog fields below follow the same create-once pattern.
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
     * Cache of SerialPort objects by port name, carrying the speed and framing read from the
     * configuration or found by a scan. getSerialPort prefers an entry here over a new port, so
     * saved parameters survive a save.
     */
    private final Map<String, SerialPort> ports;
    /**
     * Port name chosen for each device class. A missing key means no port, which disables that
     * tab's port-settings and test buttons in updateGui.
     */
    private final Map<DeviceClass, String> devicePorts;
    /**
     * Device type chosen for each class; together with devicePorts it decides whether a device is
     * written on save. The WatchDog entry may be the Software type that updateGui mirrors from the
     * modem.
     */
    private final Map<DeviceClass, DeviceType> deviceTypes;
    /**
     * Holds only the card reader, which is identified by a DeviceDescription looked up in
     * deviceDescs rather than by a DeviceType.
     */
    private final Map<DeviceClass, DeviceDescription> deviceNames;
    /**
     * Known device descriptions keyed by getType(), filled once in the constructor from
     * HardwareLookup plus a smartcardio entry; used to turn a stored or scanned reader name back
     * into a description.
     */
    private final Map<String, DeviceDescription> deviceDescs;
    /**
     * Watchdog switch id to the channel item picked for it. Filled from stored WatchDogSettings,
     * shared with WatchDogChangeListener and MappingChannelSelectedListener, replayed into the
     * mapping table by updateGui and turned into a channel map on save.
     */
    private final Map<Integer, ComboBoxItem> watchDogSwitchMap;
    /**
     * Pool with exactly one thread, so work submitted to it runs one item at a time. It is shared
     * by the task executor, the all-hardware scanner, the connection test and the fiscal
     * controller scan.
     */
    private final ExecutorService executorService;
    /**
     * Not final because the constructor falls back to a plain named logger when the file-backed
     * one cannot be built.
     */
    private Logger log;
    /**
     * Obtained once from ManagerFactory. It supplies the dial-up connection list and is handed to
     * the connect, disconnect, hardware scan and modem test listeners.
     */
    private final ConnectionManager connectionManager;
    /**
     * POS printer sub-panel; updateGui fetches it again from printerPanel before each use.
     */
    private PosPrinterPanel ppp;
    private final FiscalPrinterPanel fpp;
    /**
     * IPP printer sub-panel; LoadConfTask fetches it again from printerPanel before applying the
     * stored IPP settings.
     */
    private IppPrinterPanel ipp;
    /**
     * True while the controls hold changes that have not been saved; LocalExitListener reads it to
     * decide whether to ask before quitting.
     */
    private boolean modified;

    /**
     * Builds the window in a fixed order: generated layout, then the panels and their listeners,
     * then tab pruning, keyboard icons, the shared maps and the device catalogue, and finally
     * three queued startup tasks and the about-tab branding. Later steps rely on earlier ones; for
     * example, the 16-pixel icon block needs the three panels created just before it.
     */
    public ApplicationView(SingleFrameApplication app) {
        super(app);

        // Has to run first: it creates tabbedPane, every tab container and the labels that the
        // following lines fill or remove.
        initComponents();

        // Default logo; initInfo may swap it for a branded image of the required size.
        imageLabel.setIcon(IconLoader.loadIcon("/icon/logo.png"));

        // Either icon is null if its resource is missing. Each later use is guarded, so the
        // buttons then keep their text captions.
        Icon kbd16 = IconLoader.loadIcon("/icon/x16/keyboard.png");
        Icon kbd32 = IconLoader.loadIcon("/icon/x32/keyboard.png");

        // Lets LocalExitListener stop the application from closing while modified is true.
        getApplication().addExitListener(new LocalExitListener());

        getFrame().setMinimumSize(new Dimension(1024, 740));

        // Scan messages go to their own daily log file. If the appender cannot be set up, for
        // example because the log folder cannot be written, the named logger is used with log4j's
        // existing global setup.
        try {
            log = createLogger("scanner", "add/scanner");
        } catch (Exception e) {
            log = Logger.getLogger("scanner");
        }
        //instantiating a fixed thread pool for executions
        this.executorService = Executors.newFixedThreadPool(1);

        // исполнитель задач окна
        this.te = new TaskExecutor(getFrame(), executorService);

        // These three panels are created before the others because the 16-pixel icon block below
        // replaces the captions of their edit buttons.
        networkPanel = new NetworkPanel();
        serialNumbersPanel = new SerialNumbersPanel();
        fiscalControllerPanel = new FiscalControllerPanel(this);

        // Turns each edit button into an icon-only button; without the icon each button keeps its
        // caption.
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

        // global listeners
        ExitListener el = new ExitListener(getApplication());
        // The manager must exist before the connections combo can be filled below. The
        // ExitListener created just above is one instance shared by every tab's exit button.
        connectionManager = ManagerFactory.getInstance().getManager();

        log.info(Messages.get("main.conn"));
        // A null array from the manager is treated as failure, and the manager's last error is
        // logged.
        String[] connections = connectionManager.getConnectionsList();
        log.info(Messages.get("main.conn.avaliable") + Arrays.toString(connections));
        // The model starts with an undefined entry at index 0, so connections A and B give
        // [undefined, A, B]. LoadConfTask falls back to that index when the stored connection name
        // is not in the list.
        if (connections != null) {
            List<ComboBoxItem> model = new LinkedList<ComboBoxItem>();
            model.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
            for (String name : connections) {
                model.add(new ComboBoxItem(name, NameExtractor.getComboBoxTitle(name)));
            }
            networkPanel.getConnectionsComboBox().setModel(new DefaultComboBoxModel(model.toArray(new ComboBoxItem[model.size()])));
        } else {
            // On failure the combo keeps the model it had from the form, and only the error code
            // is logged.
            log.error(Messages.get("main.conn.errcode") + connectionManager.getLastError());
        }

        DisconnectListener disconnectListener = new DisconnectListener(this, te, connectionManager);
        // One all-hardware scanner serves every scan button. The port blacklist is loaded once
        // here and handed to it.
        ScanAllHardwareListener sahl = new ScanAllHardwareListener(getFrame(), executorService, this, connectionManager, PortBlacklist.loadPortBlacklist(log));

        // Created before the watchdog listeners below, which receive this same map instance.
        watchDogSwitchMap = new HashMap<Integer, ComboBoxItem>();

        //network
        networkPanel.getLoadKeyButton().addActionListener(new OpenStoreListener());
        // The main-tab scan passes null where the device tabs pass their own DeviceClass.
        networkPanel.getScanHardwareButton().addActionListener(new ScanListener(null, sahl));
        // The connection test gets the executor directly instead of the task executor.
        networkPanel.getTestConnectionButton()
                .addActionListener(new TestConnectionListener(getFrame(), networkPanel, this, executorService));
        // Every tab has its own Save button with a new SaveConfigurationListener, and each one
        // saves the whole configuration, not just that tab.
        networkPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        networkPanel.getConnectButton().addActionListener(new ConnectListener(this, te, networkPanel, connectionManager));
        networkPanel.getDisconnectButton().addActionListener(disconnectListener);
        networkPanel.getExitButton().addActionListener(el);
        networkPanel.getSyncTimeButton().addActionListener(new SyncTimeListener(this, networkPanel, te));

        // Each IntegerEditListener receives two numbers, the label text as a caption, the target
        // field and this view, which supplies the on-screen keyboards. The HTTP, HTTPS and proxy
        // port editors all get the pair 0 and 65000.
        networkPanel.getHttpPortButton().addActionListener(
                new IntegerEditListener(0, 65000, networkPanel.getHttpPortLabel().getText(), networkPanel.getHttpPortTextField(), this));
        networkPanel.getHttpsPortButton().addActionListener(
                new IntegerEditListener(0, 65000, networkPanel.getHttpsPortLabel().getText(), networkPanel.getHttpsPortTextField(), this));
        // TextEditListener takes the caption, the target field, a number and this view. The number
        // is 50 for most fields here, 30 for the module host fields and 8 for the fiscal printer
        // passwords.
        networkPanel.getServerAddressButton().addActionListener(
                new TextEditListener(networkPanel.getServerAddressLabel().getText(), networkPanel.getServerAddressTextField(), 50, this));

        // Each of these check boxes reports changes to an UpdateGuiListener bound to this view.
        // The enable rules they feed are the ones in updateGui's network section.
        networkPanel.getUseModemCheckBox().addItemListener(new UpdateGuiListener(this));
        networkPanel.getUseProxyCheckBox().addItemListener(new UpdateGuiListener(this));
        networkPanel.getUseProxyAuthCheckBox().addItemListener(new UpdateGuiListener(this));

        networkPanel.getProxyHostButton().addActionListener(
                new TextEditListener(networkPanel.getProxyHostLabel().getText(), networkPanel.getProxyHostTextField(), 50, this));
        networkPanel.getProxyPortButton().addActionListener(
                new IntegerEditListener(0, 65000, networkPanel.getProxyPortLabel().getText(), networkPanel.getProxyPortTextField(), this));
        networkPanel.getProxyUserButton().addActionListener(
                new TextEditListener(networkPanel.getProxyUserLabel().getText(), networkPanel.getProxyUserTextField(), 50, this));
        networkPanel.getProxyPasswordButton().addActionListener(
                new TextEditListener(networkPanel.getProxyPasswordLabel().getText(), networkPanel.getProxyPasswordTextField(), 50, this));
        networkPanel.getConnectionsComboBox().addItemListener(new ChangeItemListener(this));

        // Each text field's document gets its own ChangeDocumentListener bound to this view, so
        // typing in any of them reaches the view.
        networkPanel.getProxyHostTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        networkPanel.getProxyPortTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        networkPanel.getProxyUserTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        networkPanel.getProxyPasswordTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        networkPanel.getServerAddressTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        networkPanel.getHttpsPortTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        networkPanel.getHttpPortTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));

        // Panels go into the containers that initComponents added to tabbedPane; the network
        // panel's container sits at tab index 0.
        mainTabPanel.add(networkPanel);
        //cash
        validatorPanel = new ValidatorPanel();
        // Device tabs follow one pattern: a scan button limited to their DeviceClass, a
        // port-details button, port and type combo listeners, a port rescan button, save and exit.
        // The cash acceptor also has test and work buttons.
        validatorPanel.getScanValidatorButton().addActionListener(new ScanListener(DeviceClass.CashAcceptor, sahl));
        validatorPanel.getPortConfButton().addActionListener(new PortDetailsListener(DeviceClass.CashAcceptor, this));
        validatorPanel.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.CashAcceptor, this));
        // PortScannerListener queues a new PortScannerTask, which rebuilds the port combos of
        // every tab, not only this one.
        validatorPanel.getScanPortsButton().addActionListener(new PortScannerListener());
        validatorPanel.getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.CashAcceptor));
        validatorPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        validatorPanel.getTestButton().addActionListener(new TestValidatorListener(this, validatorPanel, te));
        // The cash and coin acceptors use the same TestValidatorWorkListener class, told apart
        // only by the DeviceClass argument.
        validatorPanel.getWorkButton().addActionListener(new TestValidatorWorkListener(this, DeviceClass.CashAcceptor));
        validatorPanel.getExitButton().addActionListener(el);
        cashTabPanel.add(validatorPanel);
        //cvd
        cvdPanel = new CvdPanel();
        // Card dispenser tab: the same pattern, without test buttons.
        cvdPanel.getScanCvdButton().addActionListener(new ScanListener(DeviceClass.CardDispenser, sahl));
        cvdPanel.getPortConfButton().addActionListener(new PortDetailsListener(DeviceClass.CardDispenser, this));
        cvdPanel.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.CardDispenser, this));
        cvdPanel.getScanPortsButton().addActionListener(new PortScannerListener());
        cvdPanel.getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.CardDispenser));
        cvdPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        cvdPanel.getExitButton().addActionListener(el);
        cvdTabPanel.add(cvdPanel);

        //cdm
        cdmPanel = new CdmPanel();
        // Cash dispenser tab: its scan button getter has the same name as the one on the card
        // dispenser panel.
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

        // The card reader tab gets no port rescan listener here. Its type combo holds
        // descriptions, which updateGui selects from deviceNames.
        readerPanel = new CardReaderPanel();
        readerPanel.getScanReaderButton().addActionListener(new ScanListener(DeviceClass.CardReader, sahl));
        readerPanel.getPortConfButton().addActionListener(new PortDetailsListener(DeviceClass.CardReader, this));
        readerPanel.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.CardReader, this));
        readerPanel.getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.CardReader));
        readerPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        readerPanel.getExitButton().addActionListener(el);
        cardTabPanel.add(readerPanel);

        // The printer tab holds three sub-panels (POS, fiscal and IPP) behind one type combo. The
        // port-details listener is handed that combo so that it knows which printer class is
        // meant.
        printerPanel = new PrinterPanel(this);
        printerPanel.getPortConfButton().addActionListener(new PrinterPortDetailsListener(printerPanel.getTypeComboBox(), this));
        printerPanel.getScanPrinterButton().addActionListener(new ScanPrinterListener(printerPanel, sahl));
        printerPanel.getTestButton().addActionListener(new TestPrinterListener(this, te, printerPanel));
        printerPanel.getExitButton().addActionListener(el);
        printerPanel.getInitKkmButton().addActionListener(new InitKkmListener(this, te, printerPanel));
        printerPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        printerPanel.getUsePaperNearEndSensor().addItemListener(new ChangeItemListener(this));

        // Kept in a field so that the icon block, LoadConfTask and the save listener can reach the
        // POS sub-panel directly.
        ppp = printerPanel.getPosPrinterPanel();
        ppp.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.PosPrinter, this));
        // The POS editors get the pairs 50 and 80 for print width, 0 and 40 for left margin, and 0
        // and 15 for both scroll and dispense.
        ppp.getPrintWidthButton().addActionListener(
                new IntegerEditListener(50, 80,
                ppp.getPrintWidthLabel().getText(), ppp.getPrintWidthTextField(), this));
        ppp.getLeftMarginButton().addActionListener(
                new IntegerEditListener(0, 40, ppp.getLeftMarginLabel().getText(), ppp.getLeftMarginField(), this));
        ppp.getScrollButton().addActionListener(
                new IntegerEditListener(0, 15, ppp.getScrollTextLabel().getText(), ppp.getScrollTextField(), this));
        ppp.getDispenseButton().addActionListener(
                new IntegerEditListener(0, 15, ppp.getDispenseLabel().getText(), ppp.getDispenseTextField(), this));

        // The POS type combo reports to TypeSelectedListener with the PosPrinter class, the same
        // shape used for every device tab.
        ppp.getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.PosPrinter));

        ppp.getPrintWidthTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        ppp.getLeftMarginField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        ppp.getScrollTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        ppp.getDispenseTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));

        ppp.getEncodingComboBox().addItemListener(new ChangeItemListener(this));
        ppp.getLineSpanComboBox().addItemListener(new ChangeItemListener(this));
        ppp.getFontSizeComboBox().addItemListener(new ChangeItemListener(this));

        // Encoding model: a default entry with a null value first, then each non-blank, trimmed
        // name from AppDefaults. For example, the defaults [" X ", ""] give [default, X].
        List<ComboBoxItem> encodingModel = new LinkedList<ComboBoxItem>();
        encodingModel.add(new ComboBoxItem(null, NameExtractor.getComboBoxTitle(Messages.get("PosPrinterPanel.encoding.default"))));
        String[] encs = null;
        if ((encs = AppDefaults.getInstance().getPrinterEncoding()) != null) {
            for (String enc : encs) {
                String val = enc.trim();
                if (!val.isEmpty()) {
                    encodingModel.add(new ComboBoxItem(val, NameExtractor.getComboBoxTitle(val)));
                }
            }
        }
        // Set here, before LoadConfTask runs, so that a stored encoding can be found. A name that
        // is not in the model leaves no selection, and LoadConfTask then picks index 0.
        ppp.getEncodingComboBox().setModel(new DefaultComboBoxModel(encodingModel.toArray(new ComboBoxItem[encodingModel.size()])));

        ipp = printerPanel.getIppPrinterPanel();

        // The IPP font size editor gets 5 and 20; the scroll editor gets 0 and 50.
        ipp.getFontSizeButton().addActionListener(
                new IntegerEditListener(5, 20, ipp.getFontSizeLabel().getText(),
                ipp.getFontSizeTextField(), this));
        ipp.getScrollButton().addActionListener(
                new IntegerEditListener(0, 50, ipp.getScrollLabel().getText(),
                ipp.getScrollTextField(), this));
        ipp.getPrintersComboBox().addItemListener(new UpdateGuiListener(this));
        ipp.getFontSizeTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        ipp.getScrollTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));

        ipp.getFontsComboBox().addItemListener(new ChangeItemListener(this));

        // Fiscal printer sub-panel: scroll gets 0 and 20, print width 15 and 60, and both password
        // editors get 8 where most text fields get 50.
        fpp = printerPanel.getFiscalPrinterPanel();
        fpp.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.FiscalPrinter, this));
        fpp.getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.FiscalPrinter));
        fpp.getScrollButton().addActionListener(
                new IntegerEditListener(0, 20, fpp.getScrollLabel().getText(),
                fpp.getScrollTextField(), this));
        fpp.getPrintWidthButton().addActionListener(
                new IntegerEditListener(15, 60, fpp.getPrintWidthLabel().getText(),
                fpp.getPrintWidthTextField(), this));
        fpp.getAdminPasswordButton().addActionListener(
                new TextEditListener(fpp.getAdminPasswordLabel().getText(), fpp.getAdminPasswordTextField(),
                8, this));
        fpp.getOperPasswordButton().addActionListener(
                new TextEditListener(fpp.getOperPasswordLabel().getText(), fpp.getOperPasswordTextField(),
                8, this));
        fpp.getScrollTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        fpp.getPrintWidthTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        fpp.getAdminPasswordTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        fpp.getOperPasswordTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        // Presenter mode and printer mode changes go to ChangeItemListener like the other combo
        // and check box edits.
        fpp.getPresenterComboBox().addItemListener(new ChangeItemListener(this));
        fpp.getPrinterModeCheckBox().addItemListener(new ChangeItemListener(this));
        printerTabPanel.add(printerPanel);

        // The modem scan takes the task executor and the connection manager as well as the shared
        // scanner.
        modemPanel = new ModemPanel();
        modemPanel.getScanModemButton().addActionListener(new ScanModemListener(sahl, te, connectionManager));
        modemPanel.getPortConfButton().addActionListener(new PortDetailsListener(DeviceClass.Modem, this));
        modemPanel.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.Modem, this));
        modemPanel.getScanPortsButton().addActionListener(new PortScannerListener());
        modemPanel.getUssdEditButton().addActionListener(
                new UssdEditListener(modemPanel.getUssdLabel().getText(), modemPanel.getUssdTextField(), this));
        modemPanel.getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.Modem));
        modemPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        // The balance check, software watchdog and configure-USSD check boxes feed the enable
        // chain in updateGui. Configure USSD needs balance check, and the USSD field needs
        // configure USSD.
        modemPanel.getCheckBalanceCheckBox().addItemListener(new UpdateGuiListener(this));
        modemPanel.getTestButton().addActionListener(new TestModemListener(this, te, modemPanel, connectionManager));
        modemPanel.getSetSoftwareWatchDogCheckBox().addItemListener(new UpdateGuiListener(this));
        modemPanel.getConfigureUssdCheckBox().addItemListener(new UpdateGuiListener(this));
        modemPanel.getExitButton().addActionListener(el);
        modemPanel.getUssdTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        // The modem tab's on and off sharing buttons share one FiscalShareListener instance.
        FiscalShareListener fsListener = new FiscalShareListener(this, te);
        modemPanel.getOnNetSharButton().addActionListener(fsListener);
        modemPanel.getOffNetSharButton().addActionListener(fsListener);

        modemTabPanel.add(modemPanel);

        // Watchdog tab: its type combo has two listeners, TypeSelectedListener for the type and
        // WatchDogChangeListener, which is given the switch map.
        watchDogPanel = new WatchDogPanel();
        watchDogPanel.getScanWatchDogButton().addActionListener(new ScanWatchDogListener(sahl, te, connectionManager));
        watchDogPanel.getPortConfButton().addActionListener(new PortDetailsListener(DeviceClass.WatchDog, this));
        watchDogPanel.getScanPortsButton().addActionListener(new PortScannerListener());
        watchDogPanel.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.WatchDog, this));
        watchDogPanel.getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.WatchDog));
        watchDogPanel.getTypesComboBox().addItemListener(new WatchDogChangeListener(this, watchDogSwitchMap));
        watchDogPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        watchDogPanel.getTestButton().addActionListener(new TestWatchDogListener(this, watchDogPanel, te));
        watchDogPanel.getExitButton().addActionListener(el);

        // Edits to the mapping table go to MappingChannelSelectedListener, which gets the switch
        // map and the table model.
        watchDogPanel.getMappingTable().getModel().addTableModelListener(new MappingChannelSelectedListener(this, watchDogSwitchMap, watchDogPanel.getMappingTable().getModel()));

        // The modem channel editor gets 0 and 99; the PC reboot timeout editor below gets 2 and
        // 20.
        watchDogPanel.getModemChannelButton().addActionListener(
                new IntegerEditListener(0, 99, watchDogPanel.getModemChannelLabel().getText(), watchDogPanel.getModemChannelTextField(), this));
        watchDogPanel.getModemChannelTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));

        watchDogPanel.getRebootPcTimeoutButton().addActionListener(
                new IntegerEditListener(2, 20, watchDogPanel.getRebootPcTimeoutLabel().getText(), watchDogPanel.getRebootPcTimeoutTextField(), this));
        watchDogPanel.getRebootPcTimeoutTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));

        wdTabPanel.add(watchDogPanel);

        // The barcode tab has two sub-panels, serial and keyboard-event, each with its own port
        // and type combos wired to the same BarcodeScanner listeners. updateGui fills the one that
        // matches the barcode type combo.
        barcodePanel = new BarcodePanel(this);
        barcodePanel.getScanButton().addActionListener(new ScanListener(DeviceClass.BarcodeScanner, sahl));
        barcodePanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        barcodePanel.getExitButton().addActionListener(el);
        barcodePanel.getScanPortsButton().addActionListener(new PortScannerListener());
        barcodePanel.getPortConfButton().addActionListener(new PortDetailsListener(DeviceClass.BarcodeScanner, this));
        barcodePanel.getSerialBarcodePanel().getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.BarcodeScanner, this));
        barcodePanel.getSerialBarcodePanel().getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.BarcodeScanner));
        barcodePanel.getEventBarcodePanel().getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.BarcodeScanner, this));
        barcodePanel.getEventBarcodePanel().getTypesComboBox().addItemListener(new TypeSelectedListener(this, DeviceClass.BarcodeScanner));

        barcodeTabPanel.add(barcodePanel);

        fiscalControllerPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        fiscalControllerPanel.getExitButton().addActionListener(el);
        // The fiscal controller scan gets the frame, its panel and the executor directly, not the
        // shared hardware scanner.
        fiscalControllerPanel.getScanButton().addActionListener(new ScanFiscalControllerListener(getFrame(), fiscalControllerPanel, this, executorService));
        fiscalControllerPanel.getSerialSNButton().addActionListener(new TextEditListener(fiscalControllerPanel.getSerialSNLabel().getText(), fiscalControllerPanel.getSerialSNTextField(), 50, this));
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

        // Proximity tab: the type combo uses ProximityTypeSelectedListener, which is handed this
        // panel; the MPPK path gets a folder chooser and a change listener.
        proximityPanel = new ProximityPanel();
        proximityPanel.getScanReaderButton().addActionListener(new ScanListener(DeviceClass.ProximityReader, sahl));
        proximityPanel.getPortConfButton().addActionListener(new PortDetailsListener(DeviceClass.ProximityReader, this));
        proximityPanel.getPortsComboBox().addItemListener(new PortSelectedListener(DeviceClass.ProximityReader, this));
        proximityPanel.getScanPortsButton().addActionListener(new PortScannerListener());
        proximityPanel.getTypesComboBox().addItemListener(new ProximityTypeSelectedListener(this, DeviceClass.ProximityReader, proximityPanel));
        proximityPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        proximityPanel.getExitButton().addActionListener(el);
        proximityPanel.getMppkPathButton().addActionListener(new FolderChooserListener(getFrame(), proximityPanel.getMppkPathTextField()));
        proximityPanel.getMppkPathTextField().getDocument().addDocumentListener(new ChangeDocumentListener(this));
        // The path controls start hidden.
        proximityPanel.setMppkPathElementsVisible(false);
        proximityTabPanel.add(proximityPanel);

        // Card module tab: host and port editors only (30 and the pair 1 and 65000); its type
        // combo has no listener here.
        cardModulePanel = new CardModulePanel();
        cardModulePanel.getHostButton().addActionListener(new TextEditListener(cardModulePanel.getHostLabel().getText(), cardModulePanel.getHostTextField(), 30, this));
        cardModulePanel.getPortButton().addActionListener(new IntegerEditListener(1, 65000, cardModulePanel.getPortLabel().getText(), cardModulePanel.getPortTextField(), this));
        cardModulePanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        cardModulePanel.getExitButton().addActionListener(el);
        cardModuleTabPanel.add(cardModulePanel);

        // Present tab: the network sub-panel's host, port and cost fields get their own editors;
        // cost gets 1 and 99.
        presentPanel = new PresentPanel(this);
        NetworkPresentPanel npp;
        npp = presentPanel.getNetworkPresentPanel();
        npp.getHostButton().addActionListener(new TextEditListener(npp.getHostLabel().getText(), npp.getHostTextField(), 30, this));
        npp.getPortButton().addActionListener(new IntegerEditListener(1, 65000, npp.getPortLabel().getText(), npp.getPortTextField(), this));
        npp.getCostButton().addActionListener(new IntegerEditListener(1, 99, npp.getCostLabel().getText(), npp.getCostTextField(), this));
        presentPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        presentPanel.getExitButton().addActionListener(el);
        presentTabPanel.add(presentPanel);

        // Other tab: rendering, screen size, cursor and on-top controls report changes to
        // ChangeItemListener.
        otherPanel = new OtherPanel();
        otherPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        otherPanel.getExitButton().addActionListener(el);
        otherPanel.getRenderingComboBox().addItemListener(new ChangeItemListener(this));
        otherPanel.getScreenSizeComboBox().addItemListener(new ChangeItemListener(this));
        otherPanel.getShowCursorCheckBox().addItemListener(new ChangeItemListener(this));
        otherPanel.getOnTopCheckBox().addItemListener(new ChangeItemListener(this));
        otherTabPanel.add(otherPanel);

        // Serial numbers tab: six text fields, each with a 50-character text editor.
        serialNumbersPanel.getSaveButton().addActionListener(new SaveConfigurationListener());
        serialNumbersPanel.getExitButton().addActionListener(el);

        serialNumbersPanel.getValidatorSNButton().addActionListener(new TextEditListener(serialNumbersPanel.getValidatorSNLabel().getText(), serialNumbersPanel.getValidatorSNTextField(), 50, this));
        serialNumbersPanel.getPrinterSNButton().addActionListener(new TextEditListener(serialNumbersPanel.getPrinterSNLabel().getText(), serialNumbersPanel.getPrinterSNTextField(), 50, this));
        serialNumbersPanel.getModemSNButton().addActionListener(new TextEditListener(serialNumbersPanel.getModemSNLabel().getText(), serialNumbersPanel.getModemSNTextField(), 50, this));
        serialNumbersPanel.getFirstMonitorSNButton().addActionListener(new TextEditListener(serialNumbersPanel.getFirstMonitorSNLabel().getText(), serialNumbersPanel.getFirstMonitorSNTextField(), 50, this));
        serialNumbersPanel.getSecondMonitorSNButton().addActionListener(new TextEditListener(serialNumbersPanel.getSecondMonitorSNLabel().getText(), serialNumbersPanel.getSecondMonitorSNTextField(), 50, this));
        serialNumbersPanel.getTerminalSNButton().addActionListener(new TextEditListener(serialNumbersPanel.getTerminalSNLabel().getText(), serialNumbersPanel.getTerminalSNTextField(), 50, this));
        snTabPanel.add(serialNumbersPanel);

        // наличие табов
        if (!AppDefaults.getInstance().isActiveTab("about")) {
            // Tabs are removed from the highest index down, so each index still names the tab
            // added at that position in initComponents: 0 main, 1 cash, 2 coin, 3 cdm, 4 hopper, 5
            // printer, 6 modem, 7 watchdog, 8 barcode, 9 card reader, 10 pinpad, 11 proximity, 12
            // card module, 13 present, 14 card dispenser, 15 fiscal controller, 16 other, 17
            // serial numbers, 18 about. Removing a low index first would shift every later tab
            // down by one.
            tabbedPane.remove(18);
        }
        if (!AppDefaults.getInstance().isActiveTab("other")) {
            // Index 17, the serial numbers tab, has no check here, so that tab always stays.
            tabbedPane.remove(16);
        }

        if (!AppDefaults.getInstance().isActiveTab("fiscal-controller")) {
            tabbedPane.remove(15);
        }

        // These tabs are tested with isActiveTabDefined, while main, cash, coin, print, modem,
        // watchdog, barcode, fiscal controller, other and about use isActiveTab.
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

        // 32-pixel icons go on the larger edit buttons. The card module and present buttons get
        // the icon but keep their text.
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

        // One more listener instance for the port scan buttons of four tabs; every press queues a
        // PortScannerTask.
        PortScannerListener psl = new PortScannerListener();
        validatorPanel.getScanPortsButton().addActionListener(psl);
        watchDogPanel.getScanPortsButton().addActionListener(psl);
        printerPanel.getScanPortsButton().addActionListener(psl);
        modemPanel.getScanPortsButton().addActionListener(psl);

        // The maps are created after the listener wiring. Listeners reach them only through this
        // view's getters when events arrive.
        ports = new HashMap<String, SerialPort>();
        devicePorts = new HashMap<DeviceClass, String>();
        deviceTypes = new HashMap<DeviceClass, DeviceType>();
        deviceNames = new HashMap<DeviceClass, DeviceDescription>();
        deviceDescs = new HashMap<String, DeviceDescription>();

        // заполнение карты устройств
        Set<DeviceDescription> dds = HardwareLookup.lookup();
        log.info(">>>>>>>>dds: " + dds.toString());
        DeviceDescription dd1 = new DeviceDescription("crd",
                "smartcardio", "smartcardio".toUpperCase(Locale.ENGLISH), "");
        deviceDescs.put(dd1.getType(), dd1);

        for (DeviceDescription dd : dds) {
            deviceDescs.put(dd.getType(), dd);
        }

        // Всегда позиционировать окно по центру экрана
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                getFrame().setLocationRelativeTo(null);
            }
        });
        // Startup tasks are queued in this order: IPP printer setup, port scan, then the
        // configuration load. LoadConfTask selects stored ports and printers in combos that the
        // earlier two fill, and the executor behind TaskExecutor has a single thread.
        te.execute(new IppInitTask(printerPanel.getIppPrinterPanel()));
        te.execute(new PortScannerTask());
        te.execute(new LoadConfTask());

        // Branding is applied last, after the default logo and title set by initComponents.
        initInfo();
    }

    /**
     * Установить режим изменения/просмотра
     *
     * @param b true - режим изменения
     */
    @Override
    public final void setModifyState(boolean b) {
        // Whenever the state is set to modified, the title shows the current time in the default
        // locale's short time format, so it tells when the view was last marked as changed.
        this.modified = b;
        if (b) {
            getFrame().setTitle(MessageFormat.format(Messages.get("Application.title.modified"), DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date())));
        } else {
            getFrame().setTitle(Messages.get("Application.title"));
        }
    }

    /**
     * Applies a scan result. data maps each probed port to the type found there (null if nothing),
     * and deviceClasses limits which classes are touched, with null meaning all. The map is first
     * turned around into class-to-port; if two ports report the same class, the one iterated last
     * wins, and HashMap order is not defined.
     */
    @Override
    public void processScanResult(List<DeviceClass> deviceClasses, Map<BasePort, DeviceType> data) {
        log.info("-----------------------------------------------------------");
        log.info(Messages.get("main.scan.res") + deviceClasses);
        log.info(Messages.get("main.scan.found") + data);

        Map<DeviceClass, BasePort> cm = new HashMap<DeviceClass, BasePort>();
        if (data != null) {
            BasePort bp;
            DeviceType dt;
            for (Iterator<BasePort> it = data.keySet().iterator(); it.hasNext();) {
                bp = it.next();
                // Ports with no detected type are dropped here.
                if ((dt = data.get(bp)) != null) {
                    cm.put(dt.getDeviceClass(), bp);
                }
            }
        }
        // Each updateData call adds or removes the class's entries depending on whether the scan
        // saw that class.
        updateData(DeviceClass.CashAcceptor, cm, data, deviceClasses);
        updateData(DeviceClass.CoinAcceptor, cm, data, deviceClasses);
        updateData(DeviceClass.CoinDispenser, cm, data, deviceClasses);
        updateData(DeviceClass.CardReader, cm, data, deviceClasses);
        updateData(DeviceClass.Pinpad, cm, data, deviceClasses);
        updateData(DeviceClass.ProximityReader, cm, data, deviceClasses);
        updateData(DeviceClass.CardDispenser, cm, data, deviceClasses);
        updateData(DeviceClass.CashDispenser, cm, data, deviceClasses);


        // Printers are preferred in this order: fiscal, then POS, then an IPP printer when the IPP
        // combo has more than its first entry. The printer type combo is switched to match before
        // the maps are updated.
        if (deviceClasses == null || (deviceClasses.contains(DeviceClass.FiscalPrinter) || deviceClasses.contains(DeviceClass.PosPrinter))) {
            if (cm.containsKey(DeviceClass.FiscalPrinter)) {
                printerPanel.getTypeComboBox().setSelectedItem(new ComboBoxItem(DeviceClass.FiscalPrinter, null));
                updateData(DeviceClass.FiscalPrinter, cm, data, deviceClasses);
            } else if (cm.containsKey(DeviceClass.PosPrinter)) {
                printerPanel.getTypeComboBox().setSelectedItem(new ComboBoxItem(DeviceClass.PosPrinter, null));
                updateData(DeviceClass.PosPrinter, cm, data, deviceClasses);
            } else if (ipp.getPrintersComboBox().getItemCount() > 1) {
                printerPanel.getTypeComboBox().setSelectedItem(new ComboBoxItem(DeviceClass.IppPrinter, null));
                // When the IPP combo has no selection or sits on index 0, the default printer is
                // chosen by name if one is known; otherwise the entry at index 1 is chosen.
                if (ipp.getPrintersComboBox().getSelectedItem() == null || ipp.getPrintersComboBox().getSelectedIndex() == 0) {
                    if (ipp.getDefaultPrinter() != null) {
                        ipp.getPrintersComboBox().setSelectedItem(new ComboBoxItem(ipp.getDefaultPrinter(), null));
                    } else {
                        ipp.getPrintersComboBox().setSelectedIndex(1);
                    }
                }
            } else {
                // No printer found: the type combo is asked to select the item whose value is
                // null.
                printerPanel.getTypeComboBox().setSelectedItem(new ComboBoxItem(null, null));
            }
        }

        // Only a serial scanner can be detected. If none is found, the barcode entries stay as
        // they were, unlike other classes, whose entries updateData removes.
        if (deviceClasses == null || deviceClasses.contains(DeviceClass.BarcodeScanner)) {
            if (cm.containsKey(DeviceClass.BarcodeScanner)) {// только serial
                barcodePanel.getTypeComboBox().setSelectedItem(new ComboBoxItem(BarcodeScannerType.Serial, null));
                updateData(DeviceClass.BarcodeScanner, cm, data, deviceClasses);
            }
        }
        // Modem and watchdog are updated last, so the check below sees this scan's results.
        updateData(DeviceClass.Modem, cm, data, deviceClasses);
        updateData(DeviceClass.WatchDog, cm, data, deviceClasses);
        // A modem found without a hardware watchdog ticks the software watchdog box; updateGui
        // then maps WatchDog to the Software type on the modem's port.
        if (deviceTypes.get(DeviceClass.Modem) != null && deviceTypes.get(DeviceClass.WatchDog) == null) {
            modemPanel.getSetSoftwareWatchDogCheckBox().setSelected(true);
        }

        // updateGui also marks the view as modified, so the title changes after every scan.
        updateGui();
    }

    /**
     * Updates the maps for one class when deviceClasses is null or contains that class. If found,
     * the port name and type are recorded, a serial port object is cached in ports, and for the
     * card reader a description is looked up in deviceDescs by the detected type's name. If not
     * found, the port and type are removed, while deviceNames and ports keep any older entries.
     */
    private void updateData(final DeviceClass deviceClass, final Map<DeviceClass, BasePort> classMap, final Map<BasePort, DeviceType> portMap, final List<DeviceClass> deviceClasses) {
        BasePort bp;
        SerialPort sp;

        log.info(Messages.get("main.scan.process") + deviceClass);
        if (deviceClasses == null || deviceClasses.contains(deviceClass)) {
            if ((bp = classMap.get(deviceClass)) != null) {
                // portMap.get(bp) is not null here because classMap holds only ports that had a
                // type.
                log.info("Устройство найдено: " + portMap.get(bp).getName() + ", порт=" + bp);
                devicePorts.put(deviceClass, bp.getName());
                if (DeviceClass.CardReader.equals(deviceClass)) {
                    deviceNames.put(deviceClass, deviceDescs.get(portMap.get(bp).getName()));
                }
                deviceTypes.put(deviceClass, portMap.get(bp));
                if (bp instanceof SerialPort) {
                    sp = (SerialPort) bp;
                    ports.put(bp.getName(), sp);
                }
            } else {
                log.info(Messages.get("main.scan.notfound"));
                devicePorts.remove(deviceClass);
                deviceTypes.remove(deviceClass);
            }
        } else {
            log.info(Messages.get("main.scan.skip"));
        }
    }

    /**
     * Recomputes the window from the maps and check boxes. It marks the state as modified first,
     * so every call changes the title. Sections run top to bottom, and the modem section must come
     * before the watchdog section because it may add or drop a Software watchdog.
     */
    @Override
    public void updateGui() {
        SerialPort sp;
        SerialParams sps;
        ComboBoxItem cbi;

        setModifyState(true);

        log.info(deviceTypes);
        log.info(devicePorts);
        log.info(ports);

        // сеть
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


        // купюроприемник
        validatorPanel.getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.CashAcceptor), null));
        validatorPanel.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.CashAcceptor), null));
        validatorPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.CashAcceptor) != null);
        validatorPanel.getTestButton().setEnabled(devicePorts.get(DeviceClass.CashAcceptor) != null
                && deviceTypes.get(DeviceClass.CashAcceptor) != null);
        validatorPanel.getWorkButton().setEnabled(devicePorts.get(DeviceClass.CashAcceptor) != null
                && deviceTypes.get(DeviceClass.CashAcceptor) != null);
        validatorPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.CashAcceptor)));
        // The label is reset first, so a missing or non-serial port never shows numbers left from
        // an earlier port.
        validatorPanel.getPortParamsLabel().setText(Messages.get("main.notavalible"));
        if ((sp = getSerialPort(DeviceClass.CashAcceptor)) != null) {
            sps = sp.getParams();
            // The format gives the speed, the data-bits name, the stop-bits name and the parity,
            // separated by commas; for example, a port at speed 9600 gives a label starting with
            // "9600,".
            validatorPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sps.getSpeed(), sps.getDataBits().getName(), sps.getStopBits().getName(), sps.getParity()));
        }

        // хоппер
        coinHopperPanel.getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.CoinDispenser), null));
        coinHopperPanel.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.CoinDispenser), null));
        coinHopperPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.CoinDispenser) != null);
        coinHopperPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.CoinDispenser)));
        coinHopperPanel.getPortParamsLabel().setText(Messages.get("main.notavalible"));

        if ((sp = getSerialPort(DeviceClass.CoinDispenser)) != null) {
            sps = sp.getParams();
            coinHopperPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sps.getSpeed(), sps.getDataBits().getName(), sps.getStopBits().getName(), sps.getParity()));
        }

        // монетоприемник
        coinPanel.getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.CoinAcceptor), null));
        coinPanel.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.CoinAcceptor), null));
        coinPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.CoinAcceptor) != null);
        coinPanel.getTestButton().setEnabled(devicePorts.get(DeviceClass.CoinAcceptor) != null
                && deviceTypes.get(DeviceClass.CoinAcceptor) != null);
        coinPanel.getWorkButton().setEnabled(devicePorts.get(DeviceClass.CoinAcceptor) != null
                && deviceTypes.get(DeviceClass.CoinAcceptor) != null);
        coinPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.CoinAcceptor)));
        coinPanel.getPortParamsLabel().setText(Messages.get("main.notavalible"));
        if ((sp = getSerialPort(DeviceClass.CoinAcceptor)) != null) {
            sps = sp.getParams();
            coinPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sps.getSpeed(), sps.getDataBits().getName(), sps.getStopBits().getName(), sps.getParity()));
        }

        // картридер
        readerPanel.getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.CardReader), null));
        // The reader's type combo and description come from deviceNames, while its test button
        // still checks deviceTypes.
        readerPanel.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceNames.get(DeviceClass.CardReader), null));
        readerPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.CardReader) != null);
        readerPanel.getTestButton().setEnabled(devicePorts.get(DeviceClass.CardReader) != null
                && deviceTypes.get(DeviceClass.CardReader) != null);
        readerPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceNames.get(DeviceClass.CardReader)));
        readerPanel.getPortParamsLabel().setText(Messages.get("main.notavalible"));
        if ((sp = getSerialPort(DeviceClass.CardReader)) != null) {
            sps = sp.getParams();
            readerPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sps.getSpeed(), sps.getDataBits().getName(), sps.getStopBits().getName(), sps.getParity()));
        }

        // пинпад
        pinpadPanel.getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.Pinpad), null));
        pinpadPanel.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.Pinpad), null));
        pinpadPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.Pinpad) != null);
        pinpadPanel.getTestButton().setEnabled(devicePorts.get(DeviceClass.Pinpad) != null && deviceTypes.get(DeviceClass.Pinpad) != null);
        pinpadPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.Pinpad)));
        pinpadPanel.getPortParamsLabel().setText(Messages.get("main.notavalible"));
        if ((sp = getSerialPort(DeviceClass.Pinpad)) != null) {
            sps = sp.getParams();
            pinpadPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sps.getSpeed(), sps.getDataBits().getName(), sps.getStopBits().getName(), sps.getParity()));
        }

        // фискальный контроллер
        fiscalControllerPanel.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.FiscalController), null));
        fiscalControllerPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.FiscalController)));

        // бесконтактный считыватель
        proximityPanel.getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.ProximityReader), null));
        proximityPanel.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.ProximityReader), null));
        proximityPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.ProximityReader) != null);
        proximityPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.ProximityReader)));
        proximityPanel.getPortParamsLabel().setText(Messages.get("main.notavalible"));
        if ((sp = getSerialPort(DeviceClass.ProximityReader)) != null) {
            sps = sp.getParams();
            proximityPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sps.getSpeed(), sps.getDataBits().getName(), sps.getStopBits().getName(), sps.getParity()));
        }

        // модем
        modemPanel.getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.Modem), null));
        modemPanel.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.Modem), null));
        modemPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.Modem) != null);
        modemPanel.getTestButton().setEnabled(devicePorts.get(DeviceClass.Modem) != null && deviceTypes.get(DeviceClass.Modem) != null);
        modemPanel.getCheckBalanceCheckBox().setEnabled(devicePorts.get(DeviceClass.Modem) != null && deviceTypes.get(DeviceClass.Modem) != null);
        modemPanel.getSetSoftwareWatchDogCheckBox().setEnabled(devicePorts.get(DeviceClass.Modem) != null && deviceTypes.get(DeviceClass.Modem) != null);
        // USSD chain: configure USSD is usable only while balance check is enabled and ticked, and
        // the USSD field, button and label only while configure USSD is enabled and ticked. With
        // no modem port and type, all of them end up disabled.
        modemPanel.getConfigureUssdCheckBox().setEnabled(modemPanel.getCheckBalanceCheckBox().isEnabled() && modemPanel.getCheckBalanceCheckBox().isSelected());
        modemPanel.getUssdTextField().setEnabled(modemPanel.getConfigureUssdCheckBox().isEnabled() && modemPanel.getConfigureUssdCheckBox().isSelected());
        modemPanel.getUssdEditButton().setEnabled(modemPanel.getConfigureUssdCheckBox().isEnabled() && modemPanel.getConfigureUssdCheckBox().isSelected());
        modemPanel.getUssdLabel().setEnabled(modemPanel.getConfigureUssdCheckBox().isEnabled() && modemPanel.getConfigureUssdCheckBox().isSelected());


        modemPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.Modem)));
        modemPanel.getPortParamsLabel().setText(Messages.get("main.notavalible"));
        if ((sp = getSerialPort(DeviceClass.Modem)) != null) {
            sps = sp.getParams();
            modemPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sps.getSpeed(), sps.getDataBits().getName(), sps.getStopBits().getName(), sps.getParity()));
        }
        // если делаем авто, то при отключении модема убираем галочку ПО
        if (devicePorts.get(DeviceClass.Modem) == null && deviceTypes.get(DeviceClass.Modem) == null) {
            modemPanel.getSetSoftwareWatchDogCheckBox().setSelected(false);
        }

        // Ticked with a known modem type: WatchDog becomes the Software type on the modem's port,
        // so a modem on port P gives a Software watchdog on P. Unticked: only a Software watchdog
        // is removed, and a hardware one stays. Ticked without a modem type: the maps are left
        // alone.
        if (modemPanel.getSetSoftwareWatchDogCheckBox().isSelected()) {
            if (deviceTypes.get(DeviceClass.Modem) != null) {
                deviceTypes.put(DeviceClass.WatchDog, DeviceType.Software);
                devicePorts.put(DeviceClass.WatchDog, devicePorts.get(DeviceClass.Modem));
            }
        } else if (deviceTypes.get(DeviceClass.WatchDog) == DeviceType.Software) {
            deviceTypes.remove(DeviceClass.WatchDog);
            devicePorts.remove(DeviceClass.WatchDog);
        }

        // Watchdog
        watchDogPanel.getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.WatchDog), null));
        watchDogPanel.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.WatchDog), null));
        watchDogPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.WatchDog) != null);
        watchDogPanel.getTestButton().setEnabled(devicePorts.get(DeviceClass.WatchDog) != null
                && deviceTypes.get(DeviceClass.WatchDog) != null);
        watchDogPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.WatchDog)));
        watchDogPanel.getPortParamsLabel().setText(Messages.get("main.notavalible"));
        if ((sp = getSerialPort(DeviceClass.WatchDog)) != null) {
            sps = sp.getParams();
            watchDogPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sps.getSpeed(), sps.getDataBits().getName(), sps.getStopBits().getName(), sps.getParity()));
        }

        // A watchdog whose state from WatchDogFactory has switches gets an editable mapping table:
        // the channel column model from the switch map, one row per switch, then the saved channel
        // for each id from watchDogSwitchMap. In every other case the table is disabled and
        // cleared.
        if (deviceTypes.get(DeviceClass.WatchDog) != null) {
            SwitchMap wdtdesc = WatchDogFactory.createState(deviceTypes.get(DeviceClass.WatchDog));
            if (wdtdesc.hasSwitches()) {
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

        // скнер штрихкодов
        BarcodeScannerType bst;
        // This section follows the scanner kind in the barcode type combo rather than the maps.
        // Serial fills the serial sub-panel and enables both buttons; keyboard-event fills the
        // event sub-panel and allows only port rescan; any other kind disables both buttons.
        cbi = (ComboBoxItem) barcodePanel.getTypeComboBox().getSelectedItem();
        if ((bst = (BarcodeScannerType) cbi.getObject()) != null && bst == BarcodeScannerType.Serial) {
            barcodePanel.getScanPortsButton().setEnabled(true);
            barcodePanel.getPortConfButton().setEnabled(true);
            barcodePanel.getSerialBarcodePanel().getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.BarcodeScanner)));
            barcodePanel.getSerialBarcodePanel().getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.BarcodeScanner), null));
            barcodePanel.getSerialBarcodePanel().getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.BarcodeScanner), null));
            if ((sp = getSerialPort(DeviceClass.BarcodeScanner)) != null) {
                sps = sp.getParams();
                barcodePanel.getSerialBarcodePanel().getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sps.getSpeed(), sps.getDataBits().getName(), sps.getStopBits().getName(), sps.getParity()));
            }
        } else if (bst == BarcodeScannerType.KeyboardEvent) {
            barcodePanel.getScanPortsButton().setEnabled(true);
            barcodePanel.getEventBarcodePanel().getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.BarcodeScanner)));
            barcodePanel.getEventBarcodePanel().getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.BarcodeScanner), null));
            barcodePanel.getEventBarcodePanel().getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.BarcodeScanner), null));
            barcodePanel.getPortConfButton().setEnabled(false);
        } else {
            barcodePanel.getScanPortsButton().setEnabled(false);
            barcodePanel.getPortConfButton().setEnabled(false);
        }

        // ФР
        fpp.getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.FiscalPrinter), null));
        fpp.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.FiscalPrinter), null));
        fpp.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.FiscalPrinter)));
        fpp.getPortParamsLabel().setText(Messages.get("main.notavalible"));
        if ((sp = getSerialPort(DeviceClass.FiscalPrinter)) != null) {
            sps = sp.getParams();
            fpp.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sps.getSpeed(), sps.getDataBits().getName(), sps.getStopBits().getName(), sps.getParity()));
        }

        // терм. принтер
        ppp = printerPanel.getPosPrinterPanel();
        ppp.getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.PosPrinter), null));
        ppp.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.PosPrinter), null));
        ppp.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.PosPrinter)));
        ppp.getPortParamsLabel().setText(Messages.get("main.notavalible"));
        if ((sp = getSerialPort(DeviceClass.PosPrinter)) != null) {
            sps = sp.getParams();
            ppp.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sps.getSpeed(), sps.getDataBits().getName(), sps.getStopBits().getName(), sps.getParity()));
        }

        // cvd
        cvdPanel.getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.CardDispenser), null));
        cvdPanel.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.CardDispenser), null));
        cvdPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.CardDispenser) != null);
        cvdPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.CardDispenser)));
        cvdPanel.getPortParamsLabel().setText(Messages.get("main.notavalible"));

        if ((sp = getSerialPort(DeviceClass.CardDispenser)) != null) {
            sps = sp.getParams();
            cvdPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sps.getSpeed(), sps.getDataBits().getName(), sps.getStopBits().getName(), sps.getParity()));
        }
        //cdm
        cdmPanel.getPortsComboBox().setSelectedItem(new ComboBoxItem(devicePorts.get(DeviceClass.CashDispenser), null));
        cdmPanel.getTypesComboBox().setSelectedItem(new ComboBoxItem(deviceTypes.get(DeviceClass.CashDispenser), null));
        cdmPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.CashDispenser) != null);
        cdmPanel.getTypeDescriptionLabel().setText(NameExtractor.getDeviceDescription(deviceTypes.get(DeviceClass.CashDispenser)));
        cdmPanel.getPortParamsLabel().setText(Messages.get("main.notavalible"));

        if ((sp = getSerialPort(DeviceClass.CashDispenser)) != null) {
            sps = sp.getParams();
            cdmPanel.getPortParamsLabel().setText(String.format("%d,%s,%s,%s", sps.getSpeed(), sps.getDataBits().getName(), sps.getStopBits().getName(), sps.getParity()));
        }

        // печатающее устройство
        DeviceClass dc = (DeviceClass) ((ComboBoxItem) printerPanel.getTypeComboBox().getSelectedItem()).getObject();
        printerPanel.getTestButton().setEnabled(false);
        printerPanel.getInitKkmButton().setEnabled(false);
        printerPanel.getPortConfButton().setEnabled(false);

        if (dc != null) {
            if (dc == DeviceClass.FiscalPrinter) {
                printerPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.FiscalPrinter) != null);
                printerPanel.getTestButton().setEnabled(devicePorts.get(DeviceClass.FiscalPrinter) != null
                        && deviceTypes.get(DeviceClass.FiscalPrinter) != null);
                printerPanel.getInitKkmButton().setEnabled(devicePorts.get(DeviceClass.FiscalPrinter) != null
                        && deviceTypes.get(DeviceClass.FiscalPrinter) != null);
            } else if (dc == DeviceClass.PosPrinter) {
                printerPanel.getPortConfButton().setEnabled(devicePorts.get(DeviceClass.PosPrinter) != null);
                printerPanel.getTestButton().setEnabled(devicePorts.get(DeviceClass.PosPrinter) != null
                        && deviceTypes.get(DeviceClass.PosPrinter) != null);
            } else if (dc == DeviceClass.IppPrinter) {
                printerPanel.getTestButton().setEnabled(true);
            }
        }
    }

    /**
     * Installs a terminal key. It writes the private terminal key and the public server key to
     * files, points the default connector at the key's server over HTTPS, saves the configuration
     * and copies the values into the network tab. Any failure, including a missing configuration,
     * ends in one error dialog showing the exception message.
     */
    @Override
    public void loadTerminalKey(TerminalKey key) {
        log.info("load key: " + key);

        try {
            AppConfiguration conf;

            if ((conf = AppConfiguration.getInstance()) != null) {
                // File and connector names share this stem: server "srv", HTTPS port 8443 and
                // point 12 give "srv_8443_12", the files "srv_8443_12_private.key" and
                // "srv_8443_12_public.key", and the connector "ws_srv_8443_12". A later key with
                // the same three values overwrites both files.
                String unique = key.getServerAddress() + "_" + key.getHttpsPort() + "_" + key.getPoint();
                String keyPath = PathUtils.getAppHome() + "/key/";
                // создаем каталог, если нет
                new File(keyPath).mkdirs();

                File privKeyPath = new File(keyPath, unique + "_private.key");
                File pubKeyPath = new File(keyPath, unique + "_public.key");

                // Keys are trimmed before writing, so leading or trailing whitespace and line
                // breaks are dropped.
                FileUtil.writeFile(privKeyPath, key.getPrivateTerminalKey().trim());
                FileUtil.writeFile(pubKeyPath, key.getPublicServerKey().trim());
                // формируем параметры подключения
                Map<String, String> params = new HashMap<String, String>();
                params.put("server", key.getServerAddress());
                params.put("port", Integer.toString(key.getHttpsPort()));
                params.put("http-port", Integer.toString(key.getHttpPort()));
                params.put("scheme", "https");
                // таймаут 45 сек
                params.put("timeout", "45000");
                params.put("private-key", privKeyPath.getAbsolutePath());
                params.put("public-key", pubKeyPath.getAbsolutePath());
                params.put("point", Integer.toString(key.getPoint()));

                // The new connector becomes the default and is saved at once, without waiting for
                // a Save button.
                ConnectorConfiguration2 newConf = new ConnectorConfiguration2("ws_" + unique, ConnectorType.WS, params);
                conf.setDefaultConnector(newConf);
                conf.saveConfiguration();
                // ReferenceManager is cleared after the connector has been switched and saved.
                ReferenceManager.getInstance().clear();

                networkPanel.getPointIdTextField().setText(Integer.toString(key.getPoint()));
                networkPanel.getServerAddressTextField().setText(key.getServerAddress());
                networkPanel.getHttpPortTextField().setText(Integer.toString(key.getHttpPort()));
                networkPanel.getHttpsPortTextField().setText(Integer.toString(key.getHttpsPort()));

                // With a public terminal key, the dialog shows its checksum as a pin; otherwise it
                // shows a plain success message.
                if (key.getPublicTerminalKey() != null) {
                    String pin = Checksum.computeChecksum(key.getPublicTerminalKey());
                    getDialog(MessageFormat.format(Messages.get("LoadKeyDialog.result.success1"), pin), true);
                } else {
                    getDialog(Messages.get("LoadKeyDialog.result.success2"), true);
                }
            } else {
                // Thrown only to reach the catch below, which shows its message in the error
                // dialog.
                throw new Exception("Невозможно сохранение конфигурации коннектора. Файл конфигурации отсутствует");
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(getFrame(), ex.getMessage(), Messages.get("dialog.error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Lists port names in its execute step and rebuilds every port combo from them in onResult.
     */
    private class PortScannerTask extends Task {

        public PortScannerTask() {
            super(Messages.get("task.ports.title"));
        }

        @Override
        public Object execute() {

            // Each list is stored in a field. Any Throwable is logged and swallowed, and arrays
            // not yet reached keep their earlier values, so onResult still runs with the last good
            // lists or nulls.
            try {
                serialPorts = PortScanner.listSerialPorts();
                parallelPorts = PortScanner.listParallelPorts();
                usbPorts = PortScanner.listUsbPorts();
                inputPorts = PSU.scan(PSU.OthPortType.Input);
            } catch (Throwable ex) {
                log.error("Error on scan ports", ex);
            }

            // The result travels through the fields, not through the return value.
            return null;
        }

        @Override
        public void onResult(Object object) {
            // Three models, each led by an undefined entry at index 0: serial ports only, all
            // ports (serial, then parallel, then USB), and input ports. Serial S1, parallel P1 and
            // USB U1 give the all-ports model [undefined, S1, P1, U1].
            List<ComboBoxItem> serialModel = new LinkedList<ComboBoxItem>();
            serialModel.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));


            List<ComboBoxItem> allModel = new LinkedList<ComboBoxItem>();
            allModel.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));

            List<ComboBoxItem> inputModel = new LinkedList<ComboBoxItem>();
            inputModel.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));

            if (serialPorts != null) {
                for (String port : serialPorts) {
                    serialModel.add(new ComboBoxItem(port, NameExtractor.getComboBoxTitle(port)));
                    allModel.add(new ComboBoxItem(port, NameExtractor.getComboBoxTitle(port)));
                }
            }
            if (parallelPorts != null) {
                for (String port : parallelPorts) {
                    allModel.add(new ComboBoxItem(port, NameExtractor.getComboBoxTitle(port)));
                }
            }
            if (usbPorts != null) {
                for (String port : usbPorts) {
                    allModel.add(new ComboBoxItem(port, NameExtractor.getComboBoxTitle(port)));
                }
            }
            if (inputPorts != null) {
                for (String port : inputPorts) {
                    inputModel.add(new ComboBoxItem(port, NameExtractor.getComboBoxTitle(port)));
                }
            }

            ComboBoxItem[] model2 = serialModel.toArray(new ComboBoxItem[serialModel.size()]);
            ComboBoxItem[] model3 = allModel.toArray(new ComboBoxItem[allModel.size()]);
            ComboBoxItem[] model4 = inputModel.toArray(new ComboBoxItem[inputModel.size()]);


            // Each combo gets its own DefaultComboBoxModel built from the shared array. The POS
            // printer combo takes the all-ports model because that printer can sit on a parallel
            // or USB port, and the keyboard-event barcode combo takes the input ports.
            validatorPanel.getPortsComboBox().setModel(new DefaultComboBoxModel(model2));
            coinPanel.getPortsComboBox().setModel(new DefaultComboBoxModel(model2));
            coinHopperPanel.getPortsComboBox().setModel(new DefaultComboBoxModel(model2));
            readerPanel.getPortsComboBox().setModel(new DefaultComboBoxModel(model2));
            pinpadPanel.getPortsComboBox().setModel(new DefaultComboBoxModel(model2));
            modemPanel.getPortsComboBox().setModel(new DefaultComboBoxModel(model2));
            watchDogPanel.getPortsComboBox().setModel(new DefaultComboBoxModel(model2));
            barcodePanel.getSerialBarcodePanel().getPortsComboBox().setModel(new DefaultComboBoxModel(model2));
            barcodePanel.getEventBarcodePanel().getPortsComboBox().setModel(new DefaultComboBoxModel(model4));
            proximityPanel.getPortsComboBox().setModel(new DefaultComboBoxModel(model2));
            cvdPanel.getPortsComboBox().setModel(new DefaultComboBoxModel(model2));
            cdmPanel.getPortsComboBox().setModel(new DefaultComboBoxModel(model2));
            fpp.getPortsComboBox().setModel(new DefaultComboBoxModel(model2));
            printerPanel.getPosPrinterPanel().getPortsComboBox().setModel(new DefaultComboBoxModel(model3));
        }
    }

    /**
     * Loads the saved configuration into the controls and the maps. Its execute step does nothing;
     * all the work is in onResult.
     */
    private class LoadConfTask extends Task {

        public LoadConfTask() {
            super(Messages.get("task.init.title"));
        }

        @Override
        public Object execute() {
            return null;
        }

        @Override
        public void onResult(Object object) {
            AppConfiguration conf;
            DevicePort<SerialPort> val, coin, hopper, mod, wtd;
            DeviceClass pc;
            DeviceType dt;
            DeviceIdentity fcc;
            boolean guiModified = false;
            DevicePort<Port> pos;
            DevicePort<SerialPort> fis, prReader;
            DevicePort<SerialPort> pinpad, sc;
            DevicePortConfig<Port> reader;
            DevicePort<SerialPort> cvd;
            DeviceBinding cdm;
            // журнал
            QueueStore queue;
            // Status bar count of stored queue entries: group operations plus single operations,
            // so 3 and 5 show "8"; a null array counts as 0.
            int count = 0;

            conf = AppConfiguration.getInstance();
            queue = new QueueStore(conf.getAppDirPath() + "/data/queue.obj", null);

            count += queue.getGroupOperations() == null ? 0 : queue.getGroupOperations().length;
            count += queue.getOperations() == null ? 0 : queue.getOperations().length;
            sizeLabel.setText(count + "");
            ConnectorConfiguration2 cc;
            // The connector fields are filled only from an existing default connector and stay
            // disabled when there is none; the save listener also writes them back only into an
            // existing connector.
            if ((cc = conf.getDefaultConnector()) != null) {
                networkPanel.getPointIdTextField().setText(cc.getParams().get("point"));
                networkPanel.getServerAddressTextField().setText(cc.getParams().get("server"));
                networkPanel.getHttpPortTextField().setText(cc.getParams().get("http-port"));
                networkPanel.getHttpsPortTextField().setText(cc.getParams().get("port"));
            }

            networkPanel.getServerAddressTextField().setEnabled(cc != null);
            networkPanel.getServerAddressButton().setEnabled(cc != null);
            networkPanel.getHttpPortTextField().setEnabled(cc != null);
            networkPanel.getHttpPortButton().setEnabled(cc != null);
            networkPanel.getHttpsPortTextField().setEnabled(cc != null);
            networkPanel.getHttpsPortButton().setEnabled(cc != null);
            networkPanel.getUseModemCheckBox().setSelected(conf.isPppUse());
            networkPanel.getConnectionsComboBox().setSelectedItem(new ComboBoxItem(conf.getPppName(), null));
            // A stored dial-up name that is not in the list leaves no selection, so index 0, the
            // undefined entry, is chosen and guiModified is set; the title then shows the view as
            // changed after loading.
            if (networkPanel.getConnectionsComboBox().getSelectedItem() == null) {
                networkPanel.getConnectionsComboBox().setSelectedIndex(0); // по умолчанию
                guiModified = true;
            }

            networkPanel.getUseProxyCheckBox().setSelected(conf.isUseProxy());
            networkPanel.getUseProxyAuthCheckBox().setSelected(conf.isAuthProxy());
            networkPanel.getProxyHostTextField().setText(conf.getProxyHost());
            networkPanel.getProxyPortTextField().setText(conf.getProxyPort());
            networkPanel.getProxyUserTextField().setText(conf.getProxyUser());
            networkPanel.getProxyPasswordTextField().setText(conf.getProxyPassword());
            //купюроприемник
            if ((val = conf.getCashAcceptor()) != null) {
                deviceTypes.put(DeviceClass.CashAcceptor, val.getDeviceType());
                devicePorts.put(DeviceClass.CashAcceptor, val.getPort().getName());
                ports.put(val.getPort().getName(), val.getPort());
            }
            //монетоприем
            if ((coin = conf.getCoinAcceptor()) != null) {
                deviceTypes.put(DeviceClass.CoinAcceptor, coin.getDeviceType());
                devicePorts.put(DeviceClass.CoinAcceptor, coin.getPort().getName());
                ports.put(coin.getPort().getName(), coin.getPort());
            }
            //хоппер
            if ((hopper = conf.getCoinHopper()) != null) {
                deviceTypes.put(DeviceClass.CoinDispenser, hopper.getDeviceType());
                devicePorts.put(DeviceClass.CoinDispenser, hopper.getPort().getName());
                ports.put(hopper.getPort().getName(), hopper.getPort());
            }
            // карт-ридер
            if ((reader = conf.getCardReader()) != null && deviceDescs.get(reader.getName()) != null) {
                deviceNames.put(DeviceClass.CardReader, deviceDescs.get(reader.getName()));
                devicePorts.put(DeviceClass.CardReader, reader.getPort().getName());
                if (reader.getPort().getType() == PortType.SerialPort) {
                    ports.put(reader.getPort().getName(), (SerialPort) reader.getPort());
                }
            }
            // фискальный контроллер
            if ((fcc = conf.getFiscalController()) != null) {
                // The fiscal controller has a type and a serial number but no port.
                deviceTypes.put(DeviceClass.FiscalController, fcc.getDeviceType());
                fiscalControllerPanel.getSerialSNTextField().setText(fcc.getSerialNo());
            }
            // бесконтактыный считыватель
            if ((dt = conf.getProximityType()) != null) {
                // Readers of type RosanProximityReader are identified by an MPPK path instead of a
                // port and are loaded only when that path is non-empty. Other proximity types load
                // from the stored serial reader.
                if (dt == DeviceType.RosanProximityReader) {
                    String s = conf.getMppkPath();
                    if (s != null && !"".equals(s)) {
                        deviceTypes.put(DeviceClass.ProximityReader, dt);
                        proximityPanel.getMppkPathTextField().setText(s);
                    }
                } else if ((prReader = conf.getProximityReader()) != null) {
                    deviceTypes.put(DeviceClass.ProximityReader, prReader.getDeviceType());
                    devicePorts.put(DeviceClass.ProximityReader, prReader.getPort().getName());
                    ports.put(prReader.getPort().getName(), prReader.getPort());
                }
            }
            //пин
            if ((pinpad = conf.getPinpad()) != null) {
                deviceTypes.put(DeviceClass.Pinpad, pinpad.getDeviceType());
                devicePorts.put(DeviceClass.Pinpad, pinpad.getPort().getName());
                ports.put(pinpad.getPort().getName(), pinpad.getPort());
            }
            //штрих-код
            BarcodeScannerType bst;
            if ((bst = conf.getBarcodeScannerType()) != null) {
                // The barcode kind is selected even when no scanner device is stored; a device is
                // loaded only for the serial and keyboard-event kinds.
                barcodePanel.getTypeComboBox().setSelectedItem(new ComboBoxItem(bst, null));
                if ((bst == BarcodeScannerType.Serial || bst == BarcodeScannerType.KeyboardEvent)
                        && (sc = conf.getBarcodeScanner())
                        != null) {
                    deviceTypes.put(DeviceClass.BarcodeScanner, sc.getDeviceType());
                    devicePorts.put(DeviceClass.BarcodeScanner, sc.getPort().getName());
                    ports.put(sc.getPort().getName(), sc.getPort());
                }
            }

            //Принтер
            printerPanel.getUsePaperNearEndSensor().setSelected(conf.isUsePaperNearEndSensor());
            // The stored printer class sets the printer tab's type combo and decides which printer
            // block is read; the stored entries of the other printer classes are not loaded.
            if ((pc = conf.getPrinterClass()) != null) {
                printerPanel.getTypeComboBox().setSelectedItem(new ComboBoxItem(pc, null));
                if (pc == DeviceClass.FiscalPrinter) {
                    if ((fis = conf.getFiscalPrinter()) != null) {
                        deviceTypes.put(DeviceClass.FiscalPrinter, fis.getDeviceType());
                        devicePorts.put(DeviceClass.FiscalPrinter, fis.getPort().getName());
                        ports.put(fis.getPort().getName(), fis.getPort());
                    }
                    fpp.getPrinterModeCheckBox().setSelected(conf.isFiscalPrinterMode());
                    if (conf.getKkmOptions() != null) {
                        KkmOptions ko = conf.getKkmOptions();
                        fpp.getPresenterComboBox().setSelectedItem(new ComboBoxItem(ko.getPresenterMode(), null));
                        // An unknown presenter mode falls back to index 0 without setting
                        // guiModified.
                        if (fpp.getPresenterComboBox().getSelectedItem() == null) {
                            fpp.getPresenterComboBox().setSelectedIndex(0); // по умолчанию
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
                    if ((pos = conf.getPosPrinter()) != null) {
                        deviceTypes.put(DeviceClass.PosPrinter, pos.getDeviceType());
                        devicePorts.put(DeviceClass.PosPrinter, pos.getPort().getName());
                        // POS printers may use non-serial ports; only serial ones are cached in
                        // ports.
                        if (pos.getPort() instanceof SerialPort) {
                            ports.put(pos.getPort().getName(), (SerialPort) pos.getPort());
                        }
                    }

                    ppp.getHandlerComboBox().setSelectedItem(new ComboBoxItem(conf.getPrintHandler(), null));
                    if (ppp.getHandlerComboBox().getSelectedItem() == null) {
                        ppp.getHandlerComboBox().setSelectedIndex(0); // по умолчанию
                    }
                } else if (pc == DeviceClass.IppPrinter) {
                    // Fetched again from printerPanel before the stored IPP printer is selected.
                    ipp = printerPanel.getIppPrinterPanel();
                    ipp.getPrintersComboBox().setSelectedItem(new ComboBoxItem(conf.getIppPrinterName(), null));
                    // A stored IPP printer that is not in the list falls back to index 0 and marks
                    // the view as changed.
                    if (ipp.getPrintersComboBox().getSelectedItem() == null) {
                        guiModified = true;
                        ipp.getPrintersComboBox().setSelectedIndex(0); // по умолчанию
                    }

                    if (conf.getIppPrinterOptions() != null) {
                        ipp.getFontSizeTextField().setText(Integer.toString(conf.getIppPrinterOptions().getFontSize()));
                        ipp.getScrollTextField().setText(Integer.toString(conf.getIppPrinterOptions().getScroll()));
                        ipp.getFontsComboBox().setSelectedItem(new ComboBoxItem(conf.getIppPrinterOptions().getFontFamily(), null));
                    }
                }
            }
            // POS options are read whatever the printer class. With none stored, the width, margin
            // and scroll fields take the AppDefaults values instead.
            if (conf.getPosPrinterOptions() != null) {
                ppp.getScrollTextField().setText(Integer.toString(conf.getPosPrinterOptions().getScroll()));
                ppp.getLeftMarginField().setText(Integer.toString(conf.getPosPrinterOptions().getLeftMargin()));
                ppp.getPrintWidthTextField().setText(Integer.toString(conf.getPosPrinterOptions().getWidth()));
                ppp.getLineSpanComboBox().setSelectedItem(new ComboBoxItem(conf.getPosPrinterOptions().getSpan(), null));
                ppp.getFontSizeComboBox().setSelectedItem(new ComboBoxItem(conf.getPosPrinterOptions().getFontSize(), null));
                // An unknown font size or encoding falls back to index 0 and marks the view as
                // changed.
                if (ppp.getFontSizeComboBox().getSelectedItem() == null) {
                    guiModified = true;
                    ppp.getFontSizeComboBox().setSelectedIndex(0); // по умолчанию
                }

                ppp.getEncodingComboBox().setSelectedItem(new ComboBoxItem(conf.getPosPrinterOptions().getEncoding(), null));
                if (ppp.getEncodingComboBox().getSelectedItem() == null) {
                    guiModified = true;
                    ppp.getEncodingComboBox().setSelectedIndex(0); // по умолчанию
                }

                if (conf.getPosPrinterOptions().getDispense() != null) {
                    ppp.getDispenseTextField().setText(Integer.toString(conf.getPosPrinterOptions().getDispense()));
                }
            } else {
                // если нет инф. о принтере
                ppp.getPrintWidthTextField().setText(Integer.toString(AppDefaults.getInstance().getPosPrinterPrintWidth()));
                ppp.getLeftMarginField().setText(Integer.toString(AppDefaults.getInstance().getPosPrinterLeftMargin()));
                ppp.getScrollTextField().setText(Integer.toString(AppDefaults.getInstance().getPosPrinterScroll()));
            }

            // модем
            if ((mod = conf.getModem()) != null) {
                // The modem is loaded like the serial devices above; the USSD and software
                // watchdog boxes below are set whether or not a modem is stored.
                deviceTypes.put(DeviceClass.Modem, mod.getDeviceType());
                devicePorts.put(DeviceClass.Modem, mod.getPort().getName());
                ports.put(mod.getPort().getName(), mod.getPort());
            }

            modemPanel.getCheckBalanceCheckBox().setSelected(conf.isUssdCheck());
            modemPanel.getSetSoftwareWatchDogCheckBox().setSelected(conf.isSoftwareWatchDogUse());
            modemPanel.getConfigureUssdCheckBox().setSelected(conf.getUssdRequest() != null);
            modemPanel.getUssdTextField().setText(conf.getUssdRequest());
            // The configure-USSD box is set twice, and this second call decides its state: ticked
            // exactly when the stored request is not automatic, matching the save side, which
            // stores the negation of the box.
            modemPanel.getConfigureUssdCheckBox().setSelected(!conf.isUssdAutoRequest());

            // сторожевой таймер
            if ((wtd = conf.getWatchDog()) != null) {
                // Watchdog settings are read only when a watchdog device is stored. The modem
                // channel and reboot timeout fill their fields when present.
                deviceTypes.put(DeviceClass.WatchDog, wtd.getDeviceType());
                devicePorts.put(DeviceClass.WatchDog, wtd.getPort().getName());
                ports.put(wtd.getPort().getName(), wtd.getPort());

                WatchDogSettings wds;
                EventListener.Event.Channel chan;
                if ((wds = conf.getWatchDogSettings()) != null && wds.getModemChannel() != null) {
                    watchDogPanel.getModemChannelTextField().setText(Integer.toString(wds.getModemChannel()));
                }

                if (wds != null && wds.getPcResetTimeout() != null) {
                    watchDogPanel.getRebootPcTimeoutTextField().setText(Integer.toString(wds.getPcResetTimeout()));
                }

                if (wds != null) {
                    // Each channel entry becomes a switch-map item titled from the channel, or
                    // from getDeviceName(null) when the channel is null.
                    for (Integer id : wds.getChannelMap().keySet()) {
                        if ((chan = wds.getChannelMap().get(id)) != null) {
                            watchDogSwitchMap.put(id, new ComboBoxItem(wds.getChannelMap().get(id),
                                    NameExtractor.getComboBoxTitle(chan.toString())));
                        } else {
                            watchDogSwitchMap.put(id, new ComboBoxItem(wds.getChannelMap().get(id),
                                    NameExtractor.getComboBoxTitle(NameExtractor.getDeviceName(null))));
                        }
                    }
                }
            }

            // карт-модуль
            if (conf.getCardModuleType() != null) {
                // An unknown card module type falls back to index 0 without marking the view as
                // changed.
                cardModulePanel.getTypeComboBox().setSelectedItem(new ComboBoxItem(conf.getCardModuleType(), null));
                if (cardModulePanel.getTypeComboBox().getSelectedItem() == null) {
                    cardModulePanel.getTypeComboBox().setSelectedIndex(0); // по умолчанию
                }
            }
            //цвд
            if ((cvd = conf.getCvd()) != null) {
                deviceTypes.put(DeviceClass.CardDispenser, cvd.getDeviceType());
                devicePorts.put(DeviceClass.CardDispenser, cvd.getPort().getName());
                ports.put(cvd.getPort().getName(), cvd.getPort());
            }
            //кассетный диспенсер
            if ((cdm = conf.getCdmConfiguration()) != null) {
                // The cash dispenser is stored as a DeviceBinding, whose port comes from
                // getSerialPort.
                deviceTypes.put(DeviceClass.CashDispenser, cdm.getDeviceType());
                devicePorts.put(DeviceClass.CashDispenser, cdm.getSerialPort().getName());
                ports.put(cdm.getSerialPort().getName(), cdm.getSerialPort());
            }
            // эквайер
            if (conf.getPresentConfiguration() != null) {
                DeviceSettings prc = conf.getPresentConfiguration();
                // An unknown present type falls back to index 0. Cost, driver, host and port are
                // loaded only for the NetworkModule type and only when network options exist.
                presentPanel.getTypeComboBox().setSelectedItem(new ComboBoxItem(prc.getType(), null));
                if (presentPanel.getTypeComboBox().getSelectedItem() == null) {
                    presentPanel.getTypeComboBox().setSelectedIndex(0); // по умолчанию
                }
                if ("NetworkModule".equals(prc.getType())) {
                    NetworkOptions pnc = conf.getPresentConfiguration().getNetworkOptions();
                    if (pnc != null) {
                        NetworkPresentPanel npp = presentPanel.getNetworkPresentPanel();
                        if (prc.getSerialOptions() != null) {
                            npp.getCostTextField().setText(Integer.toString(prc.getSerialOptions().getCost()));
                        }
                        npp.getDriverComboBox().setSelectedItem(new ComboBoxItem(conf.getPresentConfiguration().getDriver(), null));
                        if (npp.getDriverComboBox().getSelectedItem() == null) {
                            npp.getDriverComboBox().setSelectedIndex(0); // по умолчанию
                        }
                        npp.getHostTextField().setText(pnc.getHost());
                        npp.getPortTextField().setText(pnc.getPort() + "");
                    }
                }
            }

            SerialNumbersStore store;
            String serial;
            // Only non-null serial numbers are written, so the other fields keep their text from
            // the form.
            if ((store = SerialNumbersStorage.getInstance().getStore()) != null) {
                if ((serial = store.getSerial(SerialNumbersStore.Type.VALIDATOR)) != null) {
                    serialNumbersPanel.getValidatorSNTextField().setText(serial);
                }
                if ((serial = store.getSerial(SerialNumbersStore.Type.PRINTER)) != null) {
                    serialNumbersPanel.getPrinterSNTextField().setText(serial);
                }
                if ((serial = store.getSerial(SerialNumbersStore.Type.MODEM)) != null) {
                    serialNumbersPanel.getModemSNTextField().setText(serial);
                }
                if ((serial = store.getSerial(SerialNumbersStore.Type.FIRST_MONITOR)) != null) {
                    serialNumbersPanel.getFirstMonitorSNTextField().setText(serial);
                }
                if ((serial = store.getSerial(SerialNumbersStore.Type.SECOND_MONITOR)) != null) {
                    serialNumbersPanel.getSecondMonitorSNTextField().setText(serial);
                }
                if ((serial = store.getSerial(SerialNumbersStore.Type.TERMINAL)) != null) {
                    serialNumbersPanel.getTerminalSNTextField().setText(serial);
                }
            }
            // по умолчанию только эти настройки
            if (conf.getOnTop() == null || conf.getOnTop()) {
                otherPanel.getOnTopCheckBox().setSelected(true);
            }
            if (conf.getShowCursor() != null && conf.getShowCursor()) {
                otherPanel.getShowCursorCheckBox().setSelected(true);
            }
            if (conf.getRendering() != null && conf.getRendering() != Rendering.Quality) { // по умоланию
                otherPanel.getRenderingComboBox().setSelectedItem(new ComboBoxItem(Rendering.Performance, null));
            } else {
                otherPanel.getRenderingComboBox().setSelectedItem(new ComboBoxItem(Rendering.Quality, null));
            }
            otherPanel.getScreenSizeComboBox().setSelectedItem(new ComboBoxItem(conf.getScreenSize(), null));
            // An unknown screen size falls back to index 0 without setting guiModified.
            if (otherPanel.getScreenSizeComboBox().getSelectedItem() == null) {
                otherPanel.getScreenSizeComboBox().setSelectedIndex(0); // по умолчанию
            }
            // updateGui marks the view as modified, so setModifyState runs after it and leaves the
            // title changed only when a fallback above set guiModified.
            updateGui();
            setModifyState(guiModified);
        }
    }

    /**
     * Rescans port names for every tab through the task executor.
     */
    private class PortScannerListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            te.execute(new PortScannerTask());
        }
    }

    /**
     * Returns the live map, not a copy; listeners change it directly and updateGui reads those
     * changes.
     */
    @Override
    public Map<DeviceClass, DeviceType> getDeviceTypes() {
        return deviceTypes;
    }

    /**
     * Returns the live SerialPort cache that getSerialPort consults first.
     */
    @Override
    public Map<String, SerialPort> getPorts() {
        return ports;
    }

    /**
     * Returns the live port-name map that getSerialPort and the save listener read.
     */
    @Override
    public Map<DeviceClass, String> getDevicePorts() {
        return devicePorts;
    }

    /**
     * Created once with this view as its context, centered and given a PortConfListener, then
     * reused on every later call.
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
     * Created once, centered and packed, then reused.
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

    /**
     * Created once, centered and packed, then reused.
     */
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
     * Creates the dialog once, then on each call sets the text and makes the dialog visible.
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

    /**
     * Created once and centered, then reused.
     */
    @Override
    public TestModemDialog getModemDialog() {
        if (testModemDialog == null) {
            testModemDialog = new TestModemDialog(getFrame(), true);
            testModemDialog.setLocationRelativeTo(null);
        }

        return testModemDialog;
    }

    /**
     * Created once and centered, then reused.
     */
    @Override
    public TestCashinDialog getCashinDialog() {
        if (cashinDialog == null) {
            cashinDialog = new TestCashinDialog(getFrame(), true);
            cashinDialog.setLocationRelativeTo(null);
        }

        return cashinDialog;
    }

    /**
     * Created once with a LocalStoreListener attached, then reused.
     */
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
     * Created once with this view and the task executor, then reused.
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
     * Returns a SerialPort for the class's port, or null when no port is set or the name is not
     * detected as serial. A cached entry from ports is preferred; otherwise a port is built from
     * the name alone and not cached, so each such call yields a new object.
     */
    @Override
    public SerialPort getSerialPort(DeviceClass deviceClass) {
        String portName;
        SerialPort sp = null;

        if ((portName = devicePorts.get(deviceClass)) != null) {
            if (PortType.SerialPort.equals(PortScanner.detectPortType(portName))) {
                if ((sp = ports.get(portName)) == null) {
                    sp = new SerialPort(portName);
                }
            }
        }

        return sp;
    }

    @Override
    public Map<DeviceClass, DeviceDescription> getDeviceNames() {
        return deviceNames;
    }

    /**
     * Writes every tab into AppConfiguration and saves it, whichever tab's Save button was
     * pressed, then stores the serial numbers.
     */
    private class SaveConfigurationListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            log.info("=======================================================");
            log.info(Messages.get("main.save.devices") + deviceTypes);
            log.info(Messages.get("main.save.ports") + devicePorts);

            AppConfiguration conf;
            SerialPort sp;
            String rp;
            DeviceDescription dd;
            DeviceType dt;
            DeviceClass printerClass;
            String port;
            PortType pt;
            ComboBoxItem cbi;
            KkmOptions opt;


            conf = AppConfiguration.getInstance();
            ConnectorConfiguration2 cc = conf.getDefaultConnector();
            // конфиг имеется
            if (cc != null && cc.getParams() != null) {
                cc.getParams().put("server", networkPanel.getServerAddressTextField().getText());
                cc.getParams().put("http-port", networkPanel.getHttpPortTextField().getText());
                cc.getParams().put("port", networkPanel.getHttpsPortTextField().getText());
            }
            // прокси
            conf.setUseProxy(networkPanel.getUseProxyCheckBox().isSelected());
            conf.setProxyHost(networkPanel.getProxyHostTextField().getText());
            conf.setProxyPort(networkPanel.getProxyPortTextField().getText());
            conf.setAuthProxy(networkPanel.getUseProxyAuthCheckBox().isSelected());
            conf.setProxyUser(networkPanel.getProxyUserTextField().getText());
            conf.setProxyPassword(networkPanel.getProxyPasswordTextField().getText());
            //купюроприем
            log.info(Messages.get("main.save.cashacceptor"));
            // Device blocks share one rule: a device is stored only when it has both a type and a
            // serial port, and otherwise its stored entry is cleared. A cash acceptor with a type
            // but a parallel port name is cleared, because getSerialPort returns null for it.
            dt = deviceTypes.get(DeviceClass.CashAcceptor);
            sp = getSerialPort(DeviceClass.CashAcceptor);
            if (sp != null && dt != null) {
                log.info(Messages.get("main.save.cashacceptor.add"));
                conf.setCashAcceptor(new DevicePort<SerialPort>(dt, sp));
            } else {
                conf.setCashAcceptor((DevicePort) null);
                log.error(Messages.get("main.save.cashacceptor.skip"));
            }
            //хоппер
            log.info(Messages.get("main.save.hopper"));
            dt = deviceTypes.get(DeviceClass.CoinDispenser);
            sp = getSerialPort(DeviceClass.CoinDispenser);
            if (sp != null && dt != null) {
                log.info(Messages.get("main.save.hopper.add"));
                conf.setCoinHopper(new DevicePort<SerialPort>(dt, sp));
            } else {
                conf.setCoinHopper((DevicePort) null);
                log.error(Messages.get("main.save.hopper.skip"));
            }
            // монетоприемник
            log.info(Messages.get("main.save.coinacceptor"));
            dt = deviceTypes.get(DeviceClass.CoinAcceptor);
            sp = getSerialPort(DeviceClass.CoinAcceptor);
            if (sp != null && dt != null) {
                log.info(Messages.get("main.save.coinacceptor.add"));
                conf.setCoinAcceptor(new DevicePort<SerialPort>(dt, sp));
            } else {
                conf.setCoinAcceptor((DevicePort) null);
                log.error(Messages.get("main.save.coinacceptor.skip"));
            }
            // картридер
            log.info(Messages.get("main.save.cardreader"));
            // Card reader: a serial port goes through getSerialPort, and any other port name is
            // stored as a USB port.
            dd = deviceNames.get(DeviceClass.CardReader);
            rp = devicePorts.get(DeviceClass.CardReader);
            PortType rpt = PortScanner.detectPortType(rp);
            if (dd != null && rp != null) {
                log.info(Messages.get("main.save.cardreader.add"));
                if (rpt == PortType.SerialPort) {
                    sp = getSerialPort(DeviceClass.CardReader);
                    conf.setCardReader(new DevicePortConfig<Port>(dd.getType(), sp));
                } else {
                    conf.setCardReader(new DevicePortConfig<Port>(dd.getType(), new UsbPort(rp)));
                }
            } else {
                conf.setCardReader((DevicePortConfig) null);
                log.error(Messages.get("main.save.cardreader.skip"));
            }
            // пинпад
            log.info(Messages.get("main.save.pinpad"));
            dt = deviceTypes.get(DeviceClass.Pinpad);
            sp = getSerialPort(DeviceClass.Pinpad);
            if (sp != null && dt != null) {
                log.info(Messages.get("main.save.pinpad.add"));
                conf.setPinpad(new DevicePort<SerialPort>(dt, sp));
            } else {
                conf.setPinpad((DevicePort) null);
                log.error(Messages.get("main.save.pinpad.skip"));
            }
            // фисклаеный контроллер
            log.info(Messages.get("main.save.fcontroller"));
            // The fiscal controller is stored with the text of its serial number field when its
            // type is known.
            if ((dt = deviceTypes.get(DeviceClass.FiscalController)) != null) {
                log.info(Messages.get("main.save.fcontroller.add"));
                conf.setFiscalController(new DeviceIdentity(dt, fiscalControllerPanel.getSerialSNTextField().getText()));
            } else {
                conf.setFiscalController((DeviceIdentity) null);
                log.error(Messages.get("main.save.fcontroller.skip"));
            }
            // бесконтактный считыватель
            log.info(Messages.get("main.save.proximity"));
            // Proximity: the selected type is stored. For RosanProximityReader only the trimmed
            // path is written, and the stored reader port is left unchanged in that case.
            if (proximityPanel.getTypesComboBox().getSelectedItem() != null) {
                cbi = (ComboBoxItem) proximityPanel.getTypesComboBox().getSelectedItem();
                DeviceType proximityType = (DeviceType) cbi.getObject();
                log.info(Messages.get("main.save.proximity.type") + proximityType);
                conf.setProximityType(proximityType);
                if (proximityType == DeviceType.RosanProximityReader) {
                    conf.setMppkPath(proximityPanel.getMppkPathTextField().getText().trim());
                } else {
                    dt = deviceTypes.get(DeviceClass.ProximityReader);
                    sp = getSerialPort(DeviceClass.ProximityReader);
                    if (sp != null && dt != null) {
                        conf.setProximityReader(new DevicePort<SerialPort>(dt, sp));
                    } else {
                        conf.setProximityReader((DevicePort) null);
                    }
                }
            } else {
                log.error(Messages.get("main.save.proximity.skip"));
            }
            // сканер
            conf.setBarcodeScannerType((BarcodeScannerType) null);
            conf.setBarcodeScanner((DevicePort) null);
            // Index 0 of the barcode type combo means no scanner.
            if (barcodePanel.getTypeComboBox().getSelectedIndex() != 0) {
                cbi = (ComboBoxItem) barcodePanel.getTypeComboBox().getSelectedItem();
                BarcodeScannerType bst = (BarcodeScannerType) cbi.getObject();
                conf.setBarcodeScannerType(bst);
                if (bst == BarcodeScannerType.Serial) {
                    dt = deviceTypes.get(DeviceClass.BarcodeScanner);
                    sp = getSerialPort(DeviceClass.BarcodeScanner);
                    if (dt != null && sp != null) {
                        conf.setBarcodeScanner(new DevicePort<SerialPort>(dt, sp));
                    }
                } else if (bst == BarcodeScannerType.KeyboardEvent) {
                    dt = deviceTypes.get(DeviceClass.BarcodeScanner);
                    // Keyboard-event scanners get a SerialPort built from the port name alone, and
                    // they are stored without the type-and-port check used for the other devices.
                    sp = new SerialPort(devicePorts.get(DeviceClass.BarcodeScanner)); // not scanned
                    conf.setBarcodeScanner(new DevicePort<SerialPort>(dt, sp));
                }
            }

            // принтер
            log.info(Messages.get("main.save.printer"));
            // Printer class and both printer devices are cleared before the chosen class is
            // written.
            conf.setPrinterClass((DeviceClass) null);
            conf.setPosPrinter((DevicePort) null);
            conf.setFiscalPrinter((DevicePort) null);
            if (printerPanel.getTypeComboBox().getSelectedItem() != null) {
                cbi = (ComboBoxItem) printerPanel.getTypeComboBox().getSelectedItem();
                printerClass = (DeviceClass) cbi.getObject();
                log.info(Messages.get("main.save.printer.class") + printerClass);
                conf.setPrinterClass(printerClass);
                conf.setUsePaperNearEndSensor(printerPanel.getUsePaperNearEndSensor().isSelected());
                if (printerClass == DeviceClass.PosPrinter) {
                    dt = deviceTypes.get(DeviceClass.PosPrinter);
                    log.info(Messages.get("main.save.printer.type") + dt);
                    port = devicePorts.get(DeviceClass.PosPrinter);

                    log.info(Messages.get("main.save.printer.port") + port);
                    // The POS port kind is detected from its name and decides the Port object:
                    // serial goes through getSerialPort, while parallel and USB ports are built
                    // from the name.
                    pt = PortScanner.detectPortType(port);
                    log.info(Messages.get("main.save.printer.port.type") + pt);
                    if (pt == PortType.SerialPort) {
                        sp = getSerialPort(DeviceClass.PosPrinter);
                        log.info(Messages.get("main.save.printer.port.param") + sp);
                        if (dt == null || sp == null) {
                            log.error(Messages.get("main.save.printer.pos.skip"));
                        } else {
                            conf.setPosPrinter(new DevicePort<Port>(dt, sp));
                        }
                    } else if (pt == PortType.ParallelPort) {
                        if (dt == null || port == null) {
                            log.error(Messages.get("main.save.printer.pos.skip"));
                        } else {
                            conf.setPosPrinter(new DevicePort<Port>(dt, new ParallelPort(port)));
                        }
                    } else if (pt == PortType.UsbPort) {
                        if (dt == null || port == null) {
                            log.error(Messages.get("main.save.printer.pos.skip"));
                        } else {
                            conf.setPosPrinter(new DevicePort<Port>(dt, new UsbPort(port)));
                        }
                    }
                    // POS options and the handler are stored even when the printer device itself
                    // was skipped.
                    PrintOptions ppo = Helper.extractPosPrinterOptions(ppp);
                    log.info(Messages.get("main.save.printer.pos.options") + ppo);
                    conf.setPosPrinterOptions(ppo);
                    ComboBoxItem cbi2 = (ComboBoxItem) ppp.getHandlerComboBox().getSelectedItem();
                    conf.setPrintHandler((String) cbi2.getObject());
                } else if (printerClass == DeviceClass.FiscalPrinter) {
                    dt = deviceTypes.get(DeviceClass.FiscalPrinter);
                    sp = getSerialPort(DeviceClass.FiscalPrinter);
                    if (sp == null || dt == null) {
                        log.error(Messages.get("main.save.printer.kkm.skip"));
                    } else {
                        log.info(Messages.get("main.save.printer.kkm.add"));
                        conf.setFiscalPrinter(new DevicePort<SerialPort>(dt, sp));
                        conf.setFiscalPrinterMode(fpp.getPrinterModeCheckBox().isSelected());
                    }
                    // KKM options are stored even when the fiscal device was skipped; printer mode
                    // is stored only with the device.
                    opt = Helper.extractOption(fpp);
                    log.info(Messages.get("main.save.printer.kkm.options") + opt);
                    conf.setKkmOptions(opt);
                } else if (printerClass == DeviceClass.IppPrinter) {
                    IppPrinterPanel ipp = printerPanel.getIppPrinterPanel();
                    cbi = (ComboBoxItem) ipp.getPrintersComboBox().getSelectedItem();
                    String name = null;
                    if (cbi != null) {
                        name = (String) cbi.getObject();
                    }
                    log.info(Messages.get("main.save.printer.ipp.name") + name);
                    conf.setIppPrinterName(name);
                    IppPrinterOptions opts = new IppPrinterOptions();
                    // Font size and scroll accept only digit strings; anything else, including
                    // empty text, gives 9 and 0. So "12" gives 12, while "" and "1a" give 9.
                    if (ipp.getFontSizeTextField().getText().matches("^\\d+$")) {
                        opts.setFontSize(Integer.parseInt(ipp.getFontSizeTextField().getText()));
                    } else {
                        opts.setFontSize(9);
                    }
                    if (ipp.getScrollTextField().getText().matches("^\\d+$")) {
                        opts.setScroll(Integer.parseInt(ipp.getScrollTextField().getText()));
                    } else {
                        opts.setScroll(0);
                    }
                    cbi = (ComboBoxItem) ipp.getFontsComboBox().getSelectedItem();
                    String fontFamily = null;
                    if (cbi != null) {
                        fontFamily = (String) cbi.getObject();
                    }
                    opts.setFontFamily(fontFamily);

                    conf.setIppPrinterOptions(opts);
                }
            } else {
                log.error(Messages.get("main.save.printer.skip"));
            }

            // Watchdog: stored with the usual type-and-port rule. Empty channel or timeout fields
            // leave those settings unset, and the settings object, with ids copied from
            // watchDogSwitchMap, is stored only when the type's state has switches.
            dt = deviceTypes.get(DeviceClass.WatchDog);
            sp = getSerialPort(DeviceClass.WatchDog);
            if (sp != null && dt != null) {
                log.info(Messages.get("main.save.watchdog.add"));
                conf.setWatchDog(new DevicePort<SerialPort>(dt, sp));

                WatchDogSettings wds = new WatchDogSettings();
                if (!watchDogPanel.getModemChannelTextField().getText().isEmpty()) {
                    wds.setModemChannel(Integer.parseInt(watchDogPanel.getModemChannelTextField().getText()));
                }
                if (!watchDogPanel.getRebootPcTimeoutTextField().getText().isEmpty()) {
                    wds.setPcResetTimeout(Integer.parseInt(watchDogPanel.getRebootPcTimeoutTextField().getText()));
                }
                if (WatchDogFactory.createState(dt).hasSwitches()) {
                    Map<Integer, EventListener.Event.Channel> tmp = new HashMap<Integer, EventListener.Event.Channel>();
                    for (Integer id : watchDogSwitchMap.keySet()) {
                        tmp.put(id, (EventListener.Event.Channel) watchDogSwitchMap.get(id).getObject());
                    }
                    wds.setChannelMap(tmp);
                    conf.setWatchDogSettings(wds);
                }
            } else {
                conf.setWatchDog((DevicePort) null);
                log.error(Messages.get("main.save.watchdog.skip"));
            }
            dt = deviceTypes.get(DeviceClass.Modem);
            sp = getSerialPort(DeviceClass.Modem);
            if (sp != null && dt != null) {
                log.info(Messages.get("main.save.modem.add"));
                conf.setModem(new DevicePort<SerialPort>(dt, sp));
            } else {
                conf.setModem((DevicePort) null);
                log.error(Messages.get("main.save.modem.skip"));
            }
            // Dial-up and USSD settings are written whatever the modem state.
            conf.setPppUse(networkPanel.getUseModemCheckBox().isSelected());
            cbi = (ComboBoxItem) networkPanel.getConnectionsComboBox().getSelectedItem();
            conf.setPppName((String) cbi.getObject());
            conf.setUssdCheck(modemPanel.getCheckBalanceCheckBox().isSelected());
            conf.setSoftwareWatchDogUse(modemPanel.getSetSoftwareWatchDogCheckBox().isSelected());
            // Stored as the negation of the configure box, the same pairing that LoadConfTask
            // reads back.
            conf.setUssdAutoRequest(!modemPanel.getConfigureUssdCheckBox().isSelected());
            conf.setUssdRequest(modemPanel.getUssdTextField().getText());

            // карт-модуль
            conf.setCardModuleType((String) null);
            if (cardModulePanel.getTypeComboBox().getSelectedIndex() != 0) {
                cbi = (ComboBoxItem) cardModulePanel.getTypeComboBox().getSelectedItem();
                String mt = (String) cbi.getObject();
                conf.setCardModuleType(mt);
            }

            //цвд
            log.info(Messages.get("main.save.cvd"));
            dt = deviceTypes.get(DeviceClass.CardDispenser);
            sp = getSerialPort(DeviceClass.CardDispenser);
            if (sp != null && dt != null) {
                log.info(Messages.get("main.save.cvd.add"));
                conf.setCvd(new DevicePort<SerialPort>(dt, sp));
            } else {
                conf.setCvd((DevicePort) null);
                log.error(Messages.get("main.save.cvd.skip"));
            }

            //cdm
            log.info(Messages.get("main.save.cdm"));
            dt = deviceTypes.get(DeviceClass.CashDispenser);
            sp = getSerialPort(DeviceClass.CashDispenser);
            if (sp != null && dt != null) {
                log.info(Messages.get("main.save.cdm.add"));
                // DeviceBinding takes the port first and the type second, the reverse of
                // DevicePort.
                conf.setCdmConfiguration(new DeviceBinding(sp, dt));
            } else {
                conf.setCdmConfiguration((DeviceBinding) null);
                log.error(Messages.get("main.save.cdm.skip"));
            }

            // эквайер
            DeviceSettings pc = null;
            // Present settings are cleared, then rebuilt unless index 0 is selected; network
            // options are filled only for NetworkModule, and empty fields are skipped.
            conf.setPresentConfiguration((DeviceSettings) null);
            if (presentPanel.getTypeComboBox().getSelectedIndex() != 0) {
                cbi = (ComboBoxItem) presentPanel.getTypeComboBox().getSelectedItem();
                String mn = (String) cbi.getObject();
                pc = new DeviceSettings();
                pc.setType(mn);

                if ("NetworkModule".equals(mn)) {
                    NetworkPresentPanel npp = presentPanel.getNetworkPresentPanel();
                    if (npp.getCostTextField().getText().length() > 0) {
                        pc.setSerialOptions(new PresentDispenserOptions(Integer.parseInt(npp.getCostTextField().getText())));
                    }
                    cbi = (ComboBoxItem) npp.getDriverComboBox().getSelectedItem();
                    String driver = (String) cbi.getObject();
                    NetworkOptions pnc = new NetworkOptions();
                    pc.setDriver(driver);
                    if (npp.getHostTextField().getText().length() > 0) {
                        pnc.setHost(npp.getHostTextField().getText());
                    }
                    if (npp.getPortTextField().getText().length() > 0) {
                        pnc.setPort(Integer.parseInt(npp.getPortTextField().getText()));
                    }
                    pc.setNetworkOptions(pnc);
                }
                conf.setPresentConfiguration(pc);
            }

            // по умолчани всегда сохранение
            conf.setOnTop(otherPanel.getOnTopCheckBox().isSelected());
            conf.setShowCursor(otherPanel.getShowCursorCheckBox().isSelected());
            cbi = (ComboBoxItem) otherPanel.getScreenSizeComboBox().getSelectedItem();
            conf.setScreenSize((String) cbi.getObject());
            cbi = (ComboBoxItem) otherPanel.getRenderingComboBox().getSelectedItem();
            conf.setRendering((Rendering) cbi.getObject());

            // On success, modified is cleared and a confirmation is shown. A
            // ConfigurationException keeps the view marked as modified and shows an error. The
            // serial numbers are written afterwards in both cases.
            try {
                conf.saveConfiguration();
                getDialog(Messages.get("main.save.complete"), true);
                setModifyState(false);
            } catch (ConfigurationException ex) {
                // при ошибке считаем, что изначально были произведены изменения
                setModifyState(true);
                getDialog(Messages.get("main.save.error"), true);
                log.error(ex, ex);
            }

            writeSerialNumbers();
        }

        /**
         * Collects all six serial number fields into an EnumMap, empty strings included, passes
         * them to the store and saves it. An IOException is only logged, so the user sees the
         * configuration dialog but no message about serial numbers.
         */
        private void writeSerialNumbers() {

            String validatorSN = serialNumbersPanel.getValidatorSNTextField().getText();
            String printerSN = serialNumbersPanel.getPrinterSNTextField().getText();
            String modemSN = serialNumbersPanel.getModemSNTextField().getText();
            String firstMonSN = serialNumbersPanel.getFirstMonitorSNTextField().getText();
            String secMonSN = serialNumbersPanel.getSecondMonitorSNTextField().getText();
            String terminalSN = serialNumbersPanel.getTerminalSNTextField().getText();

            Map<SerialNumbersStore.Type, String> numbers = new EnumMap<SerialNumbersStore.Type, String>(SerialNumbersStore.Type.class);
            numbers.put(SerialNumbersStore.Type.VALIDATOR, validatorSN);
            numbers.put(SerialNumbersStore.Type.PRINTER, printerSN);
            numbers.put(SerialNumbersStore.Type.MODEM, modemSN);
            numbers.put(SerialNumbersStore.Type.FIRST_MONITOR, firstMonSN);
            numbers.put(SerialNumbersStore.Type.SECOND_MONITOR, secMonSN);
            numbers.put(SerialNumbersStore.Type.TERMINAL, terminalSN);

            SerialNumbersStorage.getInstance().getStore().setNumbers(numbers);
            try {
                SerialNumbersStorage.getInstance().save();
            } catch (IOException ex) {
                log.error("Произошла ошибка при сохранении серийных номеров", ex);
            }
        }
    }

    /**
     * Applies optional branding from the trademark folder in the application home: a logo image
     * and an info.properties file. A missing or unreadable file leaves the defaults in place.
     */
    private void initInfo() {
        Image img = null;
        try {
            img = ImageIO.read(new File(PathUtils.getAppHome() + File.separator + "trademark" + File.separator + "logo.png"));
        } catch (IOException e) {
        }
        // Only an image of exactly 350 by 100 pixels replaces the logo, the size initComponents
        // gives imageLabel. A null result from ImageIO.read, which happens when no reader handles
        // the file, is skipped as well.
        if (img != null && img.getWidth(null) == 350 && img.getHeight(null) == 100) {
            imageLabel.setIcon(new ImageIcon(img));
        }

        Properties prop = new Properties();
        InputStreamReader isr = null;
        // Read as UTF-8. Any error leaves the Properties empty, so the fallback values below
        // apply.
        try {
            isr = new InputStreamReader(new FileInputStream(PathUtils.getAppHome()
                    + File.separator + "trademark" + File.separator + "info.properties"), "utf-8");
            prop.load(isr);
        } catch (Throwable e) {
        } finally {
            IOUtils.closeQuietly(isr);
        }

        String pr;
        if ((pr = prop.getProperty("homepage"))
                != null) {
            appHomepageLabel.setText(pr);
        }

        // The system name is inserted as argument {0} into the title pattern taken from the
        // resource map.
        pr = prop.getProperty("system", "Pay-logic");
        MessageFormat form = new MessageFormat(Application.getInstance(
                Application.class).getContext().getResourceMap(
                ApplicationView.class).getString(
                "AppicationView.appTitleLabel.text"));

        appTitleLabel.setText(form.format(new Object[]{pr}));

        appVendorLabel.setText(prop.getProperty("vendor", "Example Vendor"));
    }

    /**
     * Asks before quitting only when there are unsaved changes. OK allows the exit; cancel or
     * closing the dialog keeps the application open.
     */
    private class LocalExitListener implements org.jdesktop.application.Application.ExitListener {

        @Override
        public boolean canExit(EventObject event) {
            if (!modified) {
                return true;
            }

            if (JOptionPane.showConfirmDialog(getFrame(), Messages.get("Application.question.exit"),
                    Messages.get("Application.question.exit.title"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                return true;
            }

            return false;
        }

        /**
         * Nothing needs to happen once exit has been allowed.
         */
        @Override
        public void willExit(EventObject event) {
        }
    }

    /**
     * Opens the key store chooser, created on first use by getSelectKeyStoreDialog.
     */
    private class OpenStoreListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            getSelectKeyStoreDialog().setVisible(true);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        // Tabs are added below in a fixed order that the constructor's removal indices depend on;
        // the about tab is added last, after its layout, ending at index 18.
        tabbedPane = new javax.swing.JTabbedPane();
        mainTabPanel = new javax.swing.JPanel();
        cashTabPanel = new javax.swing.JPanel();
        coinTabPanel = new javax.swing.JPanel();
        cdmTabPanel = new javax.swing.JPanel();
        coinHopperTabPanel = new javax.swing.JPanel();
        printerTabPanel = new javax.swing.JPanel();
        modemTabPanel = new javax.swing.JPanel();
        wdTabPanel = new javax.swing.JPanel();
        barcodeTabPanel = new javax.swing.JPanel();
        cardTabPanel = new javax.swing.JPanel();
        pinpadTabPanel = new javax.swing.JPanel();
        proximityTabPanel = new javax.swing.JPanel();
        cardModuleTabPanel = new javax.swing.JPanel();
        presentTabPanel = new javax.swing.JPanel();
        cvdTabPanel = new javax.swing.JPanel();
        otherTabPanel = new javax.swing.JPanel();
        aboutTabPanel = new javax.swing.JPanel();
        appTitleLabel = new javax.swing.JLabel();
        snTabPanel = new javax.swing.JPanel();
        fiscalControllerTabPanel = new javax.swing.JPanel();
        javax.swing.JLabel versionLabel = new javax.swing.JLabel();
        javaLabel = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        buildDateLabel = new javax.swing.JLabel();
        appHomepageLabel = new org.jdesktop.swingx.JXHyperlink();
        imageLabel = new javax.swing.JLabel();
        javax.swing.JLabel appDescLabel = new javax.swing.JLabel();
        appVendorLabel = new javax.swing.JLabel();
        javax.swing.JLabel homepageLabel = new javax.swing.JLabel();
        javax.swing.JLabel appVersionLabel = new javax.swing.JLabel();
        javax.swing.JLabel vendorLabel = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        statusPanel = new javax.swing.JPanel();
        javax.swing.JSeparator statusPanelSeparator = new javax.swing.JSeparator();
        statusMessageLabel = new javax.swing.JLabel();
        statusAnimationLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        queueLabel = new javax.swing.JLabel();
        sizeLabel = new javax.swing.JLabel();

        mainPanel.setMinimumSize(new java.awt.Dimension(700, 500));
        mainPanel.setLayout(new java.awt.BorderLayout());

        tabbedPane.setTabLayoutPolicy(javax.swing.JTabbedPane.SCROLL_TAB_LAYOUT);
        tabbedPane.setFont(new java.awt.Font("Tahoma", 0, 14));

        mainTabPanel.setLayout(new java.awt.BorderLayout());
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(Application.class).getContext().getResourceMap(ApplicationView.class);
        // Icon-only tab: the title is empty and the icon comes from the resource map.
        tabbedPane.addTab("", resourceMap.getIcon("mainTabPanel.TabConstraints.tabIcon"), mainTabPanel); // NOI18N

        cashTabPanel.setLayout(new java.awt.BorderLayout());
        tabbedPane.addTab("", resourceMap.getIcon("AppicationView.cashTabPanel.TabConstraints.tabIcon"), cashTabPanel); // NOI18N

        coinTabPanel.setLayout(new java.awt.BorderLayout());
        tabbedPane.addTab("", resourceMap.getIcon("coinTabPanel.TabConstraints.tabIcon"), coinTabPanel); // NOI18N

        cdmTabPanel.setLayout(new java.awt.BorderLayout());
        // The cdm, card dispenser, fiscal controller, other and serial numbers tabs get text
        // titles instead of icons.
        tabbedPane.addTab(resourceMap.getString("cdmTabPanel.TabConstraints.tabTitle"), cdmTabPanel); // NOI18N

        coinHopperTabPanel.setLayout(new java.awt.BorderLayout());
        tabbedPane.addTab("", resourceMap.getIcon("coinHopperTabPanel.TabConstraints.tabIcon"), coinHopperTabPanel); // NOI18N

        printerTabPanel.setLayout(new java.awt.BorderLayout());
        tabbedPane.addTab("", resourceMap.getIcon("printerTabPanel.TabConstraints.tabIcon"), printerTabPanel); // NOI18N

        modemTabPanel.setLayout(new java.awt.BorderLayout());
        tabbedPane.addTab("", resourceMap.getIcon("modemTabPanel.TabConstraints.tabIcon"), modemTabPanel); // NOI18N

        wdTabPanel.setLayout(new java.awt.BorderLayout());
        tabbedPane.addTab("", resourceMap.getIcon("wdTabPanel.TabConstraints.tabIcon"), wdTabPanel); // NOI18N

        barcodeTabPanel.setLayout(new java.awt.BorderLayout());
        tabbedPane.addTab("", resourceMap.getIcon("barcodeTabPanel.TabConstraints.tabIcon"), barcodeTabPanel); // NOI18N

        cardTabPanel.setLayout(new java.awt.BorderLayout());
        tabbedPane.addTab("", resourceMap.getIcon("cardTabPanel.TabConstraints.tabIcon"), cardTabPanel); // NOI18N

        pinpadTabPanel.setLayout(new java.awt.BorderLayout());
        tabbedPane.addTab("", resourceMap.getIcon("pinpadTabPanel.TabConstraints.tabIcon"), pinpadTabPanel); // NOI18N

        proximityTabPanel.setLayout(new java.awt.BorderLayout());
        tabbedPane.addTab("", resourceMap.getIcon("proximityTabPanel.TabConstraints.tabIcon"), proximityTabPanel); // NOI18N

        cardModuleTabPanel.setLayout(new java.awt.BorderLayout());
        tabbedPane.addTab("", resourceMap.getIcon("cardModuleTabPanel.TabConstraints.tabIcon"), cardModuleTabPanel); // NOI18N

        presentTabPanel.setLayout(new java.awt.BorderLayout());
        tabbedPane.addTab("", resourceMap.getIcon("presentTabPanel.TabConstraints.tabIcon"), presentTabPanel); // NOI18N

        cvdTabPanel.setLayout(new java.awt.BorderLayout());
        tabbedPane.addTab(resourceMap.getString("AppicationView.cvdTabPanel.TabConstraints.tabTitle"), cvdTabPanel); // NOI18N
        cvdTabPanel.getAccessibleContext().setAccessibleName("");

        fiscalControllerTabPanel.setLayout(new java.awt.BorderLayout());
        tabbedPane.addTab(resourceMap.getString("AppicationView.fiscalControllerTabPanel.TabConstraints.tabTitle"), fiscalControllerTabPanel); // NOI18N

        otherTabPanel.setLayout(new java.awt.BorderLayout());
        tabbedPane.addTab(resourceMap.getString("AppicationView.otherTabPanel.TabConstraints.tabTitle"), otherTabPanel); // NOI18N

        snTabPanel.setLayout(new java.awt.BorderLayout());
        tabbedPane.addTab(resourceMap.getString("AppicationView.snTabPanel.TabConstraints.tabTitle"), snTabPanel); // NOI18N

        aboutTabPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));

        appTitleLabel.setFont(new java.awt.Font("Tahoma", 1, 14));
        appTitleLabel.setText(resourceMap.getString("AppicationView.appTitleLabel.text")); // NOI18N

        versionLabel.setText(resourceMap.getString("AppicationView.versionLabel.text")); // NOI18N

        javaLabel.setText(resourceMap.getString("AppicationView.javaLabel.text")); // NOI18N

        jLabel2.setText("01.08.2011");

        buildDateLabel.setText(resourceMap.getString("AppicationView.buildDateLabel.text")); // NOI18N

        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(Application.class).getContext().getActionMap(ApplicationView.class, this);
        appHomepageLabel.setAction(actionMap.get("openSite")); // NOI18N
        appHomepageLabel.setText(resourceMap.getString("AppicationView.appHomepageLabel.text")); // NOI18N

        // imageLabel is fixed at 350 by 100, the size initInfo requires of a branded logo.
        imageLabel.setMinimumSize(new java.awt.Dimension(350, 100));
        imageLabel.setPreferredSize(new java.awt.Dimension(350, 100));

        appDescLabel.setText(resourceMap.getString("AppicationView.appDescLabel.text")); // NOI18N
        appDescLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);

        appVendorLabel.setText(resourceMap.getString("AppicationView.appVendorLabel.text")); // NOI18N

        homepageLabel.setText(resourceMap.getString("AppicationView.homepageLabel.text")); // NOI18N

        appVersionLabel.setText("2.5"); // NOI18N

        vendorLabel.setText(resourceMap.getString("AppicationView.vendorLabel.text")); // NOI18N

        // Shows the running Java version as reported by SystemProperties.
        jLabel4.setText(SystemProperties.getJavaVersion());

        javax.swing.GroupLayout aboutTabPanelLayout = new javax.swing.GroupLayout(aboutTabPanel);
        aboutTabPanel.setLayout(aboutTabPanelLayout);
        aboutTabPanelLayout.setHorizontalGroup(
            aboutTabPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(aboutTabPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(aboutTabPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jSeparator1, javax.swing.GroupLayout.DEFAULT_SIZE, 759, Short.MAX_VALUE)
                    .addGroup(aboutTabPanelLayout.createSequentialGroup()
                        .addComponent(imageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(aboutTabPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(appDescLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 397, Short.MAX_VALUE)
                            .addComponent(appTitleLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 397, Short.MAX_VALUE)))
                    .addGroup(aboutTabPanelLayout.createSequentialGroup()
                        .addGroup(aboutTabPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(buildDateLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(vendorLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(homepageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(javaLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(versionLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(aboutTabPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(jLabel4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(appHomepageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabel2, javax.swing.GroupLayout.DEFAULT_SIZE, 102, Short.MAX_VALUE)
                            .addComponent(appVendorLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(appVersionLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 246, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 335, Short.MAX_VALUE)))
                .addContainerGap())
        );
        aboutTabPanelLayout.setVerticalGroup(
            aboutTabPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(aboutTabPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(aboutTabPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(imageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 101, Short.MAX_VALUE)
                    .addGroup(aboutTabPanelLayout.createSequentialGroup()
                        .addComponent(appTitleLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(appDescLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addGap(18, 18, 18)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(aboutTabPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(versionLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(appVersionLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(aboutTabPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(buildDateLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(6, 6, 6)
                .addGroup(aboutTabPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(vendorLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(appVendorLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(aboutTabPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(homepageLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(appHomepageLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(aboutTabPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(javaLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(163, Short.MAX_VALUE))
        );

        // The about tab is added after its layout is complete, at index 18.
        tabbedPane.addTab("", resourceMap.getIcon("aboutTabPanel.TabConstraints.tabIcon"), aboutTabPanel); // NOI18N

        mainPanel.add(tabbedPane, java.awt.BorderLayout.CENTER);

        statusPanel.setPreferredSize(new java.awt.Dimension(800, 30));

        statusAnimationLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);

        progressBar.setFont(new java.awt.Font("Tahoma", 0, 12));

        queueLabel.setFont(new java.awt.Font("Tahoma", 1, 11));
        queueLabel.setText(resourceMap.getString("Application.queueLabel.text")); // NOI18N

        sizeLabel.setFont(new java.awt.Font("Tahoma", 1, 11));
        // Starts at 0 until LoadConfTask counts the stored queue entries.
        sizeLabel.setText("0");

        javax.swing.GroupLayout statusPanelLayout = new javax.swing.GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(statusPanelSeparator, javax.swing.GroupLayout.DEFAULT_SIZE, 796, Short.MAX_VALUE)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusMessageLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 772, Short.MAX_VALUE)
                .addComponent(statusAnimationLabel)
                .addContainerGap())
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(queueLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sizeLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 424, Short.MAX_VALUE)
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(15, 15, 15))
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addComponent(statusPanelSeparator, javax.swing.GroupLayout.PREFERRED_SIZE, 2, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                    .addGroup(statusPanelLayout.createSequentialGroup()
                        .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(queueLabel)
                            .addComponent(sizeLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(statusMessageLabel)
                            .addComponent(statusAnimationLabel))
                        .addGap(3, 3, 3))
                    .addGroup(statusPanelLayout.createSequentialGroup()
                        .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())))
        );

        // Hands the main panel and the status bar to FrameView to place in the frame.
        setComponent(mainPanel);
        setStatusBar(statusPanel);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Builds a logger that writes only to its own file. Additivity off keeps its messages out of
     * parent appenders, the level is DEBUG, and the file rolls over daily with a suffix of a dot
     * plus year-month-day. With name "scanner" and path "add/scanner", the file is
     * log/add/scanner.log as resolved by PathUtils.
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
        // activateOptions opens the file once the encoding, layout, path and date pattern are set;
        // it must come after those setters.
        drfa.activateOptions();

        itemLogger.addAppender(drfa);

        return itemLogger;
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel aboutTabPanel;
    private org.jdesktop.swingx.JXHyperlink appHomepageLabel;
    private javax.swing.JLabel appTitleLabel;
    private javax.swing.JLabel appVendorLabel;
    private javax.swing.JPanel barcodeTabPanel;
    private javax.swing.JLabel buildDateLabel;
    private javax.swing.JPanel cardModuleTabPanel;
    private javax.swing.JPanel cardTabPanel;
    private javax.swing.JPanel cashTabPanel;
    private javax.swing.JPanel cdmTabPanel;
    private javax.swing.JPanel coinHopperTabPanel;
    private javax.swing.JPanel coinTabPanel;
    private javax.swing.JPanel cvdTabPanel;
    private javax.swing.JLabel imageLabel;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JLabel javaLabel;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel mainTabPanel;
    private javax.swing.JPanel modemTabPanel;
    private javax.swing.JPanel otherTabPanel;
    private javax.swing.JPanel pinpadTabPanel;
    private javax.swing.JPanel fiscalControllerTabPanel;
    private javax.swing.JPanel presentTabPanel;
    private javax.swing.JPanel printerTabPanel;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JPanel proximityTabPanel;
    private javax.swing.JLabel queueLabel;
    /**
     * Shows the stored queue entry count set by LoadConfTask.
     */
    private javax.swing.JLabel sizeLabel;
    private javax.swing.JLabel statusAnimationLabel;
    private javax.swing.JLabel statusMessageLabel;
    private javax.swing.JPanel statusPanel;
    private javax.swing.JTabbedPane tabbedPane;
    private javax.swing.JPanel wdTabPanel;
    private javax.swing.JPanel snTabPanel;
    // End of variables declaration//GEN-END:variables
    private JDialog aboutBox;
}
