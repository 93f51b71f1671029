/*
 * Probes one USB port for a device from a set of descriptions and returns the first match as a
 * UsbConnectedDevice, or null. search keeps only descriptions the filter accepts whose searchable
 * exposes USB options, sorts them with SearchablePriorityComparator and calls identify once per
 * entry on the port; the priority is only written to the log. A match is registered with the
 * filter and reported to the optional listener with an empty state. requestBreak stops the scan at
 * the next check before an entry.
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
import ru.torteza.io.usb.UsbPort;

final class UsbPortSearch {
    /**
     * Every message, progress included, goes through logError and is logged at error level with
     * the port name as prefix.
     */
    private Logger logger = LoggerFactory.getLogger("port-searcher");
    private UsbPort port;
    private Collection<DeviceDescription> descriptions;
    private SearchFilter filter;
    private PortListener listener;
    /**
     * Only echoed in the log; it does not change what is probed.
     */
    private int priority;
    /**
     * When true, getUsbIdentity is read after a match and kept in the result.
     */
    private boolean readInfo;
    /**
     * Set by requestBreak and read only by checkBreak, which runs after the candidate list is
     * built and before each entry.
     */
    private boolean breakRequested;

    /**
     * Port, descriptions and filter are required and rejected with a NullPointerException; the
     * listener may be null.
     */
    public UsbPortSearch(UsbPort port,
                         Collection<DeviceDescription> descriptions,
                         SearchFilter filter,
                         PortListener listener,
                         int priority,
                         boolean readInfo) {
        if(port == null) throw new NullPointerException("UsbPort");
        if(descriptions == null) throw new NullPointerException("DeviceDescription");
        if(filter == null) throw new NullPointerException("SearchFilter");
        this.port = port;
        this.descriptions = descriptions;
        this.filter = filter;
        this.listener = listener;
        this.priority = priority;
        this.readInfo = readInfo;
    }

    public final void requestBreak() {
        this.breakRequested = true;
    }

    /**
     * Returns null on a break, when no entry matched, or when any unexpected Throwable is thrown;
     * unlike the serial search, such an error ends the whole scan rather than one attempt.
     */
    public final UsbConnectedDevice search() {
            long totalStart = System.currentTimeMillis();
            List<SearchEntry> entries = new LinkedList<>();
            try {
                for (DeviceDescription dd : this.descriptions) {
                    logError("try ".concat(String.valueOf(dd)));
                    if (this.filter.accepts(dd, this.port.getName())) {
                        Searchable searchable;
                        // A searchable whose getOptions is null, such as an AbstractSearchable
                        // that does not override it, has no USB side and is left out.
                        if ((searchable = HardwareLookup.createSearchable(dd)) == null ||
                                searchable.getOptions() == null) {
                            logError("Searchable of ".concat(String.valueOf(dd.getType())).concat(" is not found"));
                        } else entries.add(new SearchEntry(searchable, dd));
                    } else logError("Not allowed");
                }
                this.checkBreak();
                // With no candidates only a log line is written and null is returned.
                if (!entries.isEmpty()) {
                    Collections.sort(entries, new SearchablePriorityComparator());
                    for (SearchEntry entry : entries) {
                        this.checkBreak();
                        DeviceDescription dd = entry.getDescription();
                        // The filter is asked again for each entry, so if its answer changes while
                        // the scan runs, the newer answer applies.
                        if (this.filter.accepts(dd, this.port.getName())) {
                            logError("Search: ".concat(String.valueOf(dd.getName())));
                            Searchable searchable = entry.getSearchable();
                            logError("    On params priority: ".concat(String.valueOf(this.priority)));
                            long start = System.currentTimeMillis();
                            DeviceDescription dd_;
                            if (this.filter.accepts(dd, this.port.getName())) {
                                try {
                                    // identify returns null when the device is the expected type
                                    // and another description when it turned out to be different;
                                    // that description then replaces the entry's one in the
                                    // result.
                                    if ((dd_ = searchable.getOptions().identify(this.port)) != null) {
                                        this.notifyListener(dd_);
                                    }
                                    logError("    >>>Found, ".concat(String.valueOf(this.port.getName()))
                                            .concat(", timeout=".concat(String.valueOf(System.currentTimeMillis() - start)).concat(" ms"))
                                            .concat(dd_ != null ? ", ANOTHER TYPE: ".concat(dd_.toString()) : ""));
                                    logError("    ***Total scan timeout: ".concat(String.valueOf(System.currentTimeMillis() - totalStart).concat(" ms")));
                                    DeviceDescription res = dd_ == null ? entry.getDescription() : dd_;
                                    this.filter.register(res);
                                    String identity = null;
                                    return new UsbConnectedDevice(this.port, res, this.readInfo ? (identity = searchable.getOptions().getUsbIdentity()) : null);
                                } catch (NotFoundException notFoundException) {
                                    logError("    Not found ".concat(String.valueOf(dd.getCategory())).concat(":")
                                            .concat(String.valueOf(dd.getType())).concat(", timeout=")
                                            .concat(String.valueOf(System.currentTimeMillis() - start)
                                            .concat(" ms")));
                                } finally {
                                    System.currentTimeMillis();
                                }
                            }
                        }
                    }
                    this.logError("    Total scan timeout: ".concat(String.valueOf(System.currentTimeMillis() - totalStart)
                            .concat(" ms")));
                } else logError("Searchable for usb2lp ports are't found");
            } catch (BreakException e) {
                return null;
            } catch (Throwable e) {
                logger.error("Unknown exception", e);
            }
            return null;
    }

    private static void noop(){}

    private void checkBreak() throws BreakException {
        if(this.breakRequested) throw new BreakException("Search is break");
    }

    /**
     * USB probes have no params, so the listener gets an empty state string.
     */
    private void notifyListener(DeviceDescription description){
        if(this.listener != null) this.listener.onDevice(description, "");
    }

    /**
     * Right-aligns the port name to five characters before the message, so a three-character name
     * gains two leading spaces.
     */
    private void logError(Object message){
        logger.error(String.format("%5s",this.port.getName()).concat("# ").concat(String.valueOf(message) ));
    }
}
