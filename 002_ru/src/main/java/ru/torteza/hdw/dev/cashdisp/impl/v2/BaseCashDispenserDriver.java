/*
 * Holds the shared plumbing of a serial dispenser driver. The constructor checks the port,
 * serializator and descriptor, then creates one thread that runs this object but does not start
 * it. Subclasses report each box's state through notifyBoxState. It keeps the last state per box
 * id and only calls box state listeners, then device listeners, when the state differs. The same
 * object acts as the cash-out module, the CPD device and the dispenser, so getCashOutModule and
 * getCpdDevice return this, and a payout passed to addListener(PayoutBySetOperation) goes to
 * payout().
 */
package ru.torteza.hdw.dev.cashdisp.impl.v2;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.MoneyFormatter;
import ru.torteza.hdw.DeviceClass;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.dev.cashdisp.BoxState;
import ru.torteza.hdw.dev.cashdisp.BoxStateListener;
import ru.torteza.hdw.dev.cashdisp.CashDispenserDescriptor;
import ru.torteza.hdw.dev.cashdisp.CashDispenserDevice;
import ru.torteza.hdw.dev.cashdisp.CashDispenserDriver;
import ru.torteza.hdw.dev.cashdisp.DeviceListener;
import ru.torteza.hdw.dev.cashdisp.PayoutBySetOperation;
import ru.torteza.hdw.dev.cashdisp.PayoutException;
import ru.torteza.hdw.dev.cpd.CashDispenser;
import ru.torteza.hdw.dev.cpd.CashOutModule;
import ru.torteza.hdw.handling.CashInfo;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.BoxId;
import ru.torteza.storage.cash.BoxFeatures;
import ru.torteza.storage.cash.BoxInfo;
import ru.torteza.storage.cash.CashStore;
import ru.torteza.storage.cash.InternalStorage;
import ru.torteza.storage.cash.Store;
import ru.torteza.storage.io.Serializator;

/**
 * Common base for serial dispensers. It owns the port, counter storage and descriptor, keeps the
 * last state of each box, and forwards only changes to listeners. Subclasses supply run(). The
 * driver is also the CashDispenserDevice that dispenser factories return, and its own CashDispenser.
 */
