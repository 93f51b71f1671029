/*
 * Runs one USB port's detection as a pool task. It makes up to deep passes, each with a fresh
 * UsbPortSearcher, and stops at the first device found. It sends begin, progress and result
 * events, tagged with the port name, to an optional SearchListener. sync guards the cancel flag
 * and the current searcher against a concurrent cancel.
 */
package ru.torteza.hardware.search;

import java.util.Collection;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.io.usb.UsbPort;

public class UsbPortRunnable implements PortRunnable {

    private final UsbPort port;
    private final Collection<DeviceDescription> dds;
    private final SearchFilter filter;
    private final int deep;
    private final boolean getInfo;
    private final SearchListener searchListener;
    private final Object sync = new Object();
    private boolean cancel;
    private UsbPortSearcher portSearcher;

    public UsbPortRunnable(UsbPort port, Collection<DeviceDescription> dds, SearchFilter filter, SearchListener searchListener, int deep, boolean getInfo) {
        this.port = port;
        this.dds = dds;
        this.filter = filter;
        this.searchListener = searchListener;
        this.deep = deep;
        this.getInfo = getInfo;
    }

    @Override
    public void cancel() {
        synchronized (sync) {
            cancel = true;
            if (portSearcher != null) {
                portSearcher.cancel();
            }
        }
    }

    @Override
    public ConnectedDeviceResult call() throws Exception {
        onBegin();
        // If deep is 0 or less, no pass runs and the listener gets a null result.
        for (int i = 0; i < deep; i++) {
            synchronized (sync) {
                if (cancel) {
                    onResult(null);
                    return null;
                }
                // Unlike the serial task, no previously found device is passed to the searcher.
                portSearcher = new UsbPortSearcher(port, dds, filter, this, i, getInfo);
            }
            // The probe runs outside sync, so a cancel does not wait for it.
            UsbConnectedDevice res = portSearcher.search();
            if (res != null) {
                onResult(res);
                return new UsbConnectedDeviceResult(res);
            }
        }
        onResult(null);
        return null;
    }

    public String getPort() {
        return port.getName();
    }

    @Override
    public void onProgress(DeviceDescription dd, String params) {
        if (searchListener != null) {
            searchListener.onProgress(port.getName(), dd, params);
        }
    }

    public void onBegin() {
        if (searchListener != null) {
            searchListener.onBegin(port.getName());
        }
    }

    public void onResult(UsbConnectedDevice cd) {
        if (searchListener != null) {
            searchListener.onResult(port.getName(), cd);
        }
    }
}
