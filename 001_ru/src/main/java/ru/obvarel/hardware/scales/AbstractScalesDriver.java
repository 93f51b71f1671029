/*
 * Base for scales drivers. It registers the device under class 71 with the given name and version,
 * and lets subclasses announce each weighing through fireWeighing, which logs the weighing and
 * calls every listener in the order the listeners were added.
 */
package ru.obvarel.hardware.scales;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.BaseDevice;

/**
 * Base of the scales drivers (device class 71): the driver's thread runs run(); each new weighing is
 * passed to the listeners.
 */
public abstract class AbstractScalesDriver extends BaseDevice implements Runnable {

    /**
     * Static and protected, so all subclasses log under this one name.
     */
    protected static final Logger log = LoggerFactory.getLogger("ru.obvarel.hardware.scales.AbstractScalesDriver");

    /**
     * A copy-on-write list lets listeners be added while a weighing is being handed out. Each
     * fireWeighing walks the list as it was when its loop began.
     */
    private final List<WeighingListener> listeners = new CopyOnWriteArrayList<>();

    public AbstractScalesDriver(String name, String version) {
        super(new DeviceId((short) 71, name), version, log);
    }

    public void addListener(WeighingListener listener) {
        if (listener == null) throw new IllegalArgumentException("Listener is null");
        // The same listener added twice is called twice for each weighing.
        listeners.add(listener);
    }

    protected void fireWeighing(WeighingEvent event) {
        log.info("Weighing: {}", event);
        for (WeighingListener listener : listeners) {
            // Listeners run on the caller's thread, one after another. A listener that throws
            // stops the rest, and the exception reaches the caller.
            listener.onWeighing(event);
        }
    }
}
