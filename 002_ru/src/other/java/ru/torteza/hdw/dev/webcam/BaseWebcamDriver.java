/*
 * Shared base for webcam drivers. It registers the driver as a device and keeps a list of threads,
 * starting with one that runs this object. It passes photos, errors and motion events from
 * subclasses to listeners. Subclasses call the protected notify methods. Outside code reads the
 * thread list through getThreads and registers one photo/error listener plus any number of motion
 * listeners.
 */
package ru.torteza.hdw.dev.webcam;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.handling.DeviceInfo;

public abstract class BaseWebcamDriver extends BaseDevice implements WebcamDriver, Webcam, Runnable
{
    private static final String BASE_VERSION = "2.0.0";
    protected final List<Thread> threads = new LinkedList<Thread>();
    private final Logger log;
    private final WcmOptions options;
    private final Set<WebcamMotionListener> motionListeners = new HashSet<WebcamMotionListener>();
    private WebcamListener listener;

    public BaseWebcamDriver(String type, WcmOptions options, Logger log) {
        // Device class is fixed at 23 with number 0, so only the type string tells drivers apart.
        super(new DeviceId((short)23, type, (short)0), BASE_VERSION, log);
        this.log = log;
        this.options = options;
        // The thread wraps this object as its Runnable, so starting it executes the subclass's run
        // method; it is only created here, never started.
        threads.add(new Thread(this, "drv(" + type + ")"));
    }

    public List<Thread> getThreads() {
        return threads;
    }

    public Webcam getWebcam() {
        return this;
    }

    protected void notifyPhoto(BufferedImage photo) {
        // A null photo is logged as an error and dropped, so the listener never receives null.
        if (photo == null) {
            log.error("Photo is null");
            return;
        }
        // Without a listener the photo is discarded without any log entry.
        if (listener != null) listener.onPhoto(photo);
    }

    protected void notifyError() {
        log.info("Notify error");
        if (listener != null) listener.onError();
    }

    protected void notifyMotion() {
        log.info("Notify motion");
        // Listeners sit in a HashSet, so one added twice is notified once and the calling order is
        // unspecified.
        for (WebcamMotionListener wml : motionListeners) {
            wml.onMotion();
        }
    }

    public void addWebcamMotionListener(WebcamMotionListener listener) {
        if (listener == null) throw new NullPointerException("Listener is null");
        motionListeners.add(listener);
    }

    public void removeWebcamMotionListener(WebcamMotionListener listener) {
        if (listener == null) throw new NullPointerException("Listener is null");
        motionListeners.remove(listener);
    }

    public void setWebcamListener(WebcamListener listener) {
        if (listener == null) throw new NullPointerException("Listener is null");
        // Only one listener is held; each call replaces the previous one.
        this.listener = listener;
    }

    protected DeviceInfo createDeviceInfo() {
        DeviceId did = getDeviceId();
        DeviceInfo di = new DeviceInfo(did.getDeviceClass(), did.getType());
        // The port is reported as a fixed placeholder rather than left as the empty default.
        di.setPort("n/a");
        return di;
    }
}
