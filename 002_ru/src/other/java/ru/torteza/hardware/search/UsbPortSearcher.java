/*
 * Searches one USB port for the first matching device among the candidate descriptions. Candidates
 * must be allowed by the shared filter and must offer a USB searchable; there is no port-name
 * check as on the serial side. They are sorted and each is probed once on the port as it is, with
 * no parameter sets. A hit is reported to filter.onFound and can carry an identity string when
 * getInfo is set. The cancel flag aborts the search between candidates through BreakException.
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

class UsbPortSearcher {

    private Logger log = LoggerFactory.getLogger("port-searcher");
    private UsbPort port;
    private Collection<DeviceDescription> descriptions;
    private SearchFilter filter;
    private PortSearcherListener searcherListener;
    /**
     * Here the order value only appears in the log output.
     */
    private int order;
    private boolean getInfo;
    private boolean cancel;

    public UsbPortSearcher(UsbPort port, Collection<DeviceDescription> descriptions,
                           SearchFilter filter, PortSearcherListener listener, int order, boolean getInfo) {
        if (port == null) {
            throw new NullPointerException("UsbPort");
        }
        if (descriptions == null) {
            throw new NullPointerException("DeviceDescription");
        }
        if (filter == null) {
            throw new NullPointerException("SearchFilter");
        }
        this.port = port;
        this.descriptions = descriptions;
        this.filter = filter;
        this.searcherListener = listener;
        this.order = order;
        this.getInfo = getInfo;
    }

    public void cancel() {
        cancel = true;
    }

    public UsbConnectedDevice search() {
        try {
            long total1 = System.currentTimeMillis();
            // список обработчиков
            List<ComplexSearchable> ses = new LinkedList<ComplexSearchable>();
            // ищем только те, кто не занят
            for (DeviceDescription dd : descriptions) {
                info("try " + dd);
                if (!filter.isAllowed(dd, port.getName())) {
                    info("Not allowed");
                    continue;
                }

                Searchable src = HardwareLookup.createSearchable(dd);
                // A candidate is kept only when its searchable provides a USB searchable.
                if (src != null && src.getUsbSearchable() != null) {
                    ses.add(new ComplexSearchable(src, dd));
                } else {
                    info("Searchable of " + dd.getType() + " is not found");
                }
            }
            checkCancel();

            if (ses.isEmpty()) {
                info("Searchable for usb2lp ports are't found");
                return null;
            }

            Collections.sort(ses, new SearchablePriorityComparator());

            for (ComplexSearchable cs : ses) {
                checkCancel();

                DeviceDescription dd = cs.getDescription();
                if (!filter.isAllowed(dd, port.getName())) {
                    continue;
                }
                // непосредственно поиск
                info("Search: " + dd.getName());

                Searchable src = cs.getSearchable();
                info("    On params priority: " + order);

                long st = System.currentTimeMillis();
                // The filter is checked again before the probe, since tasks on other ports share
                // it and report their finds to it.
                if (filter.isAllowed(dd, port.getName())) {
                    try {
                        // A non-null result is the type the device reports for itself and replaces
                        // the candidate's description. Only this case produces a progress event.
                        DeviceDescription dsc = src.getUsbSearchable().search(port);
                        if (dsc != null) {
                            notifyProgress(dsc);
                        }
                        info("    >>>Found, " + port.getName() + ", timeout=" + (System.currentTimeMillis() - st) + " ms" + (dsc != null ? ", ANOTHER TYPE: " + dsc : ""));

                        info("    ***Total scan timeout: " + (System.currentTimeMillis() - total1) + " ms");
                        dsc = dsc == null ? cs.getDescription() : dsc;
                        filter.onFound(dsc);
                        String identity = null;
                        // The identity is asked for only when detailed info was requested;
                        // otherwise the device carries a null identity.
                        if (getInfo) {
                            identity = src.getUsbSearchable().identity(port);
                        }
                        return new UsbConnectedDevice(port, dsc, identity);
                    } catch (NotFoundException ex) {
                        info("    Not found " + dd.getCategory() + ":" + dd.getType() + ", timeout=" + (System.currentTimeMillis() - st) + " ms");
                    } finally {
                        checkDuration(dd, port, System.currentTimeMillis() - st);
                    }
                }
            }
            info("    Total scan timeout: " + (System.currentTimeMillis() - total1) + " ms");
        } catch (BreakException ex) {
            return null;
        } catch (Throwable ex) {
            log.error("Unknown exception", ex);
        }
        return null;
    }

    private void checkDuration(DeviceDescription dd, UsbPort port, long duration) {
    }

    private void checkCancel() throws BreakException {
        if (cancel) {
            throw new BreakException("Search is break");
        }
    }

    private void notifyProgress(DeviceDescription dd) {
        if (searcherListener != null) {
            searcherListener.onProgress(dd, "");
        }
    }

    private void info(Object message) {
        // Every trace line is written at error level, prefixed by the port name padded on the left
        // to five characters.
        log.error(String.format("%5s", port.getName()) + "# " + message);
    }
}
