/*
 * Scans serial ports for hardware, shows progress in a modal dialog and hands the result to the
 * LazyInitializator. init sets which device classes the next scan covers; null means all.
 * actionPerformed shows the dialog on the event thread and submits a LocalScanner to the executor.
 * The worker calls Scanner.scanSerialPorts, which reports progress through LocalObserver; the
 * observer builds an HTML status table and updates the dialog controls through
 * EventQueue.invokeLater. One dialog is created on first use and reused for later scans, and its
 * Cancel button stops the Scanner.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

import ru.torteza.configurator.ScanHardwareDialog;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.resources.B;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.scanner.DTFImpl;
import ru.torteza.hardware.scanner.Observer;
import ru.torteza.hardware.scanner.Scanner;
import ru.torteza.io.BasePort;
import ru.torteza.ppp.ConnectionManager;

public class ScanAllHardwareListener implements ActionListener {

    private final JFrame owner;
    private final ExecutorService executorService;
    private final Scanner scanner;
    private final Observer observer;
    /**
     * Created on the first getDialog call and then reused for every scan.
     */
    private ScanHardwareDialog dialog;
    private LocalScanner localScanner;
    private final Logger log;
    /**
     * Null means every device class; otherwise only the listed classes are scanned.
     */
    private List<DeviceClass> deviceClasses;
    private final LazyInitializator initializator;
    private final ConnectionManager manager;
    /**
     * Passed to the scanner and listed as red rows in the status table; may be null.
     */
    private final Set<String> blacklist;


    public ScanAllHardwareListener(JFrame owner, ExecutorService executorService,
                                   LazyInitializator initializator, ConnectionManager manager, Set<String> blacklist) {
        log = Logger.getLogger("scanner");
        // Turning additivity off keeps messages on the "scanner" logger out of parent loggers'
        // appenders.
        log.setAdditivity(false);
        this.owner = owner;
        this.executorService = executorService;
        this.initializator = initializator;
        this.manager = manager;
        // The observer is created before the Scanner because the Scanner takes it in its
        // constructor.
        observer = new LocalObserver();
        scanner = new Scanner(observer, DTFImpl.getInstance());
        this.blacklist = blacklist;
    }

    public void init(final DeviceClass ... dcs) {
        // no classes (or a single null) means scanning for all device classes
        if (dcs ==  null || dcs.length == 0 || (dcs.length == 1 && dcs[0] ==  null)) {
            this.deviceClasses = null;
        } else {
            // Arrays.asList wraps the varargs array in a fixed-size list.
            this.deviceClasses = Arrays.asList(dcs);
        }
        // Clears any table left from the previous scan; on the first call this also creates the
        // dialog.
        getDialog().getInfoLabel().setText("");
    }

    public void actionPerformed(ActionEvent e) {
        log.info(B.get("listener.scan-hardware.start") + deviceClasses);
        // setVisible on this modal dialog does not return until the dialog closes, but Swing keeps
        // dispatching events meanwhile, so later invokeLater updates from the worker still reach
        // the dialog.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                getDialog().getInfoLabel().setText(B.get("ScanAllHardwareListener.disconnetion.wait"));
                getDialog().getModeLabel().setText(B.get("listener.test-connection.result.wait"));
                // Close stays disabled until the worker's final event-thread runnable enables it
                // again.
                getDialog().getCloseButton().setEnabled(false);
                getDialog().setVisible(true);
            }
        });
        localScanner = new LocalScanner();
        // The scan runs on the executor, so the event thread stays free to repaint the dialog.
        executorService.submit(localScanner);
    }

    private ScanHardwareDialog getDialog() {
        if (dialog == null) {
            dialog = new ScanHardwareDialog(owner, true);
            // The cancel listener is added only once, when the dialog is created.
            dialog.getCancelButton().addActionListener(new LocalCancelListener());
            // A null reference component centres the dialog on the screen.
            dialog.setLocationRelativeTo(null);
        }
        return dialog;
    }

    private class LocalCancelListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            log.info(B.get("listener.scan-hardware.break"));
            scanner.cancel();
        }
    }

    private class LocalScanner implements Runnable {
        public void run() {
            // Open connections are dropped only when modems are part of the scan, that is, when
            // scanning all classes or when the list contains Modem.
            if (deviceClasses == null || deviceClasses.contains(DeviceClass.Modem)) {
                manager.disconnectAll();
            }
            log.info(B.get("listener.scan-hardware.start-thread") + (deviceClasses == null ? B.get("listener.scan-hardware.all") : deviceClasses));

            // The result map is final so that the event-thread runnable below can capture it.
            final Map<BasePort, DeviceType> devs = scanner.scanSerialPorts(deviceClasses, null, null, blacklist);
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    getDialog().getCloseButton().setEnabled(true);
                    getDialog().getModeLabel().setText(B.get("listener.scan-hardware.finish-thread"));
                    // Runs on the event thread with the same class list that was scanned, null
                    // meaning all.
                    initializator.processScanResult(deviceClasses, devs);
                }
            });
        }
    }

    private class LocalObserver implements Observer {
        /**
         * Builds the whole HTML string on the calling thread and passes only the finished text to
         * the event thread. Each port in the snapshot gets one row, lime when result holds a type
         * for it. The row's columns are the shortened port name, the display name of the snapshot
         * type, found yes/no and finished yes/no.
         */
        public void update(Map<BasePort, DeviceType> snapshot, Map<BasePort, DeviceType> result, Set<BasePort> finished, boolean preferred) {
            StringBuilder sb = new StringBuilder("<html>");
            sb.append("<table border=0 cellspacing=0 cellpadding=0>");
            // The header row markup comes from the resource bundle.
            sb.append(B.get("listener.scan-hardware.table"));
            for (BasePort bp : snapshot.keySet()) {
                sb.append("<tr")
                        .append(result.get(bp) != null ? " style=\"background-color:lime\"" : "")
                        .append("><td>").append(elipses(bp.getName())).append("</td><td>")
                        .append(NameExtractor.getDeviceName(snapshot.get(bp))).append("</td><td>")
                        .append(result.get(bp) != null ? B.get("listener.scan-hardware.yes") : B.get("listener.scan-hardware.no")).append("</td><td>")
                        .append(finished.contains(bp) ? B.get("listener.scan-hardware.yes") : B.get("listener.scan-hardware.no")).append("</td></tr>");
            }
            if (blacklist != null) {
                for (String p : blacklist) {
                    sb.append("<tr style=\"background-color:red \"><td>").append(p).append("</td>");
                    sb.append("<td></td><td></td></tr>");
                }
            }
            sb.append("</table>");
            final String html = sb.toString();
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    getDialog().getInfoLabel().setText(html);
                    // The preferred flag chooses between the fast-search and accurate-search mode
                    // text.
                    getDialog().getModeLabel().setText(
                            preferred ? B.get("listener.scan-hardware.fast-search") : B.get("listener.scan-hardware.accurate-search")
                    );
                }
            });

        }

        /**
         * Enables Cancel, disables Close and starts the indeterminate progress bar; finish below
         * reverses all three.
         */
        public void start() {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    getDialog().getCancelButton().setEnabled(true);
                    getDialog().getCloseButton().setEnabled(false);
                    getDialog().getProgressBar().setIndeterminate(true);
                }
            });
        }

        public void finish() {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    getDialog().getCancelButton().setEnabled(false);
                    getDialog().getCloseButton().setEnabled(true);
                    getDialog().getProgressBar().setIndeterminate(false);
                }
            });

        }

        /**
         * Names up to 40 characters are returned unchanged. A 50-character name becomes its first
         * 10 characters, then "...", then its last 10, which is 23 characters in all.
         */
        private String elipses(String name) {
            if (name.length() > 40) {
                return name.substring(0, 10) + "..." + name.substring(name.length() - 10);
            }
            return name;
        }
    }

}
