package ru.torteza.application;

import java.io.File;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.MessageListener;
import ru.torteza.cash.device.CashDeviceBase;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.CashUnitListener;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticsListener;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.statistic.CashAcceptorStatus;

/**
 * Наблюдение за состоянием купюроприемника
 * В случае изменения статуса устройства в сервер шлется сообщение со статусом устройства
 * В случае большого количества отказов устанавливается флаг предупреждения
 */
public final class CashAcceptorObserver extends CashDeviceBase implements Runnable {

    /** Таймаут повторного информирования сервера о неисправном статусе */
    private final static int statusTimeoutMs = 3 * 60 * 1000;

    /** Количество отказов от приема купюр, после которого устанавливается флаг предупреждения */
    private final static int refusalThreshold = 10;

    /** Количество включений устройства, после которого учитываются отказы */
    private final static int updateThreshold = 3;

    private static int sequence = 1;

    private static int serial = 1;

    /** Соединение с сервером, куда шлем статусы */
    private QueuedServerConnector server;

    /** Отслеживаемый модуль */
    private BaseCashValidator validator;

    /** Текущий статус устройства */
    private ValidatorStatus currentStatus;

    /** Флаги состояния, показывающие наличие проблем или их отсуствие */
    private int statusFlags;

    /** Последний статус, отправленный серверу */
    private ValidatorStatus reportedStatus;

    /** Флаги последнего статуса, отправленного серверу */
    private int reportedFlags;

    /** Время последней фиксации смены статуса */
    private long lastChangeTime;

    /** Счетчик событий отказа от приема купюр. Сбрасывается при успешном приеме и инициализации. */
    private int refusalCount;

    /** Счетчик событий обновления */
    private int updateCount;

    /** Слушатель статуса купюроприемика */
    private StatusUpdater statusListener;

    /** Информер об отказах от приема купюр */
    private RefusalTracker refusalListener;

    /** Регистратор событий */
    private Logger logger;

    /**
     * Both arguments are required. The status and flags are restored from the reference store, so
     * a restart keeps a warning flag that was already reported.
     */
    public CashAcceptorObserver(QueuedServerConnector server, BaseCashValidator validator) {
        super();
        if(server == null)
            throw new IllegalArgumentException("Сервер не может быть пустой");
        if(validator == null)
            throw new IllegalArgumentException("Купюроприемник не может быть пустой");
        this.server = server;
        this.validator = validator;
        // Если не удалось получить статус, то работаем со статусом Ok
        this.currentStatus = ValidatorStatus.Ok;
        // An unknown stored code or a store error leaves the status at Ok. Flags are restored only
        // when a stored record exists.
        try {
            CashAcceptorStatus cas = ReferenceManager.getInstance().getCashAcceptorStatus();
            if (cas != null) {
                currentStatus = ValidatorStatus.getByCode(cas.getStatus());
                if (currentStatus == null)
                    currentStatus = ValidatorStatus.Ok;
                statusFlags = cas.getFlags();
            }
        } catch (ReferenceException e) {}
        // The resend timeout counts from construction. A restored faulty status is first sent
        // after 3 minutes. Ok is sent in the first cycle because nothing has been reported yet.
        lastChangeTime = System.currentTimeMillis();
        statusListener = new StatusUpdater();
        validator.addStatusObserver(statusListener);
        // The tracker is registered twice. As a cash-unit listener it sees accepted notes; as a
        // statistics observer it sees insert and refusal events.
        refusalListener = new RefusalTracker();
        validator.addListener(refusalListener);
        validator.addStatisticsObserver(refusalListener);
        logger = Logger.getLogger("cashin-observer");
        logger.setAdditivity(false);
    }

