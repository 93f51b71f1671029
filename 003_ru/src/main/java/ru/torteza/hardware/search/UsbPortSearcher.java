/*
 * Search task for one USB port that runs up to depth UsbPortSearch passes, giving them the
 * priorities 0 to depth-1, and stops at the first device found, returning a UsbDeviceCollector for
 * it, or null. It passes itself to each pass as the port listener. cancel and the loop share lock,
 * so a cancel either breaks the pass already created or is seen before the next one starts.
 */
package ru.torteza.hardware.search;

import java.util.Collection;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.io.usb.UsbPort;

public final class UsbPortSearcher implements SearchTask {
    private final UsbPort port;
    private final Collection<DeviceDescription> descriptions;
    private final SearchFilter filter;
    private final int depth;
    private final boolean readInfo;
    private final SearchListener listener;
    private final Object lock = new Object();
    /**
     * Written only under lock; once set, no new pass is started.
     */
    private boolean cancelled;
    /**
     * The pass now running, kept so cancel can break it; replaced under lock before each pass.
     */
    private UsbPortSearch currentSearch;

    /**
     * No argument is checked here; a null port, descriptions or filter surfaces as a
     * NullPointerException when the first pass is created, thrown out of call.
     */
    public UsbPortSearcher(UsbPort port,
                           Collection<DeviceDescription> dds,
                           SearchFilter filter,
                           SearchListener searchListener,
                           int deep,
                           boolean readInfo) {
        this.port = port;
        this.descriptions = dds;
        this.filter = filter;
        this.listener = searchListener;
        this.depth = deep;
        this.readInfo = readInfo;
    }

    @Override
    public final void cancel() {
        synchronized (this.lock) {
            this.cancelled = true;
            if (this.currentSearch != null) this.currentSearch.requestBreak();
        }
    }

    private ResultApplier searchDevices() throws Exception {
            this.notifyStart();
        UsbConnectedDevice found;
        // Example: depth 3 runs priorities 0, 1 and 2; depth 0 or less runs no pass and yields
        // null.
        for(int i = 0; i < depth; i++){
            synchronized (this.lock){
                if(cancelled) {
                    this.notifyResult(null);
                    return null;
                }
                this.currentSearch = new UsbPortSearch(port, descriptions, filter, this, i, readInfo);
            }
            // search runs outside the lock so cancel can take the lock and break it while it is
            // probing.
            if((found = this.currentSearch.search()) != null){
                this.notifyResult(found);
                return new UsbDeviceCollector(found);
            }
        }
        this.notifyResult(null);
        return null;
    }

    private String getPortName(){
        return this.port.getName();
    }

    @Override
    public final void onDevice(DeviceDescription description, String state) {
        // The listener is not notified here; only the port name is read
        if(this.listener != null) this.port.getName();
    }

    private void notifyStart(){
        // Only the start of the port scan reaches the search listener, and only when one is set.
        if(this.listener != null) this.listener.onPortStarted(this.port.getName());
    }

    private void notifyResult(UsbConnectedDevice result){
        // The listener is not notified here; only the port name is read
        if(this.listener != null) this.port.getName();
    }

    @Override
    public final ResultApplier call() throws Exception {
        return this.searchDevices();
    }
}
