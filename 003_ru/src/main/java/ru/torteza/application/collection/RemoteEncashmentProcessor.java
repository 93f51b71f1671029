package ru.torteza.application.collection;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.state.LockListener;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.encashment.EncashmentStorage;
import ru.torteza.hardware.currency.CashProfileException;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.module.Module;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.srv.connector.ws.stub.Encashment;
import ru.torteza.srv.connector.ws.stub.EncashmentEntred;
import ru.torteza.srv.connector.ws.stub.EncashmentResult;
import ru.torteza.system.util.ThreadUtil;

/**
 * Задача обработки удаленных инкассаций: сверяет содержимое кассеты с данными сервера, уменьшает
 * содержимое кассеты и отправляет результат на сервер.
 */
public final class RemoteEncashmentProcessor implements Runnable {

    /** Успешно обработана */
    private static final short STATUS_SUCCESS = 1;

    /** Не требует обработки */
    private static final short STATUS_NO_NEED = 2;

    /** Невозможно обработать */
    private static final short STATUS_FAILED = 3;

    /** логгер модуля */
    private final Logger log = Logger.getLogger("maintenance");

    /** Купюрник */
    private final CashBox noteBox;

    /** Монетник */
    private final CashBox coinBox;

    /** Коннектор к серверу */
    private final QueuedServerConnector serverConnector;

    /** Контекст приложения */
    private final AppContext context;

    /** Состояние приложения */
    private final LockListener appState;

    /** Прокси инкассации */
    private final PausableStatusListener moneyCollectionProxy;

    /**
     * Конструктор обработчика удаленных инкассаций
     * 
     * @param noteBox
     *            необх. Кассета с купюрами
     * @param coinBox
     *            необх. Касета с монетами
     * @param context
     *            необх. Контекст приложения
     * @param appState
     *            необх. Стостояние приложения
     * @param moneyCollectionProxy
     *            необх. Прокси инкассации
     */
    public RemoteEncashmentProcessor(
        final CashBox noteBox, final CashBox coinBox, final AppContext context, final LockListener appState,
        final PausableStatusListener moneyCollectionProxy) {
        // context must be non-null because the server connector is taken from it at once. The
        // other arguments are stored without checks.
        super();

        this.noteBox = noteBox;

        this.coinBox = coinBox;
        this.serverConnector = context.getClientInterface();
        this.context = context;
        this.appState = appState;
        this.moneyCollectionProxy = moneyCollectionProxy;
    }

    /**
     * {@inheritDoc}
     *
     * Каждые 10 секунд, если аппаратный модуль готов, обрабатывает незавершенные удаленные инкассации,
     * время которых наступило. Результат отправляется на сервер, инкассация отмечается как завершенная,
     * на сервер отправляется событие.
     */
    @SuppressWarnings("deprecation")
    public final void run() {
        // The loop ends only when the interrupt flag is seen at the top of an iteration.
        while (!Thread.currentThread().isInterrupted()) {
            // Пауза 10 сек. между проверками
            ThreadUtil.sleep(10000);

            // No encashment is handled unless a module of type 0 or 1 is active; the next attempt
            // comes after another 10 s.
            if (!isHardwareReady()) {
                continue;
            }
            Encashment[] encashments;
            // Every stored encashment is rescanned on each pass; finished ones are skipped.
            for (Encashment enc : encashments = EncashmentStorage.getInstance().getEncashments()) {
                if (!enc.isFinished()) {

                    // Encashments dated in the future wait for a later pass.
                    if ((new Date().before(enc.getMoneyCollection().getDate()))) {
                        continue;
                    }

                    EncashmentResult result;
                    try {
                        DeviceClass deviceClass = DeviceClass.getValueByCode(enc.getMoneyCollection().getDeviceClass());
                        Date last = getCashBox(deviceClass).getKeeper().getCreated();
                        // Without a cassette creation date there is nothing to compare the
                        // encashment date with, so the encashment is failed.
                        if (last == null) {
                            throw new CashProfileException("Last Money Collection date unknown");
                        }
                        // If the cassette was created at or after the encashment date, or no stack
                        // is present, the encashment counts as already processed. It is reported
                        // as "no need" and nothing is subtracted.
                        if (!(last.before(enc.getMoneyCollection().getDate())) || !this.moneyCollectionProxy.isStackPresent()) {
                            log.info("Encashment alredy processed. id: " +enc.getMoneyCollection().getId());
                            result = abortEncashment(STATUS_NO_NEED, enc);
                        } else if (enc.isStarted()) {
                            // Started but not finished means an earlier attempt stopped part-way.
                            // It is reported as failed and not repeated, so the cassette is never
                            // reduced twice.
                            throw new CashProfileException("Encashment has been incorrectly finished. Send failed.");
                        } else {
                            log.info("Processing remote encashment: " + enc);
                            log.info("Locking money collection proxy.");
                            // The proxy pause, lock 13 and the return to the main menu all happen
                            // before any cassette change.
                            this.moneyCollectionProxy.pause();

                            // Блокируем приложение на время инкассации
                            this.appState.addLock(13);
                            // Прерываем все текущие операции и переходим в
                            // начальное состояние.
                            this.context.returnToMainMenu();

                            result = processEncashment(enc, deviceClass);
                        }

                    } catch (Exception ex) {
                        // Any failure, including one from processEncashment after the started mark
                        // was saved, becomes STATUS_FAILED.
                        log.error("Can't to process remote encashment. encashment id: "
                                + enc.getMoneyCollection().getId(), ex);
                        result = abortEncashment(STATUS_FAILED, enc);
                    }

                    // Resume and removeLock run after every result, including the "no need" and
                    // failure paths where pause and addLock were never called.
                    log.info("Unlocking money collection proxy.");
                    this.moneyCollectionProxy.resume();

                    this.appState.removeLock(13);

                    // The result is queued before the encashment is marked finished and saved.
                    this.serverConnector.enqueueEncashmentResult(result);

                    log.info("Marking encashment as finished.");
                    // Finished is saved for every status, so failed and "no need" encashments are
                    // not retried.
                    enc.setFinished();
                    EncashmentStorage.getInstance().replaceEncashment(enc);

                    log.info("Sending event to server.");
                    this.serverConnector.enqueueEvent(new Event(EventType.RemoteCollectionProcessed, describeStatus(result)));
                }
            }
        }
    }

