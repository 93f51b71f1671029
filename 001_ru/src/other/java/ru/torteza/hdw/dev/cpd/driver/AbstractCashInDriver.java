/*
 * Base of cash-in drivers that run their device loop on a thread of their own and count stacked
 * notes in a cash store. A caller enables the driver with a CashInOperation, disables it and then
 * calls awaitSafeState before the next enable. Meanwhile the subclass's runLoop uses the helpers
 * here: it resolves notes through findDenomination or a table from loadTable, checks them with
 * acceptDenomination and stacks them, which informs the operation and updates the store. stateLock
 * guards enabled and the current operation. safeLock and the safe flag let awaitSafeState wait
 * until the subclass reports the hardware safe after disable.
 */
package ru.torteza.hdw.dev.cpd.driver;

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

import ru.ralriro.currency.CashProfileException;
import ru.ralriro.currency.Denomination;
import ru.ralriro.currency.DenominationFormatter;
import ru.ralriro.currency.DenominationRegistry;
import ru.ralriro.currency.WrongNominalException;
import ru.ralriro.model.hardware.BoxId;
import ru.ralriro.model.hardware.BoxInfo;
import ru.ralriro.model.hardware.CashInfo;
import ru.ralriro.model.hardware.DeviceId;
import ru.ralriro.model.hardware.DeviceInfo;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.dev.cashacc.CashAcceptor;
import ru.torteza.hdw.dev.cashacc.CashAcceptorListener;
import ru.torteza.hdw.dev.cashacc.CashInOperation;
import ru.torteza.hdw.dev.cpd.CashInDevice;
import ru.torteza.hdw.dev.cpd.CashInDriver;
import ru.torteza.hdw.dev.cpd.CashInInfo;
import ru.torteza.hdw.dev.cpd.CashInModule;
import ru.torteza.hdw.dev.cpd.DriverControl;
import ru.torteza.hdw.dev.cpd.ExtraDenominationListener;
import ru.torteza.hdw.dev.cpd.OperationTask;
import ru.torteza.hdw.dev.cpd.SimpleCashInfo;
import ru.torteza.storage.cash.CashBox;
import ru.torteza.storage.cash.CashStorage;
import ru.torteza.storage.cash.CashStore;
import ru.torteza.storage.cash.DefaultCashStore;
import ru.torteza.storage.cash.SimpleCashBox;
import ru.torteza.storage.io.StorageIo;

/**
 * Базовый драйвер приемки банкнот.
 *
 */