    @Override
    public void run() {
        logger.debug("Начинаю слежение за статусом " + validator);
        // Polls every 10 seconds until the thread is interrupted.
        while(!Thread.currentThread().isInterrupted()) {
            long cycleStartTime = System.currentTimeMillis();
            // Status and flags are copied once per cycle, so the pair that is sent is the same
            // pair stored as reported, even if listeners change the fields meanwhile.
            ValidatorStatus status = currentStatus;
            int flags = statusFlags;
            if (status != reportedStatus || flags != reportedFlags) {
                // Неисправный статус без смены флагов отсылаем только по истечении таймаута
                if (status == ValidatorStatus.Ok || flags != reportedFlags || cycleStartTime - lastChangeTime >= statusTimeoutMs) {
                    logger.debug("Изменился статус устройства " + validator + " текущий: " + status + " fl=" + statusFlags
                            + " удаленный: " + reportedStatus + " fl=" + reportedFlags);
                    logger.debug("Отсылаем статус на сервер");
                    DeviceStatus ds = new DeviceStatus(validator.getDeviceInfo().getDeviceClass(), status.getCode(), flags);
                    server.enqueueDeviceStatus(ds);
                    // Restarting the time here also restarts the wait before the next faulty
                    // status can be sent.
                    lastChangeTime = cycleStartTime;
                    reportedStatus = status;
                    reportedFlags = flags;
                    try {
                        // The reported pair is persisted for the constructor to restore. A store
                        // error is ignored and polling continues.
                        ReferenceManager.getInstance().setCashAcceptorStatus(new CashAcceptorStatus(reportedStatus.getCode(), reportedFlags));
                    } catch (ReferenceException e) {}
                }
            }
            try {
                Thread.sleep(10000); // 10 секунд
            } catch (InterruptedException e) {
                // Restoring the interrupt flag ends the loop at its next check.
                Thread.currentThread().interrupt();
            }
        }
        logger.debug("Останов " + validator);
    }

    @Override
    public void enable(Set<CashUnit> cashUnits, Set<CashUnit> coinUnits) {
        // Each enable counts toward updateThreshold. Refusals raise the warning only after 3
        // enables with no accepted note, because accept resets this count.
        ++updateCount;
    }

    @Override
    public void disable() {

    }

    @Override
    public void processSum(Sum sum) {

    }

    @Override
    public void updateFirmware(File updDir, String firmwareName, MessageListener listener) {

    }

    @Override
    public String toString() {
        return "CashAcceptorObserver";
    }

    /**
     * Обновлятель статуса
     */
    final class StatusUpdater implements ValidatorStatusListener {
        private CashAcceptorObserver owner;

        private StatusUpdater() {
            owner = CashAcceptorObserver.this;
        }

        @Override
        public void update(ValidatorStatus newStatus) {
        	// A repeated identical status is ignored, so lastChangeTime moves only on a real
        	// change.
        	if (owner.currentStatus != newStatus) {
        		owner.logger.debug("Получен новый статус: " + newStatus);
            	// Инициализация сбрасывает счетчик отказов и считается статусом Ok
	        	if (newStatus == ValidatorStatus.Init) {
	                owner.refusalCount = 0;
	                owner.currentStatus = ValidatorStatus.Ok;
	            }
	        	else
	        		owner.currentStatus = newStatus;
	            owner.lastChangeTime = System.currentTimeMillis();
        	}
        }
    }

    /**
     * Отслеживатель отказов от приема
     */
    public final class RefusalTracker implements CashUnitListener, StatisticsListener {
        private CashAcceptorObserver owner;

        public RefusalTracker() {
            this.owner = CashAcceptorObserver.this;
        }

        /** Все события, кроме вставки, считаются отказами */
        @Override()
        public void notify(Event event) {
            // Example: after 10 non-insert events and at least 3 enables, bit 1 is set once. The
            // refusal counter is not reset then and keeps growing.
            if (event != Event.Insert)
                ++owner.refusalCount;
            if (owner.refusalCount >= refusalThreshold && owner.updateCount >= updateThreshold) {
                // бит 1 - флаг предупреждения об отказах
                if ((owner.statusFlags & 1) == 0) {
                    owner.logger.info("Слишком много отказов. Устанавливаю статус предупреждения");
                    owner.statusFlags |= 1;
                    // A flag change is sent on the next cycle regardless of the timeout.
                    owner.lastChangeTime = System.currentTimeMillis();
                }
            }
        }

        /**
         * Уведомление о корректном приеме наличности
         */
        @Override
        public void accept(CashUnit cu) {
            // Устройство принимает наличность, следовательно оно в порядке, сбрасываем счетчики
            owner.refusalCount = 0;
            owner.updateCount = 0;
            // Clearing the warning bit makes the next cycle send the changed flags.
            owner.statusFlags &= ~1;
            if (owner.currentStatus != ValidatorStatus.Ok) {
		        owner.logger.info("Устанавливаю новый статус: " + ValidatorStatus.Ok);
                owner.currentStatus = ValidatorStatus.Ok;
                owner.lastChangeTime = System.currentTimeMillis();
            }
        }
    }
}