    /**
     * Проверяет, что активен модуль с типом 1 или 0
     */
    private boolean isHardwareReady() {
        Module module;

        // A null active module means not ready.
        return (module = context.getModuleStore().getModule()) != null
                && (module.getType() == 1 || module.getType() == 0);
    }

    /**
     * Прекращение обработки удаленной инкассации
     * 
     * @param status
     *            необх. статус обработки: {@link RemoteEncashmentProcessor#STATUS_NO_NEED}
     *            {@link RemoteEncashmentProcessor#STATUS_FAILED}
     * @param encashment
     *            необх. удаленная инкассация
     * @return результат обработки удаленной инкассации
     */
    private EncashmentResult abortEncashment(final short status, final Encashment encashment) {
        // The result carries only the id and status; the cassette is not touched.
        log.info("Abort processing encashment.");
        EncashmentResult encashmentResult = new EncashmentResult();
        encashmentResult.setId(encashment.getMoneyCollection().getId());
        encashmentResult.setStatus(status);
        return encashmentResult;
    }

    /**
     * <p>
     * Проверяет соотвествие кассетника запросу и уменьшает его содержимое. При успехе возвращает статус
     * {@link RemoteEncashmentProcessor#STATUS_SUCCESS}.
     * 
     * @return результат обработки удаленной инкассации
     * @throws CashProfileException
     *             если содержимое кассеты не соответствует запросу
     */
    private EncashmentResult processEncashment(final Encashment encashment, final DeviceClass deviceClass)
            throws CashProfileException {
        // Gathers the amounts to remove, so the cassette changes only after every entry has passed
        // its checks.
        Keeper compareKeeper = new Keeper();

        EncashmentResult result = new EncashmentResult();
        result.setId(encashment.getMoneyCollection().getId());

        // Записать информацию, что начат процесс удаленной инкассации.
        log.info("Mark encashment as started.");
        // The started mark is saved before any cassette change. If processing stops after this
        // point, the next pass sees isStarted and reports failure instead of subtracting again.
        encashment.setStarted();
        EncashmentStorage.getInstance().replaceEncashment(encashment);

        CashBox cashBox = getCashBox(deviceClass);
        
        Map<CashUnit, Integer> availableCashUnits = cashBox.getKeeper().getCashUnits();
        ENTRED: for (EncashmentEntred ecen : encashment.getEncasmentEntreds()) {

            short idMoneyUnit = ecen.getIdMoneyUnit();
            short remoteAmount = ecen.getAmount();
            String currency = ecen.getCurrency();

            CashSchemeRegistry registry;
            // Each entry names its own currency; an unknown currency aborts the whole encashment.
            if ((registry = CashSchemeRegistry.forCurrency(currency)) == null) {
                throw new CashProfileException("Unknown currency at remote encashment: " + currency);
            }
            
            CashUnit[] cashUnits;
            if (DeviceClass.CoinAcceptor == deviceClass) {
                cashUnits = registry.getCoins();
            } else if (DeviceClass.CashAcceptor == deviceClass) {
                cashUnits = registry.getBanknotes();
            } else {
                throw new CashProfileException("incorrect device class at remote encashment: " + deviceClass);
            }

            // Linear search by id among the registry units for this device class; the first match
            // wins.
            for (CashUnit unit : cashUnits) {
                if (unit.getId() == idMoneyUnit) {
                    CashUnit cashUnit = unit;
                    Integer localAmount;
                    // The local count must be at least the server amount, e.g. 10 local against 12
                    // remote throws. A unit absent from the keeper also throws. Duplicate entries
                    // for one unit are each compared against the full local count.
                    if ((localAmount = availableCashUnits.get(cashUnit)) == null || localAmount < remoteAmount) {
                        throw new CashProfileException("Insufficient cashunits at local keeper. cashunit: " + idMoneyUnit);
                    }
                    compareKeeper.addCash(cashUnit, remoteAmount);
                    // Found: go on with the next entry. Leaving this loop without a match means
                    // the id is unknown.
                    continue ENTRED;
                }
            }

            throw new CashProfileException("Unknown cash unit " + idMoneyUnit + " for device class " + deviceClass);
        }

        // Уменьшить содержимое кассеты.

        log.info("Reducing cashbox rest.");
        cashBox.removeKeeper(compareKeeper);
        // The creation date becomes the encashment date, so later passes see this encashment as
        // already handled through the check against last.
        cashBox.getKeeper().setCreated(encashment.getMoneyCollection().getDate());
        result.setStatus(STATUS_SUCCESS);

        return result;
    }

