/*
 * Tracks the validator's status and a warning flag, and sends them to the server through a polling
 * loop. Callbacks from the validator write localStatus, localFlags, errCount and lastChange. The
 * run loop reads them every 10 seconds and reports any difference from the last sent values, then
 * persists what it sent through ReferenceManager. The RejectObserver raises the warning flag after
 * repeated non-insert events, and clears it when a note is accepted. Calls to enable count the
 * tries that this check needs.
 */
package ru.torteza.application;

import java.io.File;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.ManagedCashAcceptor;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.CashObserver;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticListener;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.statistic.CashAcceptorStatus;

/**
 * Следит за статусами устройства и пересылает при изменении.
 *
 * Наблюдатель кассеты также используется для определения отказов купюроприемника 
 * и изменения статуса устройства на "предупреждение", препятствующего оплате 
 * наличными.
 * 
 */
public class CashAcceptorStatusObserver extends ManagedCashAcceptor implements Runnable {

    /**
     * 60 * 3 * 1000 = 180000 ms, so a non-Ok status that keeps the same flags is reported only
     * once it has held for three minutes.
     */
    private static final int ERROR_TIMEOUT = 60 * 3 * 1000;
    
    /**
     * The flag is raised only when both limits are reached: at least 10 non-Insert events and at
     * least 3 enable calls since the last accepted note.
     */
    private static final int MAX_ERRORS = 10;
    private static final int MAX_TRIES = 3; 
    
    public static final int FLAG_OK = 1;
    /**
     * Both constants equal 1, so setting or clearing this flag changes bit 0 of the flags value.
     */
    public static final int FLAG_POSSIBLE_JAMM = FLAG_OK;
    
    private ClientInterface server;
    
    private Validator validator;
    private ValidatorStatus localStatus;
    private int localFlags;
    
    /**
     * Holds the values last sent to the server. serverStatus starts as null, so the first pass of
     * run always sees a change.
     */
    private ValidatorStatus serverStatus;
    private int serverFlags;
    
    /**
     * Timestamp of the last status change or send; run compares it against ERROR_TIMEOUT.
     */
    private long lastChange;
    private int errCount;
    private int failTries;
    
    private StatusObserverImpl observer;
    private RejectObserver rejectObserver;

    private Logger log;
    
    public CashAcceptorStatusObserver(ClientInterface server, Validator validator) {
        if (server == null) {
            throw new IllegalArgumentException("Сервер не может быть пустой");
        }
        
        if (validator == null) {
            throw new IllegalArgumentException("Купюроприемник не может быть пустой");
        }
        
        this.server = server;
        this.validator = validator;

        // If nothing is persisted, the code is unknown, or ReferenceException is thrown, the
        // status defaults to Ok with flags 0; an unknown code still keeps the persisted flags.
        localStatus = ValidatorStatus.Ok;
        try {
            CashAcceptorStatus cas = ReferenceManager.getInstance().getCashAcceptorStatus();
            if (cas != null) {
                localStatus = ValidatorStatus.getByCode(cas.getStatus());
                if (localStatus == null) {
                    localStatus = ValidatorStatus.Ok; 
                }
                localFlags = cas.getFlags();
            }
        } catch (ReferenceException ex) {
        }
        // Starts the timeout window at construction. A restored non-Ok status with flags 0 is
        // therefore first sent three minutes later, while Ok or non-zero flags go out on the first
        // pass.
        lastChange = System.currentTimeMillis();
        
        observer = new StatusObserverImpl();
        // The same RejectObserver is registered twice: as a cash observer it sees accepted notes,
        // and as a statistic observer it sees failure events.
        this.validator.addStatusObserver(observer);
        
        rejectObserver = new RejectObserver();
        this.validator.addCashObserver(rejectObserver);
        this.validator.addStatisticObserver(rejectObserver);
        
        log = Logger.getLogger("cashin-observer");
        log.setAdditivity(false); 
    }
    
    @Override
    public void run() {
        log.debug("Начинаю слежение за статусом " + validator);
        while (true) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }

