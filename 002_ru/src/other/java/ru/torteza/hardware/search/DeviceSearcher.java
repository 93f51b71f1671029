/*
 * Runs device detection on a list of port names in parallel on a fixed thread pool and merges the
 * outcomes into one SearchResult. search turns each name into a serial or USB runnable, as
 * PortScanner.suggestType decides, submits it, and then blocks until every future has finished.
 * cancel reaches the same runnables through the shared prs list, which is guarded by its own
 * monitor. The pool stays alive until shutdown is called, so one instance can serve several
 * searches in turn.
 */
package ru.torteza.hardware.search;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.io.PortScanner;
import ru.torteza.io.PortType;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class DeviceSearcher {

    private final ExecutorService service;
    /**
     * This is the number of passes each runnable makes. The pass index 0..deep-1 becomes the
     * serial-parameter priority.
     */
    private final int deep;
    private final boolean getInfo;
    // runnables
    private final List<PortRunnable> prs = new LinkedList<PortRunnable>();
    protected Logger log = LoggerFactory.getLogger(DeviceSearcher.class);

    public DeviceSearcher(int threadCount, int deep, boolean getInfo) {
        // Example: 0 or 31 threads is rejected before any pool is created.
        if (threadCount < 1 || threadCount > 30) {
            throw new IllegalArgumentException("Thread count must be in range 1..30");
        }

        this.service = Executors.newFixedThreadPool(threadCount);
        this.deep = deep;
        this.getInfo = getInfo;
    }

    public void shutdown() {
        service.shutdown();
    }

    public void cancel() {
        // search holds this same lock while it clears and refills the list, so cancel sees either
        // the previous batch or the whole new one.
        synchronized (prs) {
            for (PortRunnable pr : prs) {
                pr.cancel();
            }
        }
    }

    public SearchResult search(String[] ports, Collection<DeviceDescription> dds, List<ConnectedDevice> founded, SearchFilter filter, SearchListener searchListener) {
        if (ports == null) {
            throw new NullPointerException("Ports");
        }
        if (dds == null) {
            throw new NullPointerException("DeviceDescriptions");
        }
        if (filter == null) {
            throw new NullPointerException("Filter ");
        }
        long begin = System.currentTimeMillis();
        List<Future<ConnectedDeviceResult>> results = new LinkedList<Future<ConnectedDeviceResult>>();
        synchronized (prs) {
            // After this clear, only the runnables of the current call can be cancelled.
            prs.clear();
            for (String sp : ports) {
                PortRunnable pr;
                PortType pt = PortScanner.suggestType(sp);
                if (pt == PortType.SerialPort) {
                    // The serial runnable also gets the device found earlier on this port, if
                    // there is one, so that device is retried first.
                    pr = new SerialPortRunnable(new SerialPort(sp), dds, getConnectedDevice(sp, founded), filter, searchListener, deep, getInfo);
                } else if (pt == PortType.UsbPort) {
                    pr = new UsbPortRunnable(new UsbPort(sp), dds, filter, searchListener, deep, getInfo);
                } else {
                    // A name of any other port type gets no task and adds nothing to the result.
                    continue;
                }
                prs.add(pr);
                results.add(
                        service.submit(pr));
            }
        }
        SearchResult sr = new SearchResult();
        try {
            // Waits on each future in submission order. A failed task is logged and skipped; an
            // interrupt stops the collection, but the results gathered so far are still returned.
            for (Future<ConnectedDeviceResult> f : results) {
                ConnectedDeviceResult cd;
                try {
                    cd = f.get();
                } catch (ExecutionException ex) {
                    log.error("Error on execute", ex);
                    continue;
                }
                if (cd != null) {
                    cd.addResult(sr);
                }
            }
        } catch (InterruptedException ex) {
            // This re-sets the interrupt flag so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        } catch (Throwable ex) {
            log.error("Unknown error", ex);
        }
        // The timeout is the wall time of the whole call in milliseconds, including all waiting on
        // futures.
        sr.setTimeout(System.currentTimeMillis() - begin);
        return sr;
    }

    /**
     * Returns the first device whose port name equals the given name exactly. It returns null for
     * a null list or when nothing matches.
     */
    private ConnectedDevice getConnectedDevice(String port, List<ConnectedDevice> founded) {
        if (founded == null) {
            return null;
        }

        for (ConnectedDevice cd : founded) {
            if (cd.getPort().getName().equals(port)) {
                return cd;
            }
        }
        return null;
    }
}
