/*
 * Probes serial and USB ports for known device types, running one thread per port and collecting
 * which device type answered on which port. A scan runs in two passes: first every port is tried
 * with preferred parameters, then ports still without a result are retried with preferred set to
 * false. Worker threads share the result, snapshot and finished collections with the caller.
 * Updates go through synchronized methods that also push the live collections to an optional
 * Observer. cancel interrupts the workers and makes the scan return after the first pass.
 */
package ru.torteza.hardware.scanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.ApiFactory;
import ru.torteza.hardware.api.DeviceApi;
import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.scanner.linkchecker.LinkChecker;
import ru.torteza.hardware.scanner.linkchecker.LinkCheckerFactory;
import ru.torteza.io.BasePort;
import ru.torteza.io.PortScanner;
import ru.torteza.io.PortType;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;
import ru.torteza.system.util.ThreadUtil;

public class Scanner {

    /**
     * Maps each port to its confirmed device type. Workers fill it through updateResult, and
     * scanSerialPorts returns this same map.
     */
    private Map<BasePort, DeviceType> result;
    /**
     * Maps each port to the type currently being probed on it; it is used only for progress
     * reports to the observer.
     */
    private Map<BasePort, DeviceType> snapshot;
    /**
     * Holds the ports whose worker has completed. Between passes it is reset to exactly the ports
     * that already have a result.
     */
    private Set<BasePort> finished;
    private Logger log;
    private List<DeviceClass> deviceClasses;
    private List<DeviceType> deviceTypes;
    private Observer observer;
    /**
     * Holds the threads of the current pass; cancel interrupts whatever is in it.
     */
    private List<Thread> listThread;
    /**
     * Set only by cancel and checked only between the two passes. Nothing here clears it, so later
     * scans on the same instance also stop after the first pass.
     */
    private boolean cancel;
    private DeviceTypeFilter filter;

    public Scanner(DeviceTypeFilter filter) {
        this(null, filter);
    }

    public Scanner(Observer observer, DeviceTypeFilter filter) {
        this.observer = observer;
        this.filter = filter;

        result = new HashMap<BasePort, DeviceType>();
        snapshot = new HashMap<BasePort, DeviceType>();
        finished = new HashSet<BasePort>();

        // Uses a dedicated "scanner" logger; additivity off keeps its output out of parent
        // appenders.
        log = Logger.getLogger("scanner");
        log.setAdditivity(false);
    }

    /**
     * Workers check their interrupt flag before each device type, so a probe already running is
     * not cut short by that check.
     */
    public void cancel() {
        cancel = true;
        if (listThread != null) {
            for (Thread th : listThread) {
                if (!th.isInterrupted()) {
                    th.interrupt();
                }
            }
        }
    }

    /**
     * The three update methods lock the Scanner, the same lock run holds while reading result, so
     * the observer sees the collections between changes rather than during one.
     */
    private synchronized void updateSnapshot(BasePort basePort, DeviceType deviceType, boolean preferred) {
        snapshot.put(basePort, deviceType);
        if (observer != null) {
            observer.update(snapshot, result, finished, preferred);
        }
    }

    private synchronized void updateResult(BasePort basePort, DeviceType deviceType, boolean preferred) {
        result.put(basePort, deviceType);
        if (observer != null) {
            observer.update(snapshot, result, finished, preferred);
        }
    }

    private synchronized void finishScan(BasePort basePort) {
        finished.add(basePort);
        if (observer != null) {
            observer.update(snapshot, result, finished, false);
        }
    }

    /**
     * A null class means no class restriction. Ports are always discovered automatically here.
     */
    public Map<BasePort, DeviceType> scanSerialPorts(DeviceClass deviceClass, List<DeviceType> deviceTypes, Set<String> blacklist) {
        List<DeviceClass> dc = null;
        if (deviceClass != null) {
            dc = new LinkedList<DeviceClass>();
            dc.add(deviceClass);
        }
        return scanSerialPorts(dc, deviceTypes, null, blacklist);
    }