            long now = System.currentTimeMillis();
            //Копируем локальные данные для исключения синхронизации по объекту устройства
            ValidatorStatus ls = localStatus;
            int flags = localFlags;
            //проверяем изменение статуса устройства 
            if (ls != serverStatus || flags != serverFlags) {
                //если статус стал ОК отсылаем немедленно
                if (ls == ValidatorStatus.Ok ||
                        (flags != serverFlags || 
                        now - lastChange >= ERROR_TIMEOUT)) {
                    log.debug("Изменился статус устройства " + validator 
                            + " текущий: " + ls + " fl=" + localFlags 
                            + " удаленный: " + serverStatus + " fl=" + serverFlags);
                    log.debug("Отсылаем статус на сервер");
                    boolean result = false;

                    // The snapshot ls and flags is sent, not the fields, so the server and the
                    // saved copy get the same pair even if a callback changes the fields
                    // meanwhile.
                    DeviceStatus ds = 
                            new DeviceStatus(validator.getInfo().getDeviceClass(), ls.getCode(), flags);
                    server.sendStatus(ds);
                    
                    // Resetting lastChange here restarts the three-minute window after every send.
                    lastChange = now;
                    serverStatus = ls;
                    serverFlags = flags;
                    try {
                        // Persisting what was sent lets the constructor restore this state on the
                        // next start; a ReferenceException here is ignored and the loop goes on.
                        ReferenceManager.getInstance().setCashAcceptorStatus(new CashAcceptorStatus(serverStatus.getCode(), serverFlags));
                    } catch (ReferenceException ex) {
                    }
                }
            }

            try {
                Thread.sleep(1000L * 10);//каждые 10 секунд
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the exception cleared, so the check at the top
                // of the loop ends the thread on the next pass.
                Thread.currentThread().interrupt();
            }
        }

        log.debug("Останов " + validator);
    }
    
    @Override
    public void enable(Set<CashUnit> cashUnits, Set<CashUnit> coinUnits) {
        // Each enable call counts as a try; only an accepted note resets the count, which then
        // gates the warning flag in RejectObserver.
        failTries++;
    }

    @Override
    public void disable() {
    }

    @Override
    public void setMaxSum(Sum sum) {
    }

    @Override
    public void updateFirmware(File updateFolder, String model, UpdateFirmwareListener listener) {
    }

    private class StatusObserverImpl implements ValidatorStatusListener {

        @Override
        public void update(ValidatorStatus newStatus) {
            if (localStatus != newStatus) {
                log.debug("Получен новый статус: " + newStatus);
                // Init is stored as Ok and clears the error count, so a reinitialised device
                // starts without accumulated failures.
                if (newStatus == ValidatorStatus.Init) {
                    errCount = 0;
                    localStatus = ValidatorStatus.Ok;
                } else {
                    localStatus = newStatus;
                }
                
                // Stamped only when the status really changes, so repeated identical updates do
                // not push back the three-minute timeout.
                lastChange = System.currentTimeMillis();
            }
        }
    }

    public class RejectObserver implements StatisticListener, CashObserver {

        @Override
        public void notify(Event event) {
            // Every event except Insert counts as a failure; the counter keeps growing past
            // MAX_ERRORS until an accepted note resets it.
            if (event != Event.Insert) {
                errCount++;
            }

            if (errCount >= MAX_ERRORS && failTries >= MAX_TRIES) {
                // Bit 0 of localFlags is tested so that lastChange is stamped only on the first
                // crossing and not on each later failure.
                if ((localFlags & FLAG_POSSIBLE_JAMM) == 0) {
                    log.info("Слишком много отказов. Устанавливаю статус предупреждения");
                    localFlags |= FLAG_POSSIBLE_JAMM;
                    lastChange = System.currentTimeMillis();
                }
            }
        }

        @Override
        public void notify(CashUnit cu) {
            // принятая купюра сбрасывает счетчики ошибок и флаг предупреждения
            errCount = 0;
            failTries = 0;
            // Clears bit 0, so the next poll sees the flags differ from serverFlags and sends at
            // once, unless the flag had never been sent.
            localFlags &= ~FLAG_POSSIBLE_JAMM;
            if (localStatus != ValidatorStatus.Ok) {
                log.info("Устанавливаю новый статус: " + ValidatorStatus.Ok);
                localStatus = ValidatorStatus.Ok;
                lastChange = System.currentTimeMillis();
            }
        }
    }
    
    @Override
    public String toString() {
        return "CashAcceptorObserver";
    }
}
