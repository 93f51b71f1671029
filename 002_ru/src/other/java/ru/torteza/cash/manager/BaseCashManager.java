/*
 * Runs the cash intake of a payment session: it checks each inserted note or coin against the
 * allowed denominations, a minimum for the first note and the session maximum, records accepted
 * money in a Keeper and in the cash or coin box, and reports every change to one KeeperObserver.
 * Devices reach it through one shared SessionCashStorageImpl given to them by addCashDevice.
 * enable must run before that storage permits anything; disable stops the devices, waits their
 * longest extra timeout, detaches the observer and returns the filled Keeper while starting a
 * fresh one. A status listener per validator deactivates a device after a run of connection
 * errors, and LocalFraudController warns fraud listeners about repeated rejections or suspiciously
 * fast credits.
 */
package ru.torteza.cash.manager;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.CashAcceptor;
import ru.torteza.cash.acceptor.ManagedCashAcceptor;
import ru.torteza.cash.manager.observer.FraudListener;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.app.session.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticListener;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;

public class BaseCashManager extends CashManager {


    /**
     * Called back when a note is refused because its denomination is not in the allowed note list.
     */
    public interface PermitListener {
        void onPermit();
    }

    /**
     * A set, so adding the same acceptor again has no effect.
     */
    private Set<CashAcceptor> acceptors; // Устройства приема наличности
    private Keeper keeper; // копилка
    /**
     * Shared by every device; its synchronized methods lock the storage instance, not the manager.
     */
    private SessionCashStorageImpl cashStorage;
    /**
     * Read by the storage on every permit check; written under the manager lock in enable and
     * disable.
     */
    private boolean enable; // индикатор включения/отключения устройств приема наличности
    private Set<CashUnit> cashUnits; // купюры
    private Set<CashUnit> coinUnits;  // Монеты
    private Sum max; // Максимальная сумма
    /**
     * While the keeper is still empty, any unit below this nominal is refused.
     */
    private Sum firstMinNominal;
    /**
     * Maps a device to true while it is deactivated after connection errors; enable, disable and
     * addCash skip such devices. Synchronized because status callbacks write it.
     */
    private Map<CashAcceptor, Boolean> connErrors;
    private CashBox cashBox;
    private CashBox coinBox;
    private Logger log;
    private KeeperObserver observer;
    /**
     * Only its sign is used: unless it is positive, enable leaves the devices untouched.
     */
    private int deviceMask;

    /**
     * Guards the observer and the keeper swap, so a notification never reaches an observer that
     * disable has just detached.
     */
    private final Object observerSync = new Object();
    private LocalFraudController fraudcontroller;
    private FraudListener currentFraudListener;

    private boolean notTakeBills;

    private int fraudOfflineErrorCount; // число ошибок валидатора, считающихся мошенническими

    private PermitListener listener;

    /**
     * Both boxes are required; the permit listener may be null. The logger has additivity off, so
     * its output does not also go to parent appenders.
     */
    public BaseCashManager(CashBox cashBox, CashBox coinBox, PermitListener listener) {
        if (cashBox == null) throw new NullPointerException("CashBox");
        if (coinBox == null) throw new NullPointerException("CoinBox");
        this.cashBox = cashBox;
        this.coinBox = coinBox;
        this.listener = listener;
        acceptors = new HashSet<CashAcceptor>();

        cashStorage = new SessionCashStorageImpl();
        connErrors = Collections.synchronizedMap(new HashMap<CashAcceptor, Boolean>());
        log = Logger.getLogger("cashin-observer");
        log.setAdditivity(false);
        fraudcontroller = new LocalFraudController();
    }

    /**
     * Wiring happens only when the acceptor is newly added: it gets the shared storage, and a
     * validator also gets its own status listener and the fraud controller as statistics observer.
     */
    public final void addCashDevice(ManagedCashAcceptor acceptor) {
        if (acceptor == null) return;
        boolean result = acceptors.add(acceptor);
        if (result) {
            acceptor.setCashStorage(cashStorage);  // подключает хранилище сессии к устройству
            if (acceptor instanceof Validator) {
                Validator val = (Validator) acceptor;
                val.addStatusObserver(new LocalValidatorListener(val));
                val.addStatisticObserver(fraudcontroller);
            }
        }
    }