    /**
     * Возвращает кассету соответствующую классу устройства инкассции.
     * 
     * @param deviceClass
     *            необх. Класс устройства инкассации
     * @return кассета устройства инкассации
     * @throws CashProfileException
     *             если указан неизвестный класс устройства
     */
    private CashBox getCashBox(DeviceClass deviceClass) throws CashProfileException {
        // Any class other than coin or cash acceptor throws.
        if (DeviceClass.CoinAcceptor.equals(deviceClass)) {
            return this.coinBox;
        }

        if (DeviceClass.CashAcceptor.equals(deviceClass)) {
            return this.noteBox;
        }

        throw new CashProfileException("incorrect device class at remote encashment: " + deviceClass);
    }

    /**
     * Возвращает касшун по номеру, валюту и классу
     * 
     * @param id
     *            необх. Номер кассуны
     * @param currency
     *            необх. Валюта
     * @param deviceClass
     *            необх. Класс устройства необходим, что бы определить набор кассун для соотв. кассета
     * @return искмая кассуна, если найдена
     * @throws CashProfileException
     *             в случае отсутствия
     */
    private static CashUnit findCashUnit(final short id, final String currency, final DeviceClass deviceClass)
            throws CashProfileException {
        // Same lookup as the inline search in processEncashment, but it returns the unit.
        final CashSchemeRegistry cashFactory;
        if ((cashFactory = CashSchemeRegistry.forCurrency(currency)) == null) {
            throw new CashProfileException("Unknown currency at remote encashment: " + currency);
        }
        final CashUnit[] unitss;
        if (DeviceClass.CoinAcceptor == deviceClass) {
            unitss = cashFactory.getCoins();
        } else if (DeviceClass.CashAcceptor == deviceClass) {
            unitss = cashFactory.getBanknotes();
        } else {
            throw new CashProfileException("incorrect device class at remote encashment: "
                    + deviceClass);
        }

        for (CashUnit cu : unitss) {
            if (cu.getId() == id) {
                return cu;
            }
        }

        throw new CashProfileException("Unknown cash unit " + id + " for device class " + deviceClass);
    }

    /**
     * Turns a status code into text for the server event; an unexpected code keeps its number in
     * the text.
     */
    private static String describeStatus(EncashmentResult result) {
        short status;
        switch (status = result.getStatus()) {
            case STATUS_SUCCESS:
                return "success";
            case STATUS_NO_NEED:
                return "no need";
            case STATUS_FAILED:
                return "failed";
            default:
                return "unknown status: " + status;
        }
    }

}
