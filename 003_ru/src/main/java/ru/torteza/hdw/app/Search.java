/*
 * Console tool that lists the known device descriptions, then probes every serial port for them
 * and prints what answers. Lookup results feed the searcher together with an accept-all filter and
 * a listener that prints progress lines. The searcher is shut down once the results and timeout
 * have been printed.
 */
package ru.torteza.hdw.app;

import java.util.Set;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hardware.search.AcceptAllFilter;
import ru.torteza.hardware.search.ConnectedDevice;
import ru.torteza.hardware.search.DeviceSearcher;
import ru.torteza.hardware.search.SearchListener;
import ru.torteza.hardware.search.SearchResult;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.PortScanner;
import ru.torteza.io.serial.SerialParams;

public class Search {

    public static void main(String[] args) throws CreatingException {
        Set<DeviceDescription> dds;
        {
            dds = HardwareLookup.lookup();
            for (DeviceDescription dd : dds) System.out.println(dd);
        }
        String[] serials;
        tr:
        {
            // With no serial ports there is nothing to probe, so the tool stops before a searcher
            // is created.
            if ((serials = PortScanner.listSerialPorts()).length == 0) {
                System.out.println("Serial ports is not found");
                return;
            }
        }
        DeviceSearcher ms;
        SearchResult sr;
        {
            int count = serials.length;
            // The first argument is the number of ports found. The searcher is kept in ms so it
            // can be shut down after the search.
            sr = (ms = new DeviceSearcher(count, 5, true)).search(serials, dds, null, new AcceptAllFilter(), new ConsoleListener());
        }
        System.out.println(">>==================");
        for (ConnectedDevice cd : sr.getDevices()) {
            System.out.println(cd);
        }
        System.out.println("<<==================");
        // Printed after the device list, between the closing marker and shutdown.
        System.out.println(sr.getTimeout());
        ms.shutdown();
    }

    /**
     * Prints a marker line when a port starts and one per device found, tagged beg and res. Search
     * start and finish print nothing.
     */
    static final class ConsoleListener implements SearchListener {
        private ConsoleListener() {
        }

        @Override
        public final void onSearchStarted() {
        }

        @Override
        public final void onPortStarted(String port) {
            System.out.println(">>>>beg>>>>" + port);
        }

        private static void printProgress(String port, DeviceDescription dd, SerialParams params) {
            System.out.println(">>>>pro>>>>" + port + ", " + dd.getType() + ", " + params);
        }

        @Override
        public final void onDeviceFound(String port, ConnectedDevice cd) {
            System.out.println(">>>>res>>>>" + port + ", " + cd);
        }

        @Override
        public final void onSearchFinished() {
        }
    }
}