    /**
     * Limits and lists are stored before the enable flag is set, so a permit check that sees
     * enabled also sees the new limits. Each active device gets as its limit the maximum minus
     * what the keeper already holds, e.g. max 1000 with a parent keeper holding 300 gives 700.
     */
    public final synchronized void enable(final Keeper parent,
                                          final Sum max, /*максимальная сумма*/ final Set<CashUnit> cashUnits, /*купюры*/ final Set<CashUnit> coinUnits, /*монеты*/ final KeeperObserver observer,
                                          final int deviceMask, final Integer fraudRejectKol, final Integer fraudMinNominalNote, final Integer fraudTimeout, final Boolean fraudNoNeedMin,
                                          final FraudListener listener, final boolean notTakeBills,
                                          Sum firstMinNominal) {
        this.max = max;  // максимальная сумма купюроприемника
        this.cashUnits = cashUnits;  // допустимые купюры для купюроприёмника
        this.coinUnits = coinUnits;  // допустимые монеты для монетоприёмника
        this.observer = observer;     //  наблюдатель
        this.deviceMask = deviceMask;
        this.notTakeBills = notTakeBills;
        this.firstMinNominal = firstMinNominal;

        UserAction.getInstance().update();

        log.info("-------------------------------------------------------------------");
        log.info("Enable cash devices with max sum=" + this.max);
        log.info("Allowed cash units: " + cashUnits);
        log.info("Allowed coin units: " + coinUnits);
        // A given parent keeper keeps accumulating into the same session total; without one a new
        // empty keeper starts.
        if (parent == null)
            keeper = new Keeper();
        else keeper = parent;

        // Fraud checks switch on only when both the reject count and the minimum nominal are
        // given; only then is the listener registered and remembered so disable can remove it.
        if (fraudcontroller.enable(fraudRejectKol, fraudMinNominalNote, fraudTimeout, fraudNoNeedMin)) {
            currentFraudListener = listener;
            addFraudListener(listener);
        }

        // The empty-sum notification tells the observer the starting keeper state and also runs
        // the fraud controller's checks.
        notifyKeeperObservers(keeper, new Sum());
        this.enable = true;

        if (deviceMask > 0) {
            // No maximum gives devices a null limit.
            Sum maxSum = max == null ? null : max.sub(keeper.getSum());
            for (CashAcceptor device : acceptors) {
                if (Boolean.TRUE.equals(connErrors.get(device))) {
                    log.info("Device " + device + " is deactivated. Skip");
                    continue;
                }
                log.info("Enable " + device);
                device.enable(cashUnits, coinUnits);
                device.setMaxSum(maxSum);
            }
        }
    }

    /**
     * Variant without fraud settings and without a first-note minimum.
     */
    public void enable(Keeper parent, Sum max, Set<CashUnit> cashUnits, Set<CashUnit> coinUnits, KeeperObserver observer,
                       int deviceMask, boolean notTakeBills) {
        enable(parent, max, cashUnits, coinUnits, observer, deviceMask, null, null, null, null, null, notTakeBills, null);
    }

    /**
     * Not synchronized as a whole, so the sleep below does not hold the manager lock and block
     * permit checks.
     */
    public final Keeper disable() {
        Keeper result = null;

        log.info("Disable the devices");
        int extraTimeout = 0;

        synchronized (this) {
            // Cleared first so the storage refuses new units while devices are being stopped.
            enable = false;

            fraudOfflineErrorCount = 0;

            fraudcontroller.disable();

            removeFraudListener(currentFraudListener);
            currentFraudListener = null;

            for (CashAcceptor device : acceptors) {
                // The longest extra timeout is taken over all devices, including deactivated ones,
                // because it is read before the skip.
                int dt = device.getExtraTimeout();
                if (dt > extraTimeout) extraTimeout = dt;
                if (Boolean.TRUE.equals(connErrors.get(device))) {
                    log.info("Device " + device + " is deactivated. Skip");
                    continue;
                }
                log.info("Disable " + device);
                device.disable();
                log.info("Ready");
            }
        }

        log.info("Devices are disabled, extra timeout: " + extraTimeout);
        // addCash does not check the enable flag, so units credited during this wait still reach
        // the observer and the keeper returned below.
        if (extraTimeout>0) {
            try {
                Thread.sleep(extraTimeout);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag, as the sleep cleared it.
                Thread.currentThread().interrupt();
            }
        }
        log.info("Remove observer");

        // From here on notifications find no observer and are reported as lost; the filled keeper
        // goes to the caller and a fresh one replaces it.
        synchronized (observerSync) {
            observer = null;
            result = keeper;
            keeper = new Keeper();
        }

        return result;
    }

