/*
 * Searches one serial port on a pool thread, renaming the thread to the port name and telling the
 * listener when it starts and what it found, including null. It tries up to depth
 * SerialPortSearcher probes with levels 0 upward, passing the earlier known device only to level
 * 0, and the first device found is wrapped in a ConnectedDeviceResult for DeviceSearcher to apply.
 * Exceptions from a probe propagate out of call.
 */
package ru.torteza.hardware.search;

import java.util.Collection;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.io.serial.SerialPort;

public final class PortSearchTask implements SearchTask {

    private final SerialPort                port;
    private final Collection<DeviceDescription>  dds;
    private final ConnectedDevice           knownDevice;
    private final SearchFilter              filter;

    private final int                       depth;
    private final boolean                   readInfo;
    private final SearchListener            listener;

    /**
     * Guards cancelled and currentProbe so cancel and the probe loop see each other's writes.
     */
    private final Object                    lock = new Object();
    private boolean                         cancelled;
    private SerialPortSearcher              currentProbe;

    public PortSearchTask(SerialPort port, Collection<DeviceDescription> dds, ConnectedDevice knownDevice,
                          SearchFilter filter, SearchListener listener, int deep, boolean getInfo) {
        
        this.port       = port;
        this.dds        = dds;
        this.knownDevice= knownDevice;
        this.filter     = filter;
        this.listener   = listener;
        this.depth      = deep;
        this.readInfo   = getInfo;
    }

    @Override
    public final void cancel() {
        // Setting the flag and breaking the current probe under one lock means a cancel either
        // stops the loop before a new probe starts or reaches the probe just created.
        synchronized(lock) {
            cancelled = true;
            if(currentProbe != null) {
                currentProbe.requestBreak();
            }
        }
    }

    private ResultApplier probe() throws Exception {
        Thread.currentThread().setName(port.getName());

        notifyStarted();

        // With depth zero no probe runs and the listener gets null straight away.
        for(int i = 0; i < depth; i++) {
            synchronized(lock) {
                if(cancelled) {
                    notifyFound(null);
                    return null;
                }
                currentProbe = new SerialPortSearcher(port, dds, (i == 0?knownDevice:null), filter, this, i, readInfo);
            }
            ConnectedDevice res = currentProbe.search();
            if(res != null) {
                notifyFound(res);
                return new ConnectedDeviceResult(res);
            }
        }
        notifyFound(null);
        return null;
    }

    private String getPortName() {
        return port.getName();
    }

    @Override
    public final void onDevice(DeviceDescription result, String identity) {
        if(listener != null) {
            port.getName();
        }
    }

    private void notifyStarted() {
        if(listener != null) {
            listener.onPortStarted(port.getName());
        }
    }

    private void notifyFound(ConnectedDevice result) {
        if(listener != null) {
            listener.onDeviceFound(port.getName(), result);
        }
    }

    @Override
    public final ResultApplier call() throws Exception {
        return probe();
    }
}
