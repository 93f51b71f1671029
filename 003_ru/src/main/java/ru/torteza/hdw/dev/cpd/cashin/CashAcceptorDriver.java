/*
 * Runs a serial cash acceptor on its own driver thread and counts the notes it takes into a
 * persisted store whose box 0 is the acceptor box. A caller opens a cash-in operation with start,
 * which sets the enabled flag and queues the operation on eventQueue for the subclass's runLoop.
 * stop clears the flag, and awaitCompletion then waits up to four seconds for recordResult to
 * report a safe state before dropping the operation. While running, the subclass resolves device
 * codes to denominations, can ask canAccept whether to take a note, and hands notes to
 * processDenomination, which either counts them or passes them to denomination listeners.
 * stateLock ties the enabled flag to the current operation, and safeLock is the monitor for the
 * safe-state wait.
 */
package ru.torteza.hdw.dev.cpd.cashin;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.CashProfileException;
import ru.torteza.hardware.currency.CurrencyLookup;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.MoneyFormatter;
import ru.torteza.hardware.currency.WrongNominalException;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.dev.acceptor.AcceptorControl;
import ru.torteza.hdw.dev.acceptor.CashInOperation;
import ru.torteza.hdw.dev.acceptor.Resettable;
import ru.torteza.hdw.dev.cpd.CashDispenser;
import ru.torteza.hdw.dev.cpd.CashInModule;
import ru.torteza.hdw.dev.cpd.CashInfo2;
import ru.torteza.hdw.dev.cpd.CashProcessingDevice;
import ru.torteza.hdw.dev.cpd.DenominationListener;
import ru.torteza.hdw.dev.cpd.DenominationSource;
import ru.torteza.hdw.dev.cpd.DeviceComponents;
import ru.torteza.hdw.dev.cpd.DriverControl;
import ru.torteza.hdw.dev.cpd.OperationHolder;
import ru.torteza.hdw.dev.cpd.SimpleCashInfo;
import ru.torteza.hdw.dev.cpd.StateListener;
import ru.torteza.hdw.handling.CashInfo;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.HdwMsg;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.SerialPortInfo;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.BoxFeatures;
import ru.torteza.storage.cash.BoxGroup;
import ru.torteza.storage.cash.BoxId;
import ru.torteza.storage.cash.BoxImpl;
import ru.torteza.storage.cash.BoxInfo;
import ru.torteza.storage.cash.BoxStorage;
import ru.torteza.storage.cash.CashStore;
import ru.torteza.storage.io.Serializator;