    /**
     * After disable this is the fresh empty keeper, not the one returned by disable.
     */
    public Keeper current() {
        return keeper;
    }

    /**
     * While true, cashPermit refuses every unit and, for notes, tells the observer no more money
     * is needed.
     */
    public void setNotTakeBills(boolean notTakeBills) {
        this.notTakeBills = notTakeBills;
    }

    public void addFraudListener(FraudListener listener) {
        if (listener != null)
            fraudcontroller.addListener(listener);
    }

    public void removeFraudListener(FraudListener listener) {
        if (listener != null)
            fraudcontroller.removeListener(listener);
    }

    /**
     * Sent to every registered device, deactivated ones included.
     */
    public void updateFirmware(File updateFolder, String model, UpdateFirmwareListener listener) {
        for (CashAcceptor device : acceptors) {
            log.info("Send command for update firmware to " + device);
            device.updateFirmware(updateFolder,model,listener);
        }
    }

    // Сообщает наблюдателю о новом состоянии копилки; без наблюдателя сумма считается потерянной
    protected void notifyKeeperObservers(Keeper keeper, Sum sum) {
        log.info("New keeper state: " + keeper);
        synchronized (observerSync) {
            if (observer != null) {
                observer.update(keeper, sum);
                // Fraud checks run only while an observer is attached, after it has seen the
                // change.
                fraudcontroller.update(keeper, sum);
            } else {
                ProblemNotifier.notifyProblem("Lost bill: " + sum);
            }
        }
    }

    private class SessionCashStorageImpl implements SessionCashStorage {
        /**
         * Checks run in this order: null unit, disabled, no more bills, note list, first-note
         * minimum, coin list, maximum. Type 3 is a note and type 4 a coin; a null list allows any
         * unit of that type. Maximum example: max 1000 and keeper 800 refuse a 500 note (1300) but
         * allow a 200 one (exactly 1000).
         */
        public synchronized boolean cashPermit(CashUnit cashUnit) {
            UserAction.getInstance().update();
            log.info("Cash permit: " + cashUnit);
            if (cashUnit == null) {
                log.error("Reject: cashUnit is null");
                return false;
            }
            if (enable==false) {
                log.info("Reject: cash manager is disabled");
                return false;
            }
            if (notTakeBills) {
                log.info("Reject: The total amount more than need to pay" + max);
                // Only notes make the observer hear that no more money is needed.
                if (cashUnit.getType() == 3) { // купюра
                    observer.notifyNoMoreNeed();
                }
                return false;
            }

            if (cashUnit.getType() == 3 &&
                    cashUnits != null && !cashUnits.contains(cashUnit)) {
                log.info("Reject: cash unit not found in cash list");
                if (listener != null) {
                    listener.onPermit();
                }
                return false;
            }

            // Applies to notes and coins alike, and only to the first unit of the session.
            if (firstMinNominal != null && keeper.getSum().isEmpty() && cashUnit.getNominal().compareTo(firstMinNominal) < 0) {
                log.info("Reject: " + cashUnit + " - first bill is less than the authorized nominal " + firstMinNominal);
                return false;
            }

            if (cashUnit.getType() == 4 && // монета
                    coinUnits != null && !coinUnits.contains(cashUnit)) {
                log.info("Reject: cash unit not found in coin list");
                return false;
            }

            // A null or empty maximum means no limit.
            if (max != null && !max.isEmpty() && max.compareTo(keeper.getSum().add(cashUnit.getNominal())) < 0) {
                log.info("Reject: The total amount exceeds the maximum allowable, max=" + max);
                return false;
            }

            log.info("Permit");
            return true;
        }

        /**
         * Same maximum rule as cashPermit without any denomination checks; reaching the maximum
         * exactly is allowed.
         */
        public synchronized boolean sumPermit(Sum sum) {
            UserAction.getInstance().update();
            if (sum == null) return false;
            if (enable==false) return false;
            if (max != null && !max.isEmpty() && keeper.getSum().add(sum).compareTo(max) > 0) return false;
            return true;
        }

