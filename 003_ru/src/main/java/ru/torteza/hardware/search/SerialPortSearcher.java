/*
 * Probes one serial port for a device from a set of descriptions and returns the first match as a
 * ConnectedDevice, or null. search first retries the previously connected device, if its
 * description is still among the candidates, using that device's own port and settings. Otherwise
 * it collects a probe for every description the filter accepts whose searcher can handle the port,
 * sorts them with SearchablePriorityComparator and tries each parameter set a probe offers for the
 * given priority. requestBreak is honoured at the next checkBreak between steps. A match is
 * registered with the filter and reported to the optional listener.
 */
package ru.torteza.hardware.search;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;

final class SerialPortSearcher {
    /**
     * All progress goes to the "port-searcher" logger at info level, prefixed with the port name
     * through logInfo.
     */
    private Logger logger = LoggerFactory.getLogger("port-searcher");

    private SerialPort port;
    private Collection<DeviceDescription> descriptions;
    /**
     * Device found on an earlier scan; may be null, in which case the retry step is skipped.
     */
    private ConnectedDevice previous;
    private SearchFilter filter;
    /**
     * Optional; null turns progress notifications off.
     */
    private PortListener listener;
    /**
     * Handed to getParams to choose which parameter sets the probes offer.
     */
    private int priority;
    /**
     * When true, the identity string is read from the probe after a match in the main scan and
     * stored in the result.
     */
    private boolean readInfo;
    /**
     * Set by requestBreak and read only by checkBreak, so a running search stops at its next
     * check, not in the middle of a probe.
     */
    private boolean breakRequested;

    /**
     * Port, descriptions and filter are required and rejected with a NullPointerException naming
     * the missing type; previous and listener may be null.
     */
    public SerialPortSearcher(SerialPort port,
                       Collection<DeviceDescription> descriptions,
                       ConnectedDevice previous,
                       SearchFilter filter,
                       PortListener listener, int priority, boolean readInfo) {
        if (port == null) throw new NullPointerException("SerialPort");
        if (descriptions == null) throw new NullPointerException("DeviceDescription");
        if (filter == null) throw new NullPointerException("SearchFilter");
        this.port = port;
        this.descriptions = descriptions;
        this.previous = previous;
        this.filter = filter;
        this.listener = listener;
        this.priority = priority;
        this.readInfo = readInfo;
    }

    public final void requestBreak() {
        this.breakRequested = true;
    }
    