public abstract class CashAcceptorDriver extends BaseDevice implements
        Runnable, Resettable, CashInModule, CashProcessingDevice,
        DeviceComponents, DenominationSource {

    // ВЕРСИЯ c5.1.1
    private static final String DRIVER_VERSION = "c5.1.1";

    private final DeviceId deviceId;
    private final SerialPort port;

    /**
     * Holds the single driver thread created in the constructor, whose body is run() on this
     * object; the list is exposed through getThreads.
     */
    private final List<Thread> threads;
    private final org.slf4j.Logger log;

    /**
     * Guards enabled and currentOperation together in start, stop, canAccept and the stacking
     * methods, so canAccept never sees the device enabled without the operation that start stored
     * with it.
     */
    private final Object stateLock = new Object();
    /**
     * Monitor that awaitCompletion waits on and recordResult notifies.
     */
    private final Object safeLock = new Object();
    private final Set<AcceptorControl> eventListeners;
    private final Set<DenominationListener> cashListeners = new HashSet<>();

    /**
     * True from start until stop; while it is false, canAccept rejects every note.
     */
    private boolean enabled;

    /**
     * Starts true and is reset to true by start; it changes otherwise only through recordResult,
     * and awaitCompletion reports a problem if it is still false after its wait.
     */
    private boolean safe;

    /**
     * Stamped by run, start, stop and awaitCompletion; getIdleTime measures from it for the "Lost"
     * messages.
     */
    private long lastActionTime;

    /**
     * Set by markKeeperChanged and cleared by consumeKeeperChange.
     */
    private boolean keeperChanged;
    /**
     * Stamped when pauseRandom receives event 1; processDenomination compares the time since then
     * with getStackTimeout.
     */
    private long lastNotifyTime;
    private BoxGroup cashStore;
    /**
     * Set by start and cleared only by awaitCompletion, so while it is non-null checkNotActive
     * makes a new start fail, even after stop.
     */
    private CashInOperation currentOperation;

    /**
     * Operations waiting for the driver: start adds cash-in operations, and PayoutCashAcceptor
     * adds payout operations.
     */
    protected BlockingQueue<OperationHolder> eventQueue = new LinkedBlockingDeque<>();
    /**
     * Replaced, after a null check, by buildDeviceInfo.
     */
    private CashInfo2 cashInfo = new SimpleCashInfo();

    public CashAcceptorDriver(DeviceId deviceId, SerialPort port,
            Serializator serializator, Logger log) {
        super(deviceId, DRIVER_VERSION, log);
        this.deviceId = deviceId;
        this.port = port;
        this.log = log;
        this.threads = new LinkedList<>();
        // The thread is named after the device type, e.g. "drv(" + type + ")".
        this.threads.add(new Thread(this, "drv(" + deviceId.getType() + ")"));
        this.eventListeners = new HashSet<>();
        this.safe = true;
        // createCashStore is called from this constructor, so an override (and getBoxNumber, which
        // it reaches through createBox) runs before subclass fields are assigned and must not
        // depend on them.
        this.cashStore = createCashStore(serializator);
    }

    public final int getModelCode() {
        return 4;
    }

    /**
     * The notes counted so far: accepted notes are counted into box 0 of the cash store.
     */
    @Override
    public int getDenominationCount() {
        // Sums the per-denomination counts of box 0; e.g. counts {100→3, 500→2} give 5.
        int count = 0;
        for (int n : cashStore.getBoxes()[0].getCounts().values()) {
            count += n;
        }
        return count;
    }

    @Override
    public final void addListener(DenominationListener listener) {
        // Null is rejected with IllegalArgumentException; adding the same listener twice keeps one
        // entry because the set is a HashSet.
        if (listener == null) {
            throw new IllegalArgumentException("Listener is null");
        }
        this.cashListeners.add(listener);
    }

    @Override
    public final DriverControl getDriverControl() {
        return null;
    }

    @Override
    public DenominationSource getCounter() {
        return null;
    }

    /**
     * Builds a one-box store titled with the device id and backed by a BoxStorage over the
     * serializator; an override may add boxes, but the stacking methods always write to index 0,
     * so that slot must stay the acceptor box.
     */
    protected BoxGroup createCashStore(Serializator serializator) {
        String title = getDeviceId().toString();
        BoxStorage storage = new BoxStorage(serializator, title);
        Box[] boxes = new Box[] { createBox(storage) };
        return new BoxGroup(title, boxes, storage);
    }  

    protected final Box createBox(BoxStorage storage) {
        // Box id 0 with feature bits 0x0D, plus 0x40 unless the device class is 3; class 3
        // therefore yields 0x0D and every other class 0x4D.
        return new BoxImpl((short) 0,
                new BoxInfo(0, getBoxNumber(), 0x0D
                        | (getDeviceId().getDeviceClass() == 3 ? 0 : 0x40)),
                storage, null);
    }

    protected abstract int getBoxNumber();

    @Override
    public final CashProcessingDevice getDevice() {
        return this;
    }

    @Override
    public final CashInfo2 getCashInfo() {
        return cashInfo;
    }

    /**
     * Rejects null with IllegalArgumentException before logging and replacing the stored cash
     * info.
     */
    private void setCashInfo(CashInfo2 cashInfo) {
        if (cashInfo == null) {
            throw new IllegalArgumentException("CashInfo is null");
        }
        log.info("New cash info: {}", cashInfo);
        this.cashInfo = cashInfo;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isSupported(Module module) {
        return false;
    }

    @Override
    public final CashInModule getCashInModule() {
        return this;
    }

    @Override
    public CashDispenser getPayout() {
        return null;
    }

    @Override
    public StateListener getStateListener() {
        return null;
    }

    @Override
    public final CashStore getCashBoxes() {
        return this.cashStore;
    }

    @Override
    public final void addListener(AcceptorControl eventListener) {
        if (eventListener == null) {
            throw new NullPointerException("EventListener is null");
        }
        this.eventListeners.add(eventListener);
    }

    @Override
    public final void removeListener(AcceptorControl eventListener) {
        if (eventListener == null) {
            throw new NullPointerException("EventListener is null");
        }
        this.eventListeners.remove(eventListener);
    }

    @Override
    public final void start(CashInOperation operation) {
        if (operation == null) {
            throw new NullPointerException("CashInOperation is null");
        }
        // Fails while the previous operation has not been cleared by awaitCompletion, even if stop
        // was already called.
        checkNotActive();
        this.log.info(
                "========================================================{}",
                operation.getLabel() != null ? operation.getLabel() : "");
        // The safe flag is reset to true for the new operation before the device is enabled.
        this.safe = true;
        synchronized (this.stateLock) {
            // A second start while enabled throws, leaving the running operation untouched.
            if (this.enabled) {
                throw new IllegalStateException("Device already enabled");
            }
            this.enabled = true;
            this.currentOperation = operation;
            this.eventQueue.add(new OperationHolder(operation));
            wakeUp();
        }
        pauseRandom(0);
        updateLastActivity();
        this.log.info("Enable done");
    }

    @Override
    public final void stop() {
        // Only the enabled flag is cleared; the current operation stays set until awaitCompletion,
        // which must follow.
        this.log.info("Disable device");
        synchronized (stateLock) {
            this.enabled = false;
            updateLastActivity();
        }
        wakeUp();
        this.log.info("Disable done");
    }

    @Override
    public final void reset() {
    }

    @Override
    public final void awaitCompletion() throws InterruptedException {
        // Must be called after stop; it throws while the device is still enabled.
        if (this.enabled) {
            throw new IllegalStateException(
                    "Wrong state, cash acceptor must be disabled");
        }
        this.log.info("Wait safe state");
        synchronized (safeLock) {
            // Waits at most 4000 ms for recordResult to notify, and the flag is checked again
            // after the wait.
            if (!this.safe) {
                safeLock.wait(4 * 1000);
            }
        }
        updateLastActivity();
        if (!this.safe) {
            notifyProblem("Safe state not appear");
        }
        // Clearing the operation lets the next start pass checkNotActive; this happens even when
        // the safe state did not appear.
        this.currentOperation = null;
        this.log.info("Wait safe done");
    }

    @Override
    public final List<Thread> getThreads() {
        return threads;
    }

    /**
     * Reports a problem built from the marker id and the text HdwMsg gives for it;
     * processDenomination passes marker 4.
     */
    protected final void applyUnstableFlag(int markerId) {
        notifyProblem("Notify fraud, markerId: " + markerId + ", "
                + HdwMsg.getFraudMarker(markerId));
    }

    protected final void pauseRandom(int eventId) {
        // Event id 1 stamps lastNotifyTime, opening the window that processDenomination checks
        // against getStackTimeout; start passes 0 and canAccept passes 8.
        if (eventId == 1) {
            this.lastNotifyTime = System.currentTimeMillis();
        }
        for (AcceptorControl eventListener : this.eventListeners) {
        }
    }

    protected final void recordResult(boolean safe) {
        // Waiters are notified only on a real change, e.g. true to false is logged and notifies,
        // while a repeated false returns at once.
        if (this.safe == safe) {
            return;
        }
        log.info("Safe changed: {}", safe);
        this.safe = safe;
        synchronized (safeLock) {
            safeLock.notifyAll();
        }
    }

    @Override
    public final boolean isActive() {
        return this.enabled;
    }

    @Override
    public final void run() {
        // Thread body: logs the port, driver and store contents, then gives control to the
        // subclass's runLoop until it returns or throws.
        this.log.info("Start cash acceptor driver");
        this.log.info("Port: {}", SerialPortInfo.describe(this.port));
        this.log.info("Driver: {}, number: {}", deviceId.getType(),
                deviceId.getNumber());
        logStore(cashStore);
        updateLastActivity();
        try {
            runLoop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable ex) {
            log.error("Unknown error", ex);
            setStateCode(-7);
        }
        // The port, when present, is closed on every way out of runLoop.
        if (this.port != null) {
            this.port.close();
        }
        this.log.info("Stop thread");
    }

    /**
     * Logs each box and then each denomination with its count, or "Empty" when the box holds none.
     */
    private void logStore(CashStore st) {
        this.log.info("Store title: {}, box count: {}", st.getName(), st
                .getBoxes().length);
        for (Box box : st.getBoxes()) {
            this.log.info("    " + box);
            Map<Denomination, Integer> counts = box.getCounts();
            if (!counts.isEmpty()) {
                for (Map.Entry<Denomination, Integer> en : counts.entrySet()) {
                    this.log.info("        {}, count: {}",
                            MoneyFormatter.formatDenomination(en.getKey()),
                            en.getValue());
                }
            } else {
                this.log.info("        Empty");
            }
        }
        this.log.info("========================================================");
    }

    private static void noOp() {
    }

    /**
     * Looks up a type-0 denomination; null comes back when the lookup fails.
     */
    protected final Denomination getDenomination(String curr, int nominal) {
        return findDenominationOfType(curr, nominal, 0);
    }

    protected final Denomination findDenomination(String curr, int nominal) {
        // Looks up a type-1 denomination; null comes back when the lookup fails.
        return findDenominationOfType(curr, nominal, 1);
    }

    private Denomination findDenominationOfType(String curr, int nominal,
            int type) {
        // An unknown nominal or currency becomes a once-only problem report and a null result, so
        // callers must handle null; canAccept rejects it.
        try {
            return CurrencyLookup.findDenominationOfType(curr, nominal, type);
        } catch (WrongNominalException e1) {
            reportUnknownNominal(curr, nominal);
        } catch (CashProfileException e) {
            reportUnknownCurrency(curr);
        }
        return null;
    }

    protected final Denomination findDenominationFrom(String curr, int nominal,
            int firstType) {
        try {
            // Same error handling as findDenominationOfType, but lets CurrencyLookup search the
            // types starting from firstType.
            return CurrencyLookup.findDenominationWithFallback(curr, nominal,
                    firstType);
        } catch (WrongNominalException e1) {
            reportUnknownNominal(curr, nominal);
        } catch (CashProfileException e) {
            reportUnknownCurrency(curr);
        }
        return null;
    }

    private void reportUnknownCurrency(String curr) {
        notifyProblemOnce("Unknown currency: " + curr);
    }

    private void reportUnknownNominal(String curr, int nominal) {
        notifyProblemOnce("Unknown nominal " + nominal + " for currency: "
                + curr);
    }

    protected final boolean canAccept(Denomination d) {
        // Checks run in order: enabled, denomination found, currency matches the operation,
        // operation still accepting; each rejection logs and calls pauseRandom(8). The null check
        // precedes d.getCurrency, and enabled being true implies start stored an operation. E.g.
        // with an enabled operation in RUB, a USD note is rejected at the third check.
        synchronized (stateLock) {
            if (!enabled) {
                log.info("Device disable, reject");
                pauseRandom(8);
                return false;
            }
            if (d == null) {
                log.info("Denomination is not found, reject");
                pauseRandom(8);
                return false;
            }
            if (!d.getCurrency().equals(currentOperation.getCurrency())) {
                log.info("Wrong currency, expect={}, obtained={}",
                        currentOperation.getCurrency(), d.getCurrency());
                pauseRandom(8);
                return false;
            }
            if (!currentOperation.isAccepting()) {
                log.info("Denomination reject by cashInOperation: {}", d);
                pauseRandom(8);
                return false;
            }
        }
        return true;
    }

    protected final void processDenomination(Denomination d) {
        // Notes whose type matches the device class are counted into box 0; other notes go to
        // every registered denomination listener, or become a problem report when none is
        // registered.
        if (onDenomination(d)) {
            // A stack less than getStackTimeout ms after the last event-1 notification raises
            // marker 4; with the default 1800, a note 500 ms after it is flagged and one 2000 ms
            // after is not.
            long timeout = getStackTimeout();
            if (timeout > 0
                    && System.currentTimeMillis() - lastNotifyTime < timeout) {
                applyUnstableFlag(4);
            }
            log.info("Stack: {}, to={}", d, (short) 0);
            // Without a current operation the note is still counted but reported as lost, together
            // with the time since the last activity.
            synchronized (stateLock) {
                if (currentOperation != null) {
                    new BoxId(getDeviceId().getDeviceClass(),
                            getDeviceId().getNumber(), (short) 0);
                } else {
                    this.notifyProblem("Lost " + d + ", from disable: "
                            + getIdleTime());
                }
            }
            cashStore.getStorage().add(cashStore.getBoxes()[0], d, 1);
        } else if (!this.cashListeners.isEmpty()) {
            log.info("Notify extra denomination: {}", d);
            for (DenominationListener l : cashListeners) {
                l.onDenomination(d);
            }
        } else {
            this.notifyProblem("Can't process external "
                    + MoneyFormatter.formatDenomination(d));
        }
    }

    private void stackDenomination(Denomination d, short boxNumber) {
        // Follows the same steps as processDenomination, counting into box 0.
        if (onDenomination(d)) {
            long timeout = getStackTimeout();
            if (timeout > 0
                    && System.currentTimeMillis() - lastNotifyTime < timeout) {
                applyUnstableFlag(4);
            }
            log.info("Stack: {}, to={}", d, (short) 0);
            synchronized (stateLock) {
                if (currentOperation != null) {
                    new BoxId(getDeviceId().getDeviceClass(),
                            getDeviceId().getNumber(), (short) 0);
                } else {
                    this.notifyProblem("Lost " + d + ", from disable: "
                            + getIdleTime());
                }
            }
            cashStore.getStorage().add(cashStore.getBoxes()[0], d, 1);
        } else if (!this.cashListeners.isEmpty()) {
            log.info("Notify extra denomination: {}", d);
            for (DenominationListener l : cashListeners) {
                l.onDenomination(d);
            }
        } else {
            this.notifyProblem("Can't process external "
                    + MoneyFormatter.formatDenomination(d));
        }
    }

    private void stackCounts(Map<Denomination, Integer> counts) {
        // Adds a whole batch to box 0 without the type or timing checks; e.g. {100→2, 500→1} adds
        // two and one notes, and a missing operation is reported as lost in the same way.
        log.info("Stack: {}, to={}", counts, (short) 0);
        synchronized (stateLock) {
            if (currentOperation != null) {
                new BoxId(getDeviceId().getDeviceClass(),
                        getDeviceId().getNumber(), (short) 0);
            } else {
                this.notifyProblem("Lost " + counts + ", from disable: "
                        + getIdleTime());
            }
        }
        for (Map.Entry<Denomination, Integer> en : counts.entrySet()) {
            cashStore.getStorage().add(cashStore.getBoxes()[0], en.getKey(),
                    en.getValue());
        }
    }

    private void stackCountsToBox(Map<Denomination, Integer> counts,
            short boxNumber) {
        // Same batch path as stackCounts, also writing to box 0.
        log.info("Stack: {}, to={}", counts, (short) 0);
        synchronized (stateLock) {
            if (currentOperation != null) {
                new BoxId(getDeviceId().getDeviceClass(),
                        getDeviceId().getNumber(), (short) 0);
            } else {
                this.notifyProblem("Lost " + counts + ", from disable: "
                        + getIdleTime());
            }
        }
        for (Map.Entry<Denomination, Integer> en : counts.entrySet()) {
            cashStore.getStorage().add(cashStore.getBoxes()[0], en.getKey(),
                    en.getValue());
        }
    }

    // Type 0 belongs to devices of class 3, type 1 to devices of class 4
    private boolean onDenomination(Denomination d) {
        if ((getDeviceId().getDeviceClass() == 3 && d.getType() == 0)
                || (getDeviceId().getDeviceClass() == 4 && d.getType() == 1)) {
            return true;
        }
        return false;
    }

    protected final String getCurrency() {
        // Returns the open operation's currency; without one it reports a once-only problem and
        // returns null.
        if (this.currentOperation != null) {
            return this.currentOperation.getCurrency();
        }
        notifyProblemOnce("Illegal state on request currency");
        return null;
    }

    private Map<Integer, BoxFeatures> getBoxesById() {
        // Maps each box id to its type, capacity and features for the CashInfo in buildDeviceInfo.
        Map<Integer, BoxFeatures> res = new HashMap<>();
        for (Box box : cashStore.getBoxes()) {
            BoxInfo info = box.getBoxInfo();
            res.put(new Integer(box.getId()), new BoxFeatures(info.getType(), info.getCapacity(), info.getFeatures()));
        }
        return res;
    }

    protected final DeviceInfo buildDeviceInfo(String vendor, String proto,
            String drvVersion, CashInfo2 cashInfo) {
        // A null cash info throws before anything changes; otherwise it replaces the stored cash
        // info, as setCashInfo does, and the result combines port description, vendor, protocol,
        // driver version, currencies, denominations and box features.
        if (cashInfo == null) {
            throw new IllegalArgumentException("CashInfo is null");
        }
        log.info("New cash info: {}", cashInfo);
        this.cashInfo = cashInfo;

        DeviceInfo di = new DeviceInfo(deviceId.getDeviceClass(),
                deviceId.getType());
        di.setPort(SerialPortInfo.describe(this.port));
        di.setVendor(vendor);
        di.setProto(proto);
        di.setDriver(drvVersion);
        CashInfo ci = new CashInfo(cashInfo.getCurrencies(),
                cashInfo.getAllDenominations(), getBoxesById());
        di.setCashInfo(ci);
        return di;
    }


    @Override
    public final void markKeeperChanged() {
        this.keeperChanged = true;
    }

    /**
     * Returns true once per markKeeperChanged and clears the flag, so repeated calls see false until
     * the next markKeeperChanged.
     */
    protected final boolean consumeKeeperChange() {
        if (this.keeperChanged) {
            log.info("Keeper change");
            this.keeperChanged = false;
            return true;
        }
        return false;
    }

    protected final Map<Integer, Denomination> loadDenominationTable(String curr) {
        // The TreeMap keeps codes in ascending order for the log below and for callers.
        Map<Integer, Denomination> res = new TreeMap<>();
        InputStream is = null;
        String path = "table_" + curr + ".properties";
        try {
            is = getClass().getResourceAsStream(path);
            if (is != null) {
                Properties prop = new Properties();
                prop.load(is);
                for (String propKey : prop.stringPropertyNames()) {
                    String valStr = prop.getProperty(propKey);
                    try {
                        int key = Integer.parseInt(propKey);
                        int val = Integer.parseInt(valStr);
                        res.put(key, CurrencyLookup.findDenomination(curr, val));
                    } catch (Exception ex) {
                        this.notifyProblemOnce("Error on parse " + path + ": "
                                + ex.getMessage());
                    }
                }
            } else {
                log.error("Resource is not found: {}", path);
            }
        } catch (IOException ex) {
            this.notifyProblemOnce("Error on parse " + path + ": "
                    + ex.getMessage());
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                }
        }
        log.info("Table: ");
        for (Map.Entry<Integer, Denomination> en : res.entrySet()) {
            log.info("    {}->{}", en.getKey(), en.getValue());
        }
        log.info("--");
        return res;
    }

    private void onFailure(Exception ex) {
        // Marking safe first notifies any awaitCompletion that is waiting, before the error is
        // passed on.
        recordResult(true);
        onError(ex);
    }

    /**
     * Subclass driver loop run on the driver thread; an InterruptedException from it ends the
     * driver quietly.
     */
    protected abstract void runLoop() throws InterruptedException;

    /**
     * Milliseconds compared against the time since the last event-1 notification; zero or a
     * negative value turns the stack check off.
     */
    protected long getStackTimeout() {
        return 1800L;
    }

    private void updateLastActivity() {
        lastActionTime = System.currentTimeMillis();
    }

    private String getIdleTime() {
        // E.g. 1234 ms idle gives "1.23 s", with the default locale's decimal separator.
        long itv = System.currentTimeMillis() - lastActionTime;
        return String.format("%.2f s", itv / 1000.0);
    }

    private void checkNotActive() {
        if (currentOperation != null) {
            throw new IllegalStateException("CashInModule is active");
        }
    }
}