        /**
         * The card's nominal is credited and reported like cash.
         */
        public synchronized void addCbc(CashBackCard cbc) {
            UserAction.getInstance().update();
            keeper.addCashBackCard(cbc);
            notifyKeeperObservers(keeper, cbc.getNominal());
        }

        /**
         * Credits the keeper, stores the unit in a box, reports its nominal, then lowers each
         * active device's limit to what remains.
         */
        public synchronized void addCash(CashUnit moneyUnit) {
            log.info("Add " + moneyUnit);
            UserAction.getInstance().update();
            keeper.addCash(moneyUnit);
            // Units with a negative id are counted in the keeper but not put in a box; any type
            // other than 3 goes to the coin box.
            if (moneyUnit.getId() >= 0)
                if (moneyUnit.getType() == 3) {
                    cashBox.addCash(moneyUnit); // добавление полученных купюр
                }
                else {
                    coinBox.addCash(moneyUnit);  // добавление полученных монет
                }
            notifyKeeperObservers(keeper, moneyUnit.getNominal());

            for (CashAcceptor device : acceptors) {
                if (Boolean.TRUE.equals(connErrors.get(device))) {
                    continue;
                }
                device.setMaxSum(getAllowedSum());
            }
        }

        public Sum getCurrentSum() {
            return keeper.getSum();
        }

        public Sum getMaximumSum() {
            return max;
        }

        /**
         * Remaining allowance, e.g. max 1000 with 300 held gives 700; without a maximum this gives
         * 0.
         */
        public Sum getAllowedSum() {
            if (max == null) return new Sum(0);
            return max.sub(keeper.getSum());
        }
    }

    /**
     * One instance per validator, holding that device's run of connection errors.
     */
    private class LocalValidatorListener implements ValidatorStatusListener {
        private CashAcceptor ca;
        private int errorCount = 0;
        private boolean error = false;

        public LocalValidatorListener(CashAcceptor ca) {
            this.ca = ca;
        }

        public void update(ValidatorStatus status) {

            // Fault statuses are counted whether intake is enabled or not.
            if (isFraudError(status)){
                fraudOfflineErrorCount++;
            }

            if (ValidatorStatus.ConnectionError.equals(status)) {
                errorCount++;
                // The eleventh consecutive connection error deactivates the device; the counter
                // restarts, and the error flag keeps the deactivation from being logged again.
                if (errorCount > 10) {
                    errorCount = 0;
                    if (!error) {
                        error = true;
                        log.info("Device " + ca + " deactivate because i/o error was detected");
                        connErrors.put(ca, true);
                    }
                }
            } else {
                // Any other status ends the run of errors and reactivates the device.
                if (error) {
                    log.info("Device " + ca + " activate");
                }
                errorCount = 0;
                error = false;
                connErrors.put(ca, false);
            }
        }

        /**
         * Motor, jam and sensor channel faults count as fraud-related errors.
         */
        private boolean isFraudError(ValidatorStatus status){
            return ValidatorStatus.AlignMotorError.equals(status) || ValidatorStatus.CapacitanceCanalError.equals(status) || ValidatorStatus.JammInHead.equals(status) ||
                    ValidatorStatus.JammInStack.equals(status) || ValidatorStatus.MagneticCanalError.equals(status) || ValidatorStatus.OpticCanalError.equals(status) ||
                    ValidatorStatus.StackMotorError.equals(status) || ValidatorStatus.TransportMotorError.equals(status);
        }


    }

    /**
     * Watches validator statistics and keeper changes and tells fraud listeners, passing the
     * configured timeout, when a fraud rule is met.
     */
    public class LocalFraudController implements StatisticListener, KeeperObserver {

        private boolean enable;
        private Integer fraudRejectKol;
        private Integer fraudMinNominalNote;
        private Integer fraudTimeout;
        private Boolean noNeedMin;
        /**
         * Counts non-insert statistic events since the last disable; accepted notes do not reset
         * it.
         */
        private int attempts;
        private Set<FraudListener> listeners;
        protected final Object sync = new Object();
        /**
         * Time of the last Insert event; zero until one arrives, so a credit before any insert is
         * far outside the 800 ms window.
         */
        private long insertTime;