    /**
     * Returns null when nothing matched, when a break was requested, or when an unexpected error
     * escaped a step; a failure inside a single parameter attempt is only logged and the next set
     * is tried.
     */
    public final ConnectedDevice search(){
        try {
            long totalStart = System.currentTimeMillis();
            Searchable searchable;
            // The retry runs only if the previous description is still among the candidates and a
            // searchable can be created for it; otherwise the full scan starts at once.
            if (this.previous != null &&
                    this.descriptions.contains(this.previous.getDescription()) &&
                    (searchable = HardwareLookup.createSearchable(this.previous.getDescription())) != null) {
                try {
                    this.logInfo("Search previous device on port: {}".concat(String.valueOf(this.port.getName())));
                    notifyProgress(this.previous.getDescription(), this.previous.getPort().getParams());
                    DeviceDescription dd;
                    // identify returns null when the device is the expected type, another
                    // description when it turned out to be a different type, and throws
                    // NotFoundException when the probe fails; a different description replaces the
                    // expected one in the result.
                    if ((dd = searchable.getSearcher().identify(this.previous.getPort())) != null) {
                        notifyProgress(dd, this.previous.getPort().getParams());
                    }
                    logInfo("    >>>Found, ".concat(this.previous.getPort().toString())
                            .concat(",").concat(String.valueOf(this.previous.getPort().getParams()))
                            .concat(dd != null ? ", ANOTHER TYPE: ".concat(dd.toString()) : ""));
                    DeviceDescription res =  dd == null ? this.previous.getDescription() : dd;
                    filter.register(res);
                    // Unlike the main scan, no identity is read here even when readInfo is set.
                    return new ConnectedDevice(port, res);
                } catch (NotFoundException e) {
                    // A failed retry falls through to the full scan below.
                    this.logInfo("    Not found");
                }
            }
            this.checkBreak();
            List<SearchEntry> entries = new LinkedList<>();
            // Building the list first lets all candidates be sorted before any probing; a
            // description is only logged when no searchable exists or its searcher says it cannot
            // handle this port.
            for (DeviceDescription dd : this.descriptions) {
                if (this.filter.accepts(dd, this.port.getName())) {
                    Searchable searchable_;
                    if ((searchable_ = HardwareLookup.createSearchable(dd)) != null && searchable_.getSearcher().canHandle(this.port)) {
                        entries.add(new SearchEntry(searchable_, dd));
                        continue;
                    }
                    logInfo("Searchable of '".concat(String.valueOf(dd.getCategory())).concat("' & '").concat(String.valueOf(dd.getType())).concat("' is not found"));
                }
            }
            this.checkBreak();
            if (!entries.isEmpty()) {
                Collections.sort(entries, new SearchablePriorityComparator());
                for (SearchEntry entry : entries) {
                    this.checkBreak();
                    DeviceDescription dd = entry.getDescription();
                    // The filter is asked again here and before each parameter set, so if its
                    // answer changes while the scan runs, the newer answer applies.
                    if (this.filter.accepts(dd, this.port.getName())) {
                        this.logInfo("Search: ".concat(String.valueOf(dd.getName())));
                        Searchable searchable_ = entry.getSearchable();
                        this.logInfo("    On params priority: ".concat(String.valueOf(this.priority)));
                        SerialParams[] params;
                        // A null or empty params array means the probe has nothing for this
                        // priority, so the entry is skipped.
                        if ((params = searchable_.getSearcher().getParams(this.priority)) != null && params.length != 0) {
                            // start is taken once per entry, so the timeout logged for a later
                            // parameter set includes the earlier ones: sets taking 300 ms and 200
                            // ms log about 300 and 500 ms.
                            long start = System.currentTimeMillis();
                            for (SerialParams serialParams : params) {
                                checkBreak();
                                // The listener hears about each attempt before it runs.
                                this.notifyProgress(dd, serialParams);
                                if (this.filter.accepts(dd, this.port.getName())) {
                                    this.logInfo("    ".concat(String.valueOf(serialParams)));
                                    // The chosen params are also put on the shared port, so the
                                    // returned device's port carries the params that matched.
                                    this.port.putParams(serialParams);
                                    try {
                                        // identify runs on a fresh SerialPort built from the same
                                        // name and params.
                                        SerialPort sp =  new SerialPort(this.port.getName(), serialParams);
                                        DeviceDescription dd_;
                                        if ((dd_ = searchable_.getSearcher().identify(sp)) != null) {
                                            this.notifyProgress(dd_, serialParams);
                                        }
                                        this.logInfo("    >>>Found, ".concat(String.valueOf(this.port.getName()))
                                                .concat(",").concat(String.valueOf(this.port.getParams()))
                                                 .concat(", timeout=").concat(String.valueOf(System.currentTimeMillis() - start)).concat(" ms")
                                                .concat(dd_ != null ? ", ANOTHER TYPE: ".concat(dd_.toString()) : ""));
                                        this.logInfo("    ***Total scan timeout: ".concat(String.valueOf(System.currentTimeMillis() - totalStart).concat(" ms")));
                                        DeviceDescription res =  dd_ == null ? entry.getDescription() : dd_;
                                        this.filter.register(res);
                                        String identity = null;
                                        // getIdentity is asked of the same searcher right after
                                        // identify succeeded; with readInfo off the identity is
                                        // null.
                                        return new ConnectedDevice(this.port, res, this.readInfo ? (identity = searchable_.getSearcher().getIdentity()) : null);
                                    } catch (NotFoundException e) {
                                        long duration = System.currentTimeMillis() - start;
                                        this.logInfo("    Not found ".concat(String.valueOf(dd.getIdentifier()))
                                                .concat(", params=").concat(String.valueOf(serialParams))
                                                .concat(", timeout=").concat(String.valueOf(duration).concat(" ms")));
                                    }catch (Throwable e){
                                        logger.error("Unknown error", e);
                                    } finally {
                                        System.currentTimeMillis();
                                    }
                                }
                            }
                        } else this.logInfo("    Continue");
                    }
                }
                // Reached only when every entry and parameter set failed or was filtered out.
                this.logInfo("    Total scan timeout: ".concat(String.valueOf(System.currentTimeMillis() - totalStart)
                    .concat(" ms")));
            }
        } catch (BreakException e) {
            return null;
        } catch (Throwable e) {
            logger.error("Unknown exception", e);
        }
        return null;
    }

    private static void noop(){}

    /**
     * Called between descriptions, entries and parameter sets; it throws rather than returns so a
     * break unwinds out of all nested loops at once.
     */
    private void checkBreak() throws BreakException {
        if(this.breakRequested) throw new BreakException("Search is break");
    }

    /**
     * When a listener is set, params must not be null, since its toString is sent as the state
     * text.
     */
    private void notifyProgress(DeviceDescription description, SerialParams params){
        if(this.listener != null) this.listener.onDevice(description, params.toString());
    }

    /**
     * Right-aligns the port name to five characters, so "COM3" gives " COM3# message"; longer
     * names are not cut.
     */
    private void logInfo(Object message){
        logger.info(String.format("%5s",this.port.getName()).concat("# ").concat(String.valueOf(message) ));
    }
}
