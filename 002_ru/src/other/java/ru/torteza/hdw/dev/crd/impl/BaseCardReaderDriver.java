/*
 * Base for serial card reader drivers that keep a numeric card state, expose it through the
 * CardReader API and report each change to a listener. Each instance owns two threads: its own run
 * loop and a TaskBus that delivers notifications. Callers get them from getThreads and start them.
 * run logs, hands control to the subclass _run, then closes the port. Subclasses push hardware
 * events through updateCardState, which applies the transition rules and queues CardStateNotifier
 * tasks on the bus.
 */
package ru.torteza.hdw.dev.crd.impl;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.TaskBus;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.dev.crd.CRMsg;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderDriver;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.CardStateListener;
import ru.torteza.hdw.dev.crd.CustomApi;
import ru.torteza.hdw.dev.crd.IcApi;
import ru.torteza.hdw.dev.crd.MagneticApi;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;

public abstract class BaseCardReaderDriver extends BaseDevice implements CardReader, CardReaderDriver, Runnable {

    /**
     * Threads the owner must start: the driver loop first, then the task bus, plus any a subclass
     * adds through addThread.
     */
    private final List<Thread> threads;
    private final SerialPort port;
    private final DeviceId deviceId;
    protected MagneticApi magneticApi;
    protected IcApi icApi;
    /**
     * Written by the driver thread and read by callers, hence volatile; every change goes through
     * the synchronized updateCardState.
     */
    protected volatile int currCardState = 0;
    protected Logger log;
    protected CardStateListener cardStateListener;
    protected volatile boolean enabled;
    private boolean delayedDisable;
    private final TaskBus bus;

    public BaseCardReaderDriver(DeviceId deviceId, SerialPort port,  String baseDrvVersion, Logger log) {
        // BaseDevice takes an slf4j logger, so one is looked up by the log4j logger's name.
        super(deviceId, baseDrvVersion, org.slf4j.LoggerFactory.getLogger(log.getName()));
        this.deviceId = deviceId;
        this.port = port;
        this.log = log;
        threads = new LinkedList<Thread>();
        threads.add(new Thread(this, "drv(" + deviceId.getType()+ ")"));

        bus = new TaskBus(log);
        threads.add(new Thread(bus, "DriverTaskBus"));
    }

    /**
     * For readers with no serial port; port stays null, so run and createDeviceInfo skip port
     * logging, closing and port info.
     */
    public BaseCardReaderDriver(DeviceId deviceId, String baseDrvVersion,  Logger log) {
        super(deviceId, baseDrvVersion, org.slf4j.LoggerFactory.getLogger(log.getName()));
        this.deviceId = deviceId;
        this.port = null;
        this.log = log;
        threads = new LinkedList<Thread>();
        threads.add(new Thread(this, "drv(" + deviceId.getType()+ ")"));

        bus = new TaskBus(log);
        threads.add(new Thread(bus, "DriverTaskBus"));

        this.enabled=false;
    }

    /**
     * Walks the ISO 7816 ATR header: count starts at the T0 index and gains one per interface byte
     * flagged in T0's high nibble, so it ends on TD1. Example: high nibble 0x9 (TA1 and TD1) gives
     * count 3, and the low nibble of atr[3] is returned. Without TD1 the result is 0. The array
     * must reach index count, or it throws ArrayIndexOutOfBoundsException.
     */
    public static int getProtocolByATR(byte[] atr) {
        int count = 1; //format charact
        int hT0 = (atr[1] & 0xFF) >> 4;
        // TD1 follows the interface bytes announced in T0; its low nibble is the protocol
        if ((hT0 & 0x8) != 0) {
            int i = 8;
            do {
                if ((hT0 & i) > 0) count++;
            } while ((i >>= 1) > 0);
            return atr[count] & 0x0F;
        }
        return 0;

    }

    @Override
    public MagneticApi getMagneticApi() {
        // The magnetic API is handed out only in state 2; any other state throws.
        if (currCardState != 2)
            throw new IllegalStateException("The operation is not allowed in the  " + CRMsg.getCardState(currCardState));
        return magneticApi;
    }

    @Override
    public int getCurrentCardState() {
        return currCardState;
    }