        public LocalFraudController() {
            listeners = Collections.synchronizedSet(new HashSet<FraudListener>());
        }

        public void addListener(FraudListener listener) {
            synchronized (sync) {
                listeners.add(listener);
            }
        }

        public void removeListener(FraudListener listener) {
            synchronized (sync) {
                listeners.remove(listener);
            }
        }

        /**
         * Without both a reject count and a minimum nominal, settings and flag stay as they were
         * and the current flag is returned.
         */
        public boolean enable(Integer fraudRejectKol, Integer fraudMinNominalNote, Integer fraudTimeout, Boolean noNeedMin) {
            if (fraudRejectKol != null && fraudMinNominalNote != null) {
                log.info("Enable FraudController");
                enable = true;
                this.fraudRejectKol = fraudRejectKol; // количество не принятых купюр

                this.fraudMinNominalNote = fraudMinNominalNote; // минимальный номинал
                this.fraudTimeout = fraudTimeout;
                this.noNeedMin = noNeedMin;
            }
            return enable;
        }

        public void disable() {
            if (enable) {
                log.info("Disable FraudController");
                enable = false;
                attempts = 0;
            }
        }

        /**
         * Every non-Insert event counts as a failed attempt. Example: reject count 3 and minimum
         * 1000: the third rejection while the keeper holds a note of 1000 or more fires the
         * listeners, and since attempts is not reset, every later rejection fires again.
         */
        public void notify(Event event) {
            if (enable) {
                if (event != Event.Insert) {    // вставка купюры не считается неудачной попыткой
                    attempts++;
                    if (enable && attempts >= fraudRejectKol && contains(fraudMinNominalNote)) {
                        log.error("Превышено число непринятых купюр и присутствует купюра >= мин.номинала. Число непринятых купюр: " + attempts + ", мин. номинал:" + fraudMinNominalNote);
                        // Iteration holds sync, the same lock add and remove take, so the set
                        // cannot change during the loop.
                        synchronized (sync) {
                            for (FraudListener listener : listeners) {
                                if (listener != null) {
                                    listener.fraudDetected(fraudTimeout);
                                }
                            }
                        }
                    }
                }else{
                    insertTime = System.currentTimeMillis(); // время добавления купюры
                }
            }
        }

        /**
         * Repeats the rejection rule on each keeper change, then applies a timing rule: a credit
         * between 0 and 800 ms after the last insert fires the listeners, e.g. 500 ms fires and
         * 900 ms does not.
         */
        public void update(Keeper keeper, Sum sum) {
            if (fraudRejectKol != null && fraudMinNominalNote != null && enable && attempts >= fraudRejectKol && contains(fraudMinNominalNote)) {
                log.error("Превышено число непринятых купюр и присутствует купюра >= мин.номинала. Число непринятых купюр: " + attempts + ", мин. номинал:" + fraudMinNominalNote);

                synchronized (sync) {
                    for (FraudListener listener : listeners) {
                        if (listener != null) {
                            listener.fraudDetected(fraudTimeout);
                        }
                    }
                }
            }
            if (enable){
                long l = System.currentTimeMillis() - insertTime;
                if (l>0 && l<800){ //emulator cheat
                    log.info("Emulator cheat detected");
                    synchronized (sync) {
                        for (FraudListener listener : listeners) {
                            if (listener != null) {
                                listener.fraudDetected(fraudTimeout);
                            }
                        }
                    }
                }
            }
        }

        public void notifyNoMoreNeed() {

        }

        /**
         * A true noNeedMin skips the check; otherwise true if any unit in the current keeper has a
         * nominal of at least the minimum.
         */
        private boolean contains(Integer minnominal) {
            if (Boolean.TRUE.equals(noNeedMin)) return true;
            if (keeper.getCashUnits() == null || keeper.getCashUnits().isEmpty() || minnominal == null) return false;
            for (Map.Entry<CashUnit, Integer> cu : keeper.getCashUnits().entrySet()) {
                if (new Sum(minnominal).compareTo(cu.getKey().getNominal()) <= 0) return true;
            }
            return false;
        }

    }

    /**
     * Counts fault statuses from all validators since the last disable.
     */
    public int getFraudOfflineErrorCount() {
        return fraudOfflineErrorCount;
    }
}
