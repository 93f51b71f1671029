/*
 * Runs one search task per port name on a fixed thread pool and merges their outcomes into one
 * SearchResult. PortScanner classifies each name: serial ports get a PortSearchTask seeded with
 * any earlier device on that name, USB ports a UsbPortSearcher, and other names are skipped. The
 * calling thread waits on each future in turn and applies the returned appliers, so only it writes
 * to the SearchResult.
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

    private final ExecutorService   executor;
    private final int               depth;
    private final boolean           readInfo;
    private final List<SearchTask>  tasks = new LinkedList<SearchTask>();

    private Logger logger = LoggerFactory.getLogger(DeviceSearcher.class);

    public DeviceSearcher(int threadCount, int deep, boolean getInfo) {
        // Allowed pool sizes are 1 to 30, so 0 or 31 throws.
        if((threadCount <= 0) || (threadCount > 30)){
            throw new IllegalArgumentException("Thread count must be in range 1..30");
        }

        this.executor = Executors.newFixedThreadPool(threadCount);
        this.depth    = deep;
        this.readInfo = getInfo;
    }

        /**
         * Stops the pool from taking new tasks; a later search fails when submit is rejected.
         */
        public final void shutdown(){
		executor.shutdown();
	}
	
	private void cancelTasks(){
		synchronized(tasks){
			for(SearchTask pr: tasks){
				pr.cancel();
			}
		}
	}
	
	public final SearchResult search(	final String[] ports,
										final Collection<DeviceDescription> dds,
										final List<ConnectedDevice> founded,
										final SearchFilter filter,
										final SearchListener searchListener) {
		if (ports == null) throw new NullPointerException("Ports");
		if (dds == null) throw new NullPointerException("DeviceDescriptions");

		final long begin = System.currentTimeMillis();

		final List<Future<ResultApplier>> results = new LinkedList<Future<ResultApplier>>();
		synchronized (tasks) {
			// Clearing here drops the previous batch, so cancellation only reaches tasks of this
			// call.
			tasks.clear();
			for (String sp: ports) {
				PortType pt = PortScanner.detectPortType(sp);
				SearchTask pr;
				if (pt == PortType.SerialPort) {
					pr = new PortSearchTask(new SerialPort(sp), dds, findConnected(sp, founded), filter,
							searchListener, depth, readInfo);
				} else if (pt == PortType.UsbPort) {
					pr = new UsbPortSearcher(new UsbPort(sp), dds, filter, searchListener, depth, readInfo);
				} else {
					continue;
				}
				tasks.add(pr);
				results.add(executor.submit(pr));
			}
		}

		SearchResult sr = new SearchResult();

		try {
			// get blocks in submission order. A failed task is logged and skipped; an interrupt
			// ends collection, and later results are not applied.
			for(Future<ResultApplier> f: results) {
				ResultApplier cd;
				try {
					cd = f.get();
				} catch(ExecutionException ex) {
					logger.error("Error on execute", ex);
					continue;
				}
				if(cd != null) {
					cd.apply(sr);
				}
			}
		} catch(InterruptedException ex) {
                    // Restores the interrupt flag for the caller; results applied so far are still
                    // returned with their elapsed time.
                    Thread.currentThread().interrupt();
		} catch(Throwable ex) {
                    logger.error("Unknown error", ex);
		}

		// Elapsed wall time in milliseconds from entry, including the wait on all tasks.
		sr.setTimeout(System.currentTimeMillis() - begin);

		return sr;
	}

	/**
	 * First device whose port name equals the given name, or null when the list is null or nothing
	 * matches.
	 */
	private static ConnectedDevice findConnected(String port, List<ConnectedDevice> devices){
		if(devices == null)
			return null;
		for(ConnectedDevice e: devices){
			if(e.getPort().getName().equals(port))
				return e;
		}
		return null;
	}
}