public abstract class AbstractCashInDriver extends BaseDevice
        implements Runnable, CashAcceptor, CashInModule, CashInDevice,
        CashInDriver
{
    private final DeviceId deviceId;
    private final List<Thread> threads;

    /**
     * stateLock guards enabled and operation against the driver thread; safeLock serves only wait
     * and notify for the safe flag.
     */
    private final Object stateLock = new Object();
    private final Object safeLock = new Object();
    private final Set<CashAcceptorListener> listeners;
    private final Set<ExtraDenominationListener> extraListeners =
            new HashSet<ExtraDenominationListener>();
    private boolean enabled;
    /**
     * Starts true and is set true again by enable; nothing in this class sets it false, which only
     * happens through setSafe.
     */
    private boolean safe;
    /**
     * Set by markActivity and used only for the idle time shown in the lost-note warning.
     */
    private long lastActivity;
    private boolean keeperChanged;
    /**
     * Stamped only by event 1; stackDenomination measures the fraud timeout from it.
     */
    private long lastEventTime;

    protected DefaultCashStore cashStore;
    /**
     * Set by enable and cleared only in awaitSafeState, so it outlives disable and still receives
     * notes stacked while the device winds down.
     */
    private CashInOperation operation;

    /**
     * An empty SimpleCashInfo until setCashInfo or buildDeviceInfo replaces it.
     */
    private CashInInfo cashInfo = new SimpleCashInfo();

    protected BlockingQueue<OperationTask> eventQueue =
            new LinkedBlockingDeque<OperationTask>();

    protected final Logger logger;

    public AbstractCashInDriver(DeviceId deviceId,
                                StorageIo io, Logger logger)
    {
        super(deviceId, "c7.1.8", logger);

        this.deviceId = deviceId;
        this.logger = logger;

        threads = new LinkedList<Thread>();
        // The thread runs this object's run method; it is created but not started here, and
        // getThreads exposes it.
        threads.add(new Thread(this, "drv(" + deviceId.getType() + ")"));

        listeners = new HashSet<CashAcceptorListener>();
        safe = true;

        // createStore is overridable and runs inside this constructor, so an override executes
        // before subclass fields are assigned.
        cashStore = createStore(io);
    }

    protected DefaultCashStore createStore(StorageIo in)
    {
        // The default store has a single box with id 0, so stackDenomination's toBoxId must be 0
        // unless an override builds more boxes.
        String title = getDeviceId().toString();
        CashStorage store = new CashStorage(in, title);
        CashBox[] boxes = new CashBox[]{
                createBox(store)
        };
        return new DefaultCashStore(title, boxes, store);
    }

    protected final CashBox createBox(CashStorage store)
    {
        // The flag value is 0xd, i.e. 13, for device class 3 and 0xd | 64 = 77 for any other
        // class.
        BoxInfo info = new BoxInfo(0, getBoxType(),
                0xd | (getDeviceId().getDeviceClass() == 3 ? 0 : 64));
        return new SimpleCashBox(0, info, store, null);
    }

    protected abstract int getBoxType();

    @Override
    public DriverControl getControl()
    {
        // No DriverControl is offered; callers get null.
        return null;
    }

    //===================Реализация CashInDriver===============================
    public CashInDevice getDevice()
    {
        return this;
    }
    //=========================================================================

    //====================Реализация CashInDevice==============================
    public CashInInfo getCashInfo()
    {
        return cashInfo;
    }

    protected void setCashInfo(CashInInfo info)
    {
        // Rejects null and logs the new info; buildDeviceInfo also replaces the info through here.
        if (info == null) {
            throw new IllegalArgumentException("CashInfo is null");
        }
        logger.info("New cash info: {}", info);
        cashInfo = info;
    }

    @Override
    public CashInModule getModule()
    {
        return this;
    }

    public CashStore getCashStore()
    {
        return cashStore;
    }

    //-------------------------Реализация CashInModule---------------------------
    public void enable(CashInOperation op)
    {
    	if(op==null) {
    		throw new NullPointerException("CashInOperation is null");
    	}

        // This checks operation, not enabled, so after disable a new enable fails until
        // awaitSafeState has cleared the operation.
        assertNotActive();

        logger.info("========================================================{}",
                op.getLabel() != null ? op.getLabel() : "");

        // Reset directly rather than through setSafe, so no thread waiting on safeLock is woken.
        safe = true;
        synchronized (stateLock) {
            // Rechecked under the lock, so of two concurrent enables that both pass
            // assertNotActive only one succeeds.
            if (enabled) {
                throw new IllegalStateException("Device already enabled");
            }
            enabled = true;
            operation = op;
            // Attaching, setting enabled and queuing happen under one lock, so the driver thread
            // never sees enabled without an operation.
            op.attach(this);
            eventQueue.add(new OperationTask(operation));
            fireStateChanged();
        }

        // Event 0 reaches listeners only after the lock is released.
        notifyEvent(0);
        markActivity();
        logger.info("Enable done");
    }

    public void disable()
    {
        logger.info("Disable device");
        // Only enabled is cleared; the operation stays attached until awaitSafeState, and
        // listeners hear of the change after the lock is released.
        synchronized (stateLock) {
            enabled = false;
            markActivity();
        }
        fireStateChanged();
        logger.info("Disable done");
    }

    public void awaitSafeState() throws InterruptedException
    {
        // Must follow disable; calling it while enabled throws IllegalStateException.
        if (enabled) {
            throw new IllegalStateException(
                    "Wrong state, cash acceptor must be disabled");
        }
        logger.info("Wait safe state");
        synchronized (safeLock) {
            // Waits at most 4000 ms, once; if safe is still false afterwards, a warning is
            // reported and the operation is detached anyway.
            if (!safe) {
                safeLock.wait(4000);
            }
        }
        markActivity();
        if (!safe) {
            reportWarning("Safe state not appear");
        }

        // Detaching and clearing the operation ends the cycle, after which enable may be called
        // again.
        synchronized (stateLock) {
            if (operation != null) {
                operation.detach(this);
            }
            operation = null;
        }
        logger.info("Wait safe done");
    }

    public final List<Thread> getThreads()
    {
        return threads;
    }

    protected void notifyFraud(CashInOperation.FraudMarker marker)
    {
        // The warning is reported even with no operation; only an attached operation receives
        // onFraud.
        reportWarning("Notify fraud, markerId: " + marker);
        synchronized (stateLock) {
            if (operation != null) {
                operation.onFraud(marker);
            }
        }
    }

    protected void notifyEvent(int event)
    {
        // Every event goes to each listener, in HashSet order.
        if (event == 1) {
            lastEventTime = System.currentTimeMillis();
        }
        logger.info("Notify event: {}", event);
        for (CashAcceptorListener lis : listeners) {
            lis.onEvent(event);
        }
    }

    protected void setSafe(boolean newSafe)
    {
        // Only a real change wakes safeLock waiters; repeating the current value does nothing.
        if (safe != newSafe) {
            logger.info("Safe changed: {}", newSafe);
            safe = newSafe;
            synchronized (safeLock) {
                safeLock.notifyAll();
            }
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }
    //-----------------------------------------------------------------

    /**
     * Основной цикл обработки.
     */
    public void run()
    {
        logger.info("Start cash acceptor driver");
        logger.info("Driver: {}, number: {}",
                deviceId.getType(), deviceId.getNumber());
        logStore(cashStore);
        markActivity();

        // An interrupt ends the loop quietly with the interrupt flag restored; any other Throwable
        // is logged and sets error code -7, and onStop runs in both cases.
        try {
            runLoop();
        } catch (InterruptedException e) {
            // игнорируем и завершаем
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            logger.error("Unknown error", e);
            setErrorCode(-7);
        }
        onStop();
        logger.info("Stop thread");
    }

    /**
     * Вывести в журнал состояние хранилища
     *
     * @param store хранилище
     */
    protected void logStore(CashStore store)
    {
        // Logs the title and box count, then each box with its per-denomination counts, or Empty
        // when a box holds nothing.
        logger.info("Store title: {}, box count: {}",
                store.getTitle(), store.getBoxes().length);
        for (CashBox box : store.getBoxes()) {
            logger.info("    " + box);
            Map<Denomination, Integer> map = box.getContents();
            if (!map.isEmpty()) {
                for (Map.Entry<Denomination, Integer> ent : map.entrySet()) {
                    logger.info("        {}, count: {}",
                            DenominationFormatter.format(ent.getKey()), ent.getValue());
                }
            } else {
                logger.info("        Empty");
            }
        }
        logger.info("========================================================");
    }

    /**
     * Обработчик остановки потока
     */
    protected void onStop()
    {
    }

    protected Denomination findDenomination(String cur, int nominalValue)
    {
        // findDenomination asks the registry for type 0 and findBillDenomination for type 1, both
        // through findDenominationOfType.
        return findDenominationOfType(cur, nominalValue, 0);
    }

    protected Denomination findBillDenomination(String cur, int nominalValue)
    {
        return findDenominationOfType(cur, nominalValue, 1);
    }

    protected Denomination findDenominationOfType(String cur, int nominalValue,
                                                  int type)
    {
        // An unknown nominal or currency is reported as an error and yields null instead of an
        // exception; acceptDenomination rejects such a null.
        try {
            return DenominationRegistry.find(cur, nominalValue, type);
        } catch (WrongNominalException e) {
            reportUnknownNominal(cur, nominalValue);
        } catch (CashProfileException e) {
            reportUnknownCurrency(cur);
        }
        return null;
    }

    protected Denomination findBillDenominationOfType(String cur,
                                                      int nominalValue,
                                                      int type)
    {
        try {
            // Same handling as findDenominationOfType, but resolved through
            // DenominationRegistry.findBill.
            return DenominationRegistry.findBill(cur, nominalValue, type);
        } catch (WrongNominalException e) {
            reportUnknownNominal(cur, nominalValue);
        } catch (CashProfileException e) {
            reportUnknownCurrency(cur);
        }
        return null;
    }

    private void reportUnknownCurrency(String cur)
    {
        reportError("Unknown currency: " + cur);
    }

    private void reportUnknownNominal(String cur, int nominalValue)
    {
        reportError("Unknown nominal " + nominalValue + " for currency: " + cur);
    }

    protected boolean acceptDenomination(Denomination denom)
    {
        // Checks run in order: enabled, found, currency matching the operation, then the
        // operation's own isAcceptable. Each failure logs its reason and notifies event 8. Nothing
        // is stacked by this method.
        synchronized (stateLock) {
            if (!enabled) {
                logger.info("Device disable, reject");
                notifyEvent(8);
                return false;
            }
            if (denom == null) {
                logger.info("Denomination is not found, reject");
                notifyEvent(8);
                return false;
            }
            // operation cannot be null here: enable sets it together with enabled, and only
            // awaitSafeState clears it, which requires the driver to be disabled.
            if (!denom.getNominal().getCurrency().equals(operation.getCurrency())) {
                logger.info("Wrong currency, expect={}, obtained={}",
                        operation.getCurrency(), denom.getNominal().getCurrency());
                notifyEvent(8);
                return false;
            }
            if (!operation.isAcceptable(denom)) {
                logger.info("Denomination reject by cashInOperation: {}",
                        denom);
                notifyEvent(8);
                return false;
            }
        }

        return true;
    }

    /**
     * Обработка выявленной банкноты.
     *
     * @param denom номинал
     */
    protected void processDenomination(Denomination denom)
    {
        // Always stacks into box 0.
        stackDenomination(denom, 0);
    }

    protected void stackDenomination(Denomination denom, int toBoxId)
    {
        // Valid only for device class 3 with type 0 or class 4 with type 1; every other note goes
        // to the extra listeners instead of the store.
        if (isValidDenomination(denom)) {
            long fraudTimeout = getFraudTimeout();
            // With the default 1800 ms, a stack 1000 ms after event 1 reports FAKE_HARDWARE fraud
            // but still stacks the note; a timeout of 0 or less skips the check.
            if (fraudTimeout > 0 &&
                System.currentTimeMillis() - lastEventTime < fraudTimeout) {
                notifyFraud(CashInOperation.FraudMarker.FAKE_HARDWARE);
            }

            logger.info("Stack: {}, to={}", denom, toBoxId);
            synchronized (stateLock) {
                // A null operation means awaitSafeState already ran; the note is then only warned
                // about with the idle time, yet still counted in the store below.
                if (operation != null) {
                    operation.onStacked(new BoxId(
                            getDeviceId().getDeviceClass(),
                            getDeviceId().getNumber(),
                            toBoxId), denom);
                } else {
                    reportWarning("Lost " + denom + ", from disable: " + getIdleTime());
                }
            }

            // toBoxId indexes the store's box array directly; an index outside it throws
            // ArrayIndexOutOfBoundsException after the operation has already been told.
            cashStore.getEditor().add(
                    cashStore.getBoxes()[toBoxId],
                    denom, 1);
        } else {
            // Without extra listeners, the note is only reported as a warning.
            if (!extraListeners.isEmpty()) {
                logger.info("Notify extra denomination: {}", denom);
                for (ExtraDenominationListener l : extraListeners) {
                    l.onExtraDenomination(denom);
                }
            } else {
                reportWarning("Can't process external " + DenominationFormatter.format(denom));
            }
        }
    }

    protected boolean isValidDenomination(Denomination dr)
    {
        return (getDeviceId().getDeviceClass() == 3 && dr.getType() == 0) ||
                (getDeviceId().getDeviceClass() == 4 && dr.getType() == 1);
    }

    protected String getCurrency2()
    {
        // The operation stays set between disable and awaitSafeState, so the currency is available
        // then too; otherwise an error is reported and null returned.
        if (operation != null) {
            return operation.getCurrency();
        }
        reportError("Illegal state on request currency");
        return null;
    }

    protected Map<Integer, BoxInfo> getBoxInfos()
    {
        // Keyed by box id, so boxes sharing an id keep only the last one's info.
        Map<Integer, BoxInfo> result = new HashMap<Integer, BoxInfo>();
        for (CashBox box : cashStore.getBoxes()) {
            result.put(box.getId(), box.getInfo());
        }
        return result;
    }

    /**
     * Скомпоновать информацию об устройстве
     *
     * @param vendor    код производителя
     * @param model     код модели
     * @param interf    описание интерфейса
     * @param cashInfo  информация о кассетах
     * @return билдер класса DeviceInfo
     */
    public DeviceInfo.DeviceInfoBuilder buildDeviceInfo(
            String vendor, String model, String interf, CashInInfo cashInfo)
    {
        // Building device info also replaces the driver's own cash info, so getCashInfo reports
        // the same data afterwards.
        setCashInfo(cashInfo);
        // Box information is taken from the store as it stands at the time of the call.
        CashInfo info = new CashInfo(cashInfo.getCurrencies(), cashInfo.getDenominations(),
                getBoxInfos());

        DeviceInfo.DeviceInfoBuilder result = new DeviceInfo.DeviceInfoBuilder(
                deviceId.getDeviceClass(), deviceId.getType())
                .withVendor(vendor)
                .withProto(model)
                .withDriver(interf)
                .withCashInfo(info);
        return result;
    }
    //=====================================================================

    /**
     * Сигнал смены кассеты
     */
    @Override
    public void onKeeperChanged()
    {
        // Only sets a flag; consumeKeeperChange reads and clears it.
        keeperChanged = true;
    }

    protected boolean consumeKeeperChange()
    {
        // Several signals before one call collapse into a single true, and the next call returns
        // false.
        if (keeperChanged) {
            logger.info("Keeper change");
            keeperChanged = false;
            return true;
        }
        return false;
    }

    /**
     * Загружает таблицу преобразования дискретных величин в номиналы банкнот
     *
     * @param currency символьный код валюты
     * @return таблица
     */
    protected final Map<Integer, Denomination> loadTable(String currency)
    {
        // TreeMap keeps the codes ascending, which is also the order they are logged in.
        Map<Integer, Denomination> table =
                new TreeMap<Integer, Denomination>();
        InputStream stream = null;
        // For currency EUR the resource is table_EUR.properties, resolved relative to the package
        // of the runtime class, that is, the concrete driver.
        String resourceName =
                "table_" + currency + ".properties";
        try {
            stream = getClass().getResourceAsStream(resourceName);
            if (stream != null) {
                Properties props = new Properties();
                props.load(stream);
                for (Object keyObj : props.stringPropertyNames()) {
                    String key = keyObj.toString();
                    String value = props.getProperty(key);
                    try {
                        int iKey = Integer.parseInt(key);
                        int iValue = Integer.parseInt(value);
                        table.put(iKey, DenominationRegistry.resolve(currency, iValue));
                    } catch (Exception e) {
                        reportError("Error on parse " + resourceName +
                                ": " + e.getMessage());
                    }
                }
            } else {
                // A missing resource is only logged and yields an empty table.
                logger.error("Resource is not found: {}", resourceName);
            }
        } catch (IOException e) {
            reportError("Error on parse " + resourceName + ": " + e.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignore) {
                }
            }
        }

        logger.info("Table: ");
        for (Map.Entry<Integer, Denomination> ent : table.entrySet()) {
            logger.info("    {}->{}", ent.getKey(), ent.getValue());
        }
        logger.info("--");

        return table;
    }

    protected void handleError(Exception e) throws InterruptedException
    {
        // Marking the driver safe first wakes any thread in awaitSafeState before the error is
        // recorded.
        setSafe(true);
        setError(e);
    }

    protected abstract void runLoop() throws InterruptedException;

    protected long getFraudTimeout()
    {
        // Milliseconds, since it is compared with a difference of currentTimeMillis values;
        // returning 0 or less turns the fraud check off.
        return 1800;
    }

    protected void markActivity()
    {
        lastActivity = System.currentTimeMillis();
    }

    private String getIdleTime()
    {
        long idleTime = System.currentTimeMillis() - lastActivity;
        // 2500 ms of idle time gives "2.50 s", with the decimal mark taken from the default
        // locale.
        return String.format("%.2f s", idleTime * 1. / 1000);
    }

    private void assertNotActive()
    {
        if (operation != null) {
            throw new IllegalStateException("CashInModule is active");
        }
    }
}