    /**
     * Null deviceClasses or deviceTypes means no restriction on that criterion. Null ports means
     * every serial and USB port found is scanned. Blacklist entries are matched against port
     * names.
     */
    public Map<BasePort, DeviceType> scanSerialPorts(List<DeviceClass> deviceClasses, List<DeviceType> deviceTypes, List<BasePort> ports, Set<String> blacklist) {
        // Earlier results are dropped, but finished keeps entries from a previous scan until the
        // first pass ends.
        snapshot.clear();
        result.clear();

        log.info("Локаль приложения: " + Locale.getDefault());

        this.deviceClasses = deviceClasses;
        this.deviceTypes = deviceTypes;

        Date begin = new Date();
        listThread = new LinkedList<Thread>();

        log.info("========== Начинаю сканирование устройств ==========");
        log.info("Проверяю вероятные параметры");

        if (observer != null) {
            observer.start();
        }
        // Names are sorted within each kind, and serial ports are listed before USB ports, so
        // threads start in a stable order.
        if (ports == null) {
            ports = new LinkedList<BasePort>();

            String[] ps = PortScanner.scanSerial();
            if (ps != null) {
                Arrays.sort(ps);
                for (String port : ps)
                    ports.add(new SerialPort(port));
            }

            ps = PortScanner.scanUsb();
            if (ps != null) {
                Arrays.sort(ps);
                for (String port : ps)
                    ports.add(new UsbPort(port));
            }

        }
        if (blacklist != null && !blacklist.isEmpty()) {
            for (Iterator<BasePort> it = ports.iterator(); it.hasNext(); ) {
                if (blacklist.contains(it.next().getName())) {
                    it.remove();
                }
            }
        }
        // Проверяем на линки между портами
        LinkChecker checker = LinkCheckerFactory.create();
        // When a port's name links to another listed port, the link target is removed so one
        // device is not probed under two names. For example, if A links to B, only A is scanned;
        // if A and B link to each other, both are dropped. A checker error is logged and nothing
        // is removed for that port.
        List<BasePort> forRemove = new ArrayList<BasePort>();
        for (BasePort bp : ports) {
            try {
                String link = checker.getLink(bp.getName());
                if (null != link) {
                    for (BasePort target : ports) {
                        if (link.equals(target.getName())) {
                            forRemove.add(target);
                        }
                    }
                }
            } catch (Throwable th) {
                log.error(th);
            }
        }
        ports.removeAll(forRemove);

        // First pass: one thread per port, probing with preferred parameters, named "S-" plus the
        // port name.
        for (BasePort bp : ports) {
            log.info("Найден порт: " + bp.getName() + ", тип: " + bp.getType());
            ScannerThread scannerThread = new ScannerThread(bp, true);
            Thread thread = new Thread(scannerThread, "S-" + bp.getName());
            listThread.add(thread);

            thread.start();
        }
        try {
            // Joining each thread in turn waits for all of them. If the caller is interrupted,
            // waiting stops, the interrupt flag is restored, and the scan continues with whatever
            // results exist.
            for (Thread thread : listThread) {
                thread.join();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        Date end = new Date();
        log.info("Сканирование с вероятными параметрами завершено. Затраченное время, секунд " + (end.getTime() - begin.getTime()) / 1000);

        // On cancel the observer is told the scan ended, and only first-pass results are returned.
        if (cancel) {
            if (observer != null) {
                observer.finish();
            }
            return result;
        }
        // Ports already identified are marked finished up front, so the observer treats them as
        // done during the second pass.
        finished.clear();
        for (BasePort bp : result.keySet()) {
            finished.add(bp);
        }
        listThread.clear();
        // Second pass: only ports without a result get a thread, probing with preferred set to
        // false.
        for (BasePort bp : ports) {
            if (result.get(bp) == null) {
                ScannerThread scannerThread = new ScannerThread(bp, false);
                Thread thread = new Thread(scannerThread, "S-" + bp.getName());
                listThread.add(thread);

                thread.start();
            }
        }
        try {
            for (Thread thread : listThread) {
                thread.join();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        Date end2 = new Date();
        log.info("Сканирование с редкими параметрами завершено. Затраченное время, секунд " + (end2.getTime() - end.getTime()) / 1000);
        log.info("Общее время сканирования " + (end2.getTime() - begin.getTime()) / 1000);
        if (observer != null) {
            observer.finish();
        }
        return result;
    }

    /**
     * Probes one port, trying DeviceType constants in declaration order until one answers.
     */
    private class ScannerThread implements Runnable {

        private final BasePort port;
        private final boolean preferred;

        public ScannerThread(BasePort port, boolean preferred) {
            this.port = port;
            this.preferred = preferred;
        }

        @Override
        public void run() {
            log.debug("Start scan on " + port.getName());
            for (DeviceType type : DeviceType.values()) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                boolean flag;
                // A type is tried only if it is active, matches the requested classes and types,
                // and passes the filter.
                if (type.isActive() && (deviceClasses == null || deviceClasses.contains(type.getDeviceClass())) && (deviceTypes == null || deviceTypes.contains(type))) {
                    if (filter == null || filter.isDeviceAllowed(type)) {
                        // Cash acceptors and fiscal printers are never probed on ports whose name
                        // starts with /dev/ttyUSB. Other classes are tried on any port.
                        if ((type.getDeviceClass() != DeviceClass.CashAcceptor &&
                                type.getDeviceClass() != DeviceClass.FiscalPrinter)
                                || !port.getName().matches("/dev/ttyUSB.*")) {
                            updateSnapshot(port, type, preferred);
                            flag = false;
                            // A type is skipped when any port already holds a device of the same
                            // class, or when it would pair a fiscal printer with a POS printer;
                            // the check treats these two classes as mutually exclusive. For
                            // example, once a fiscal printer is in result, POS printer types are
                            // skipped on every port. The lock keeps this read consistent with
                            // updateResult.
                            synchronized (Scanner.this) {
                            for (DeviceType founded : result.values()) {
                                if (founded != null) {
                                    if (founded == type || founded.getDeviceClass() == type.getDeviceClass()) {
                                        flag = true;
                                        break;
                                    } else if (founded.getDeviceClass() == DeviceClass.FiscalPrinter && type.getDeviceClass() == DeviceClass.PosPrinter) {
                                        flag = true;
                                        break;
                                    } else if (founded.getDeviceClass() == DeviceClass.PosPrinter && type.getDeviceClass() == DeviceClass.FiscalPrinter) {
                                        flag = true;
                                        break;
                                    }
                                }
                            }
                            }
                            if (!flag) {
                                DeviceApi api = null;
                                log.debug("deviceType=" + type);
                                // Only serial and USB ports get an API; any other port type leaves
                                // api null, and an error is logged.
                                if (port.getType() == PortType.SerialPort) {
                                    api = ApiFactory.createDeviceApi(type, (SerialPort) port);
                                    log.debug("Serial API=" + api);
                                } else if (port.getType() == PortType.UsbPort) {
                                    api = ApiFactory.createDeviceApi(type, (UsbPort) port);
                                    log.debug("USB API=" + api);
                                }
                                if (api != null) {
                                    long t1 = System.currentTimeMillis();
                                    log.debug("Ищем устройство class=" + type.getDeviceClass() + " type=" + type + " на порте " + port.getName());
                                    try {
                                        // A miss surfaces as NoSuchDeviceException. On a hit, a
                                        // null return records the probed type itself, while a
                                        // non-null return records that more exact type instead.
                                        DeviceType dt = api.look(preferred);
                                        updateResult(port, (dt == null ? type : dt), preferred);
                                        long t2 = System.currentTimeMillis();
                                        log.info("*** Обнаружено устройство class=" + type.getDeviceClass() + " type=" + type + " на порте " + port.getName() + " ***" + "[" + (t2 - t1) + " ms]");
                                        if (dt != null && dt != type) {
                                            log.info("    *** Уточненный тип устройства: " + dt);
                                        }
                                        // The port's scan stops at the first device found, so each
                                        // port gets at most one result.
                                        break;
                                    } catch (NoSuchDeviceException ex) {
                                        long t2 = System.currentTimeMillis();
                                        log.debug("Устройство " + type.getDeviceClass() + " type=" + type + " не обнаружено на порте " + port.getName() + "[" + (t2 - t1) + " ms] " + ex.getMessage());
                                        // Waits 300 ms after a miss before trying the next type on
                                        // this port.
                                        ThreadUtil.sleep(300);
                                    }
                                } else {
                                    log.error("Нет api для работы: " + type);
                                }
                            }
                        }
                    }
                }
            }
            log.debug("Stop scan on " + port.getName());
            // Runs once the loop ends, whether by a match, an interrupt or running out of types.
            finishScan(port);
        }
    }
}
