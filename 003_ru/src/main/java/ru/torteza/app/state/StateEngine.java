/*
 * Works out the terminal's lock status code and its info bit flags from state pushed in by
 * listener objects. The inner listener classes, handed out through the getters, write validator,
 * printer, network, fraud, battery, display, fiscal and device-state data into this object's
 * fields. getState reads those fields together with the queue, the cash boxes and the reference
 * data. It picks the status through an ordered chain where earlier conditions win, adds flags for
 * degraded devices, and lets the point's locking actions override the defaults. It keeps the last
 * result, so only changes are logged and reported.
 */
package ru.torteza.app.state;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.app.DeviceState2;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.callback.ValueListener;
import ru.torteza.fcontroller.FiscalControllerListener;
import ru.torteza.fcontroller.FiscalControllerStatus;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.StatusListener;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.power.PowerSourceListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.DeviceLockingAction;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.fiscalinfo.FiscalInfo;
import ru.torteza.srv.api.fiscalinfo.FiscalState;
import ru.torteza.srv.api.fiscalinfo.FiscalType;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.srv.queue.QueueStatus;
import ru.torteza.srv.queue.QueueStore;
import ru.torteza.system.util.net.BooleanListener;
import ru.torteza.system.util.net.IntListener;

/**
 * Класс для хранения состояния терминала
 */
@SuppressWarnings("LoggerInitializedWithForeignClass")
public final class StateEngine implements TerminalStateEngine {
    private QueueStore queue;
    private CashBox cashinBox;
    private CashBox coinBox;
    private QueuedServerConnector clientInterface;

    private PrinterStatus printerState;
    private DeviceClass printerDeviceClass;

    private ValidatorStatus validatorStatus;
    private ValidatorStatus coinValidatorStatus;
    /**
     * Set on every validator update, even when the status is unchanged, so the StackOut grace
     * period is measured from the latest report.
     */
    private long validatorChangeTime;
    /**
     * Null until the first display report, so that first report is always sent.
     */
    private Boolean displayOn;

    private boolean lockedOnServer;

    //Слушатель купюроприемника
    private CashinValidatorListener cashinListener;

    //Слушатель монетоприемника
    private CoinValidatorListener coinListener;

    //Слушатель сетевых ошибок
    private NetworkStateListener networkListener;

    //Слушатель состояния принтера
    private PrinterStateListener printerListener;

    //Слушатель состояния дисплея
    private DisplayPowerListener displayListener;

    //Слушатель состояния фискального контроллера
    private FiscalListener fiscalListener;
    private FiscalControllerStatus fiscalStatus;

    //Слушатель флага фрода
    private FraudListener fraudListener;
    private boolean fraudLockActive;
    /**
     * The timeout is in seconds and the timestamp in milliseconds.
     */
    private int fraudTimeout;
    private long fraudTimestamp;

    //Хранение статистики сетевых ошибок
    private NetErrorStatistic networkErrorStatistic;

    //Флаг блокировки по сетевым ошибкам
    private boolean networkErrorLocked;

    //Слушатель состояния источника питания
    private BatteryListener batteryListener;
    private boolean onBattery;

    private TerminalState lastState;

    private DeviceStateListener deviceStateListener;
    private int deviceState;

    private LockListener lockListener;

    /**
     * Lock codes in the order they were added; duplicates are kept.
     */
    private List<Integer> activeLocks;

    private Logger log = Logger.getLogger("locker");

    /**
     * Each missing collaborator raises a NullPointerException that names it.
     */
    public StateEngine(QueueStore queue, CashBox cashinBox, CashBox coinBox, QueuedServerConnector clientInterface) {
        if (queue == null) throw new NullPointerException("Queue");
        if (cashinBox == null) throw new NullPointerException("Cashin box");
        if (coinBox == null) throw new NullPointerException("Coin box");
        if (clientInterface == null) throw new NullPointerException("ClientInterface");
        this.queue = queue;
        this.cashinBox = cashinBox;
        this.coinBox = coinBox;
        this.clientInterface = clientInterface;
        this.cashinListener = new CashinValidatorListener();
        this.coinListener = new CoinValidatorListener();
        this.networkListener = new NetworkStateListener();
        this.printerListener = new PrinterStateListener();
        this.fraudListener = new FraudListener();
        this.batteryListener = new BatteryListener();
        this.deviceStateListener = new DeviceStateWatcher();
        this.displayListener = new DisplayPowerListener();
        this.lockListener = new PaymentLockListener();
        this.networkErrorStatistic = new NetErrorStatistic();
        this.fiscalListener = new FiscalListener();

        this.activeLocks = new ArrayList<>();

        // If the reference manager is not available, the terminal starts as not locked on the
        // server until a remote status arrives.
        try {
            lockedOnServer = ReferenceManager.getInstance().isLocked();
        } catch (Throwable ignored) {

        }
    }