public abstract class BaseCashDispenserDriver extends BaseDevice implements CashOutModule, CashDispenserDriver,
        CashDispenserDevice, CashDispenser, Runnable {

    /**
     * This fixed version string is passed to BaseDevice by every driver built on this class.
     */
    private static final String BASE_VERSION = "4.0.0";

    private final SerialPort port;
    private final Serializator serializator;
    private final CashDispenserDescriptor descriptor;
    private final Logger log;
    private final List<Thread> threads;
    /**
     * Because this is a HashSet, a listener added twice is notified only once, and the order of
     * notification is undefined.
     */
    private final Set<BoxStateListener> boxStateListeners;
    private final Set<DeviceListener> deviceListeners = new HashSet<DeviceListener>();
    /**
     * getCashBoxes creates this lazily under the object lock and reuses it afterwards.
     */
    private CashStore cashStore;
    /**
     * This map holds the last state reported for each box id, and notifyBoxState uses it to drop
     * repeats. It starts empty, so the first state reported for any box is always delivered.
     */
    private final Map<Integer, BoxState> states;

    public BaseCashDispenserDriver(DeviceId deviceId, SerialPort port, Serializator serializator, CashDispenserDescriptor descriptor, Logger log) {
        super(deviceId, BASE_VERSION, log);
        if (port == null) {
            throw new IllegalArgumentException("Serial port is null");
        }
        if (serializator == null) {
            throw new IllegalArgumentException("Serializator is null");
        }
        if (descriptor == null) {
            throw new IllegalArgumentException("CashDispenserDescriptor is null");
        }
        this.log = log;
        this.port = port;
        this.serializator = serializator;
        this.descriptor = descriptor;
        this.boxStateListeners = new HashSet<BoxStateListener>();
        this.states = new HashMap<Integer, BoxState>();
        this.threads = new LinkedList<Thread>();
        // The thread runs this object's run() and is named after the device type. It is only
        // created here, never started, so whoever calls getThreads has to start it.
        this.threads.add(new Thread(this, "drv(" + deviceId.getType() + ")"));
    }

    public final CashOutModule getCashOutModule() {
        return this;
    }

    public final List<Thread> getThreads() {
        return threads;
    }

    @Override
    public int getPriority() {
        // getCapacity returns this same value, so it also sets the order in which the payout
        // dispatcher uses dispensers.
        return 1;
    }

    protected void printDispenserInfo() {
        log.info("========================================================");
        this.printStore(getStore());
    }

    /**
     * Logs the store title and box count, then each box followed by one line per denomination with
     * its count, and closes with a separator line.
     */
    private void printStore(final Store st) {
        log.info("Store title: " + st.getTitle() + ", box count: " + st.getBoxes().length);
        for (Box box : st.getBoxes()) {
            log.info("    " + box);
            Map<Denomination, Integer> counts = box.getCounts();
            for (final Map.Entry<Denomination, Integer> entry : counts.entrySet()) {
                log.info("        " + MoneyFormatter.formatDenomination(entry.getKey()) + ", count: " + entry.getValue());
            }
        }
        log.info("========================================================");
    }

    protected void notifyBoxState(int boxId, BoxState state) {
        // Ids from 0 to 16 inclusive are accepted, which is seventeen values. Any other id throws
        // before anything is stored.
        if (boxId < 0 || boxId > 16) {
            throw new IllegalArgumentException("BoxId must be in range 0..16");
        }
        if (state == null) {
            throw new IllegalArgumentException("BoxState is null");
        }
        BoxState last = this.states.get(boxId);
        // equals compares both state and flags, so a change in the flag alone also notifies. For
        // example, box 2 going from (OK, OK) to (OK, NEAR_EMPTY) fires, but repeating (OK,
        // NEAR_EMPTY) does not.
        if (last == null || !last.equals(state)) {
            log.info("Notify box state: " + boxId + "->" + state);
            // The state is stored before any listener runs. If a listener throws, the new state
            // stays recorded, and a later report of the same state is dropped.
            this.states.put(boxId, state);
            for (BoxStateListener listener : this.boxStateListeners) {
                // A fresh BoxId is built for each listener from the device class and the id
                // narrowed to short.
                listener.onChange(new BoxId(getDeviceId().getDeviceClass(), (short) boxId), state);
            }
            for (DeviceListener listener : this.deviceListeners) {
                // Device listeners get no details, only a signal that some box changed.
                listener.onEvent();
            }
        }
    }

    public void addBoxStateListener(BoxStateListener boxStateListener) {
        if (boxStateListener == null) {
            throw new NullPointerException("Listener is null");
        }
        boxStateListeners.add(boxStateListener);
    }

    public void removeBoxStateListener(BoxStateListener boxStateListener) {
        if (boxStateListener == null) {
            throw new NullPointerException("Listener is null");
        }
        boxStateListeners.remove(boxStateListener);
    }

    @Override
    public final CashDispenser getCpdDevice() {
        return this;
    }

    /**
     * A device listener hears of every box state change that box state listeners get.
     */
    @Override
    public void addListener(DeviceListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null");
        }
        deviceListeners.add(listener);
    }

    @Override
    public void removeListener(DeviceListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null");
        }
        deviceListeners.remove(listener);
    }

    @Override
    public int getDispenserState() {
        // Only two values come out: idle when the device is operable and fault otherwise. A payout
        // in progress is never shown, because isBusy always returns false.
        return isOperable() ? STATE_IDLE : STATE_FAULT;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    /**
     * The payout dispatcher orders its dispensers by this value, so it is the module priority.
     */
    @Override
    public int getCapacity() {
        return getPriority();
    }

    @Override
    public final synchronized CashStore getCashBoxes() {
        if (cashStore == null) {
            cashStore = new StoreCashView(getStore());
        }
        return cashStore;
    }

    /**
     * A payout handed to the dispenser is the module's payout.
     */
    @Override
    public final void addListener(PayoutBySetOperation operation) throws PayoutException {
        // A PayoutException from payout passes straight through to the caller.
        payout(operation);
    }

    /**
     * Box features are keyed by array index 0..n-1, not by each box's own id. The currency and
     * denomination sets are wrapped in unmodifiable views, not copied, so later changes to the
     * caller's sets still show through.
     */
    protected DeviceInfo createDeviceInfo(Set<String> currencies, Set<Denomination> denominations) {
        DeviceId did = getDeviceId();
        DeviceInfo di = new DeviceInfo(did.getDeviceClass(), did.getType());
        di.setPort(port.asStr());
        // getCashOutModule() returns this, so these are the boxes of the subclass's own store.
        Box[] bs = getCashOutModule().getStore().getBoxes();
        final Map<Integer, BoxFeatures> boxes = new HashMap<Integer, BoxFeatures>();
        for (int i = 0; i < bs.length; i++) {
            BoxInfo info = bs[i].getBoxInfo();
            boxes.put(i, new BoxFeatures(info.getType(), info.getCapacity(), info.getFeatures()));
        }
        final CashInfo ci = new CashInfo(Collections.unmodifiableSet(currencies),
                Collections.unmodifiableSet(denominations), boxes);
        di.setCashInfo(ci);
        return di;
    }

    protected DeviceInfo createDeviceInfo() {
        // With empty sets, the CashInfo lists no currencies or denominations but still carries the
        // box features.
        return createDeviceInfo(new HashSet<String>(), new HashSet<Denomination>());
    }

    protected final InternalStorage createStorage() {
        final DeviceId did = getDeviceId();
        // The storage title is the text form of the device class, not the device type.
        return new InternalStorage(serializator, DeviceClass.asStr(did.getDeviceClass()));
    }

    protected final CashDispenserDescriptor getDescriptor() {
        return this.descriptor;
    }

}