    @Override
    public void enableDevice(CardStateListener cardStateListener) {
        log.info("Device is enable");
        if (enabled) throw new IllegalStateException("Device is already on");
        this.cardStateListener = cardStateListener;
        enabled = true;
        // Queues the current state at once so the new listener learns the starting state without
        // waiting for a change.
        notifyAboutCardState(currCardState);
    }

    @Override
    public void disableDevice() {
        if (!enabled) throw new IllegalStateException("Device is already off");
        enabled = false;
    }


    @Override
    public synchronized void ejectCard() throws CardReaderException {
        // Only state 2 can be ejected; it moves to state 4, which then ignores state 1 reports
        // until the reader reports 0.
        if (currCardState == 2) {
            updateCardState(4);
        } else
            throw new IllegalStateException("The card can not be ejected from the " + CRMsg.getCardState(currCardState));
    }

    @Override
    public CardReader getCardReader() {
        return this;
    }

    @Override
    public CustomApi getCustomApi() {
        return null;
    }

    @Override
    public List<Thread> getThreads() {
        return threads;
    }

    @Override
    public void release(){
        log.info("Device release");
        // Dropping the listener also silences notifications already queued, because
        // CardStateNotifier reads the field when it runs.
        enabled=false;
        cardStateListener=null;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public final void run() {
        log.info("Start cardreader driver");
        log.info("Thread ID: " + Thread.currentThread().getId());
        if (port != null) log.info("Port: " + port.asStr());
        log.info("Driver: " + deviceId.getType() + ", number: " + deviceId.getNumber());

        try {
            _run();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the thread's owner can still see it; the port is
            // closed either way.
            Thread.currentThread().interrupt();
        }

        if (port != null) port.close();
        log.info("Stop thread");

    }

    protected abstract void _run() throws InterruptedException;

    /**
     * Extra threads land in the same list getThreads returns, so call this before the owner starts
     * them.
     */
    protected void addThread(Thread thread) {
        if (thread == null) throw new NullPointerException("Thread is null");
        threads.add(thread);
    }

    protected synchronized void updateCardState(int cardState) {
        // Once a card is in state 4, a state 1 report is ignored.
        if (currCardState == 4 && cardState == 1) return;

        // Leaving state 4 for 0 is routed through state 5: the recursive call reports 5, then
        // falls back and reports 0, so the listener sees 4, 5, 0. The monitor is reentrant, so the
        // nested calls don't block.
        if(currCardState == 4 && cardState == 0) {
            updateCardState(5);
            if (delayedDisable) {
                enabled = false;
                delayedDisable = false;
            }
            return;
        }

        // Repeated reports of the same state are dropped, so listeners only see changes.
        if (currCardState != cardState) {
            log.info("CARD STATE IS CHANGE: " + CRMsg.getCardState(currCardState) + "->" + CRMsg.getCardState(cardState));
            currCardState = cardState;
            notifyAboutCardState(currCardState);
            // transitional states fall back to state 0 right after being reported
            if (currCardState == 3 || currCardState == 5) {
                updateCardState(0);
            }
        }
    }

    /**
     * The listener is called on the bus thread, not the driver thread, so a slow listener does not
     * hold up the driver loop or the monitor of updateCardState.
     */
    protected void notifyAboutCardState(int state) {
        bus.addTask(new CardStateNotifier(state));
    }

    private class CardStateNotifier implements Runnable {

        private final int state;

        public CardStateNotifier(int state) {
            this.state = state;
            log.info("Create notification task");
        }

        @Override
        public void run() {
            log.info("Execute notification task.");
            log.info("  State: " + CRMsg.getCardState(state));
            log.info("  tCardStateListener: " + (cardStateListener != null ? 1 : 0));
            if (cardStateListener != null) {
                cardStateListener.onCardState(state);
            }
        }

        @Override
        public String toString() {
            return "CardStateNotifier{" +
                    "state=" + state +
                    '}';
        }
    }

    protected DeviceInfo createDeviceInfo() {
        DeviceInfo di = new DeviceInfo(deviceId.getDeviceClass(), deviceId.getType());
        if (port != null) di.setPort(port.asStr());
        return di;
    }
}