    public final ValidatorStatusListener getCashinListener() {
        return cashinListener;
    }

    public final ValidatorStatusListener getCoinListener() {
        return coinListener;
    }

    public final IntListener getNetworkErrorListener() {
        return networkListener;
    }

    /**
     * Returns the same object as getNetworkErrorListener; it handles both the remote status code
     * and the error/recovery flag.
     */
    public final BooleanListener getNetworkStateListener() {
        return networkListener;
    }

    public final StatusListener getPrinterListener() {
        return printerListener;
    }

    public final FraudListener getFraudListener() {
        return fraudListener;
    }

    public final BatteryListener getBatteryListener() {
        return batteryListener;
    }

    public final DisplayPowerListener getDisplayListener() {
        return displayListener;
    }

    public final LockListener getLockListener() {
        return lockListener;
    }

    public final FiscalListener getFiscalListener() {
        return fiscalListener;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final TerminalState getState() {
        QueueStatus queueStatus = queue.getState();
        ReferenceManager manager = null;
        Point point = null;
        PointOptions pointOptions = null;
        Dealer dealer = null;
        // Any failure leaves manager and the other values null; a null manager later gives status
        // 10.
        try {
            manager = ReferenceManager.getInstance();
            pointOptions = manager.getPointOptions();
            point = manager.getPoint();
            dealer = manager.getDealer();
        } catch (Exception ignored) {
        }

        // Info bit flags, returned together with the single status code.
        int i = 0;

        boolean isCashoutErrorLock = false;

        boolean workWithBrokenFiscal = false;
        int notConnectedInterval = 0;
        int notConnectedCount = 0;

        DeviceLockingAction[] deviceLockingActions = null;
        boolean ignoreStackOut = false;

        // Without point options, both network limits stay 0, which turns the network locks off,
        // and no locking actions apply.
        if (pointOptions != null) {
            workWithBrokenFiscal = pointOptions.isWorkWithBrokenFiscal();
            notConnectedInterval = pointOptions.getNotConnectedMinute();
            notConnectedCount = pointOptions.getNotConnectedTry();
            deviceLockingActions = pointOptions.getLockingActions();
            ignoreStackOut = pointOptions.isIgnoreStackOutTimeout();
        }

        Integer incassLimit = null;
        if (point != null) {
            isCashoutErrorLock = point.isCashoutErrorLock();
            incassLimit = point.getIncassLimit();
        }

        int status = 0;
        Long networkErrorTime = networkErrorStatistic.getNetworkErrorTime();

        // Only the first matching condition sets status; for example, running on battery while
        // locked on the server gives 8, not 4.
        if (onBattery) {
            log.error("Terminal is running on battery");
            status = 8;

        } else if (manager == null) {
            log.error("Can\'t get reference manager");
            status = 10;

        } else if (lockedOnServer) {
            log.error("Terminal locked on server");
            status = 4;

        } else if ((pointOptions != null && queueStatus.getSize() > pointOptions.getQueueSize()) || (pointOptions != null && queueStatus.getTimeout() > pointOptions.getQueueTimeout())) {
            log.error("Too many stored payments");
            status = 2;

        } else if (queueStatus.isDiskError() || cashinBox.isFailed() || coinBox.isFailed()) {
            log.error("Disk error: q=" + queueStatus.isDiskError() + ",cash=" + cashinBox.isFailed() + ",coin=" + coinBox.isFailed());
            status = 3;

        } else if (dealer == null || manager.getPoint() == null || manager.getPointOptions() == null || manager.getMenu() == null || manager.getMenu().getTypes() == null) {
            status = 6;

        } else if (fraudLockActive) {
            // For example, a timeout of 30 keeps status 1 for 30000 ms. After that the flag is
            // cleared and this call goes on unlocked.
            if ((System.currentTimeMillis() - fraudTimestamp) < fraudTimeout * 1000) {
                status = 1;
            } else {
                fraudLockActive = false;
            }
        }

        // Whole minutes since the first error are compared with the interval: an error 361000 ms
        // ago counts as 6 minutes, which locks at an interval of 5. networkErrorLocked only stops
        // repeated log lines.
        if (status == 0 && notConnectedInterval > 0 && networkErrorTime != null && ((System.currentTimeMillis() - networkErrorTime) / (60 * 1000) >= notConnectedInterval)) {
            if (!networkErrorLocked) {
                log.error("Lock by NetworkErrorTime. " + (System.currentTimeMillis() - networkErrorTime) / 1000 + " sec. left");
                networkErrorLocked = true;
            }
            status = 2;

        } else if (status == 0 && notConnectedCount > 0 && networkErrorStatistic.getNetworkErrorCount() >= notConnectedCount) {
            if (!networkErrorLocked) {
                log.error("Lock by NetworkErrorCount. Error counts: " + networkErrorStatistic.getNetworkErrorCount());
                networkErrorLocked = true;
            }
            status = 2;

        } else if (status == 0 && validatorStatus != null && validatorStatus != ValidatorStatus.Ok && validatorStatus != ValidatorStatus.Init) {
            boolean hasCardManager = false;

            try {
                if (CardModuleStore.getInstance().hasManager() && CardModuleStore.getInstance().isManagerReady() && !CardModuleStore.getInstance().isCardReaderOnly()) {
                    hasCardManager = true;
                }
            } catch (Throwable ignored) {
            }

            if (validatorStatus.isError()) {
                boolean ignoreCashError = true;

                if (validatorStatus == ValidatorStatus.StackOut) {
                    // StackOut counts only after 210000 ms without a validator update, or at once
                    // if the point ignores the timeout; inside that window it neither locks nor
                    // sets a flag.
                    ignoreCashError = ignoreStackOut || (System.currentTimeMillis() - validatorChangeTime > 210000);
                }

                // A jam sets flag 0x10 without locking. Servicing locks with 13. Other errors lock
                // with 1, unless the coin validator is Ok, in which case only flag 2 is set.
                if (validatorStatus == ValidatorStatus.JammInHead || validatorStatus == ValidatorStatus.JammInStack) {
                    i = 16;
                } else if (validatorStatus == ValidatorStatus.Servicing) {
                    status = 13;
                } else if (ignoreCashError && coinValidatorStatus != null && coinValidatorStatus == ValidatorStatus.Ok) {
                    i = 2;
                } else if (ignoreCashError) {
                    status = 1;
                }
            }

            // The point's action for cash acceptor state 1 overrides the lock: action 0 unlocks,
            // and action 1 unlocks and sets flag 2. With no action, a card manager unlocks and
            // sets flag 0x20.
            if (status != 0) {
                DeviceLockingAction action = findLockingAction(deviceLockingActions, DeviceClass.CashAcceptor.getCode(), (short) 1);
                if (action != null) {
                    if (action.getAction() == 0) {
                        status = 0;
                    } else if (action.getAction() == 1) {
                        status = 0;
                        i |= 2;
                    }
                } else {
                    if (hasCardManager) {
                        status = 0;
                        i |= 0x20;
                    }
                }
            } else if (i != 0) {
                if (hasCardManager) {
                    i |= 0x20;
                }
                // Action 0 clears the validator and card flags. Action 2 turns them into lock 1
                // and drops the card flag.
                DeviceLockingAction action = findLockingAction(deviceLockingActions, DeviceClass.CashAcceptor.getCode(), (short) 0);
                if (action != null) {
                    if (action.getAction() == 0) {
                        i &= ~0x10;
                        i &= ~2;
                        i &= ~0x20;
                    } else if (action.getAction() == 2) {
                        status = 1;
                        i &= ~0x20;
                    }
                }
            }
        }

        // A coin validator fault only adds flag 4, and only when the cash validator is not in
        // error itself.
        if (status == 0 && coinValidatorStatus != null && coinValidatorStatus != ValidatorStatus.Ok && coinValidatorStatus != ValidatorStatus.Init && (validatorStatus == null || !validatorStatus.isError())) {
            i |= 4;
        }

        if (status == 0 && deviceState != 0) {
            i |= 8;
            if (isCashoutErrorLock) {
                status = 11;
            }
        }

        // Adds the basic sums of both cash boxes; for example, 9000 + 1500 against a limit of
        // 10000 gives 12. The else branch runs whenever this test fails, even if status is already
        // set. There, an inoperable fiscal controller with an empty or missing keeper sum sets 15.
        if (status == 0 && incassLimit != null && (cashinBox.getKeeper().getSum().add(coinBox.getKeeper().getSum()).getBasicSum() >= incassLimit)) {
            status = 12;
        } else {
            if (fiscalStatus != null &&
                !fiscalStatus.isOperable()) {
                Keeper keeper = Session.getInstance().getCurrentKeeper();
                if (keeper == null || keeper.getSum() == null || keeper.getSum().isEmpty()) {
                    status = 15;
                }
            }
        }

        // Paper end sets flag 1 and other not-ready states set flag 0x40. Without a printer
        // action, only a fiscal printer locks, and only when the point does not allow a broken
        // fiscal printer.
        if (status == 0 && printerState != null && !printerState.isReady()) {
            if (printerState.isPaperEnd()) {
                i |= 1;
            } else {
                i |= 0x40;
            }

            DeviceLockingAction action = findLockingAction(deviceLockingActions, printerDeviceClass.getCode(), (short) 1);

            if (action != null) {
                if (action.getAction() == 2) {
                    status = 5;

                } else if (action.getAction() == 0) {
                    i &= ~1;
                    i &= ~0x40;
                }

            } else {
                if (printerDeviceClass == DeviceClass.FiscalPrinter && !workWithBrokenFiscal) {
                    status = 5;
                }
            }

            // A printer lock is lifted when server fiscalisation is available to the dealer.
            if (status == 5 && isFiscalAvailable(dealer)) status = 0;

        }

        // External locks apply only when nothing else locked; the earliest one added wins.
        if (status == 0 && !activeLocks.isEmpty()) {
            status = activeLocks.get(0);
        }

        TerminalState s = new TerminalState(status, i);
        if (lastState == null || !lastState.equals(s)) {
            lastState = s;
            log.info("Current terminal state: " + s);

            // Reached when action 2 turned a jam into lock 1. A Jamm event with the service id and
            // the first payment's id1 is queued; the masked value is used when the element has
            // flag 2048. Being inside the change check, the event is sent once each time the
            // terminal enters this state.
            if (s.getStatus() == 1 && (s.getInfo() & 0x10) > 0) {
                Pack pack = Session.getInstance().getPack();
                if (pack != null && pack.getPayments() != null && !pack.getPayments().isEmpty()) {
                    Payment pay = pack.getPayments().get(0);
                    Object value = pay.getData().get("id1");
                    if (value instanceof InputElement) {
                        InputElement ie = (InputElement) value;
                        String msg = "srv-id: " + (pack.getService() == null ? "-" : pack.getService().getId());
                        if (ie.hasFlag(2048)) {
                            msg += " id1=" + ie.getMaskedValue();
                        } else {
                            msg += " id1=" + ie.getValue();
                        }
                        clientInterface.enqueueEvent(new Event(EventType.Jamm, msg));
                    }
                }
            }
        }
        return s;
    }

    private DeviceStateListener getDeviceStateListener() {
        return deviceStateListener;
    }

    /**
     * Returns the first entry that matches both class and state, skipping null entries; a null
     * array or no match gives null.
     */
    private static DeviceLockingAction findLockingAction(DeviceLockingAction[] actions, short deviceClass, short state) {
        if (actions == null) return null;
        for (DeviceLockingAction action : actions) {
            if (action != null && action.getDeviceClass() == deviceClass && action.getState() == state) {
                return action;
            }
        }
        return null;
    }

    private static boolean isFiscalAvailable(Dealer dealer) {
        if (dealer == null) return false;
        FiscalInfo fiscalInfo = DeviceState2.getFiscalInfo();
        // True only for server-type fiscal info in the OK state, with a dealer that does not block
        // on printer errors.
        boolean isServerFiscal = fiscalInfo != null && fiscalInfo.getType() == FiscalType.FISCAL_SERVER && fiscalInfo.getState() == FiscalState.OK;
        return isServerFiscal && dealer.isNotBlockOnPrinterError();
    }

    final class CashinValidatorListener implements ValidatorStatusListener {
        private ValidatorStatus lastStatus;

        @Override
        public final void update(ValidatorStatus status) {
            if (status != lastStatus) {
                log.info("New validator state: " + status);
            }
            lastStatus = status;
            validatorChangeTime = System.currentTimeMillis();
            validatorStatus = status;
        }
    }

    final class CoinValidatorListener implements ValidatorStatusListener {

        @Override
        public final void update(ValidatorStatus status) {
            log.info("New coin validator state: " + status);
            coinValidatorStatus = status;
        }
    }

    final class NetworkStateListener implements BooleanListener, IntListener {

        @Override
        public final void update(int remoteStatus) {
            log.debug("Get network state: " + remoteStatus);
            // Bit 0 is the server lock: 3 locks and 2 unlocks. Failures to update the manager's
            // copy are ignored.
            lockedOnServer = ((remoteStatus & 1) != 0);
            try {
                ReferenceManager.getInstance().updateLockedStatus(lockedOnServer);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public final void update(boolean value) {
            if (value) { //Ошибка получения внещнего статуса
                // Each failure adds one to the count, while the time is recorded only for the
                // first failure in a run; each setter writes to disk.
                networkErrorStatistic.setNetworkErrorCount(networkErrorStatistic.getNetworkErrorCount() + 1);
                if (networkErrorStatistic.getNetworkErrorTime() == null) {
                    networkErrorStatistic.setNetworkErrorTime(System.currentTimeMillis());
                }

            } else { //Связь восстановлена
                // Recovery also resets the log guard, so the next failure starts a fresh run.
                networkErrorStatistic.setNetworkErrorTime(null);
                networkErrorStatistic.setNetworkErrorCount(0);
                networkErrorLocked = false;
            }
        }
    }

    final class PrinterStateListener implements StatusListener {

        @Override
        public final void update(DeviceClass deviceClass, PrinterStatus status) {
            log.debug("New printer state: " + deviceClass + "->" + status);
            printerState = status;
            // getState uses the class to find the printer's locking action and to recognise fiscal
            // printers.
            printerDeviceClass = deviceClass;
        }

        @Override
        public final void errorEvent(String description) {

        }
    }

    public final class FraudListener implements ValueListener {

        @Override
        public final void onValue(Integer value) {
            log.info("Fraud detected. Lock terminal by " + value + " seconds");
            fraudLockActive = true;
            // A null timeout becomes 0, so the next getState call that reaches the fraud check
            // clears the lock.
            fraudTimeout = value == null ? 0 : value;
            fraudTimestamp = System.currentTimeMillis();
        }
    }

    public final class BatteryListener implements PowerSourceListener {

        @Override
        public final void onBatteryPower() {
            onBattery = true;
        }

        @Override
        public final void onExternalPower() {
            onBattery = false;
        }
    }

    final class DeviceStateWatcher implements DeviceStateListener {
        @Override
        public final void onState(DeviceState ds) {
            deviceState = ds.getState();
        }
    }

    public final class DisplayPowerListener implements PowerListener {

        @Override
        public final void onPowerChanged(boolean isOn) {
            if (displayOn == null || displayOn != isOn) {
                displayOn = isOn;
                // Status code 0 is sent for on and 2 for off.
                clientInterface.enqueueDeviceStatus(new DeviceStatus(DeviceClass.Display.getCode(), isOn ? 0 : 2));
            }
        }

    }

    final class PaymentLockListener implements LockListener {

        @Override
        public final void addLock(Integer lock) {
            activeLocks.add(lock);
        }

        @Override
        public final void removeLock(Integer lock) {
            // The argument is an Integer, so List.remove(Object) removes one equal entry, not an
            // index.
            activeLocks.remove(lock);
        }
    }

    public final class FiscalListener implements FiscalControllerListener {

        @Override
        public final void onStatusChanged(FiscalControllerStatus status) {
            log.debug("New fiscal controller state: " + status);
            fiscalStatus = status;
        }
    }

}
