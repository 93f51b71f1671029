/*
 * Runs as a background task that periodically saves the service Z-report. It first waits until the
 * ReferenceManager singleton returns point properties. Each cycle then copies the interval and
 * snapshot-hour attributes into the ServiceZReportStorage singleton, flushes it, and sleeps either
 * for the interval or until the next daily firing time. After waking it stores the current
 * snapshot together with the cash and coin sums, taken from the keepers of the two MoneyCollector
 * objects passed to the constructor. Interrupting the thread or an uncaught exception ends the
 * loop for good.
 */
package ru.torteza.application;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.application.collection.MoneyCollector;
import ru.torteza.cash.Keeper;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;

/**
 * Автоматически сохраняет сервисный Z-отчёт: через интервал, заданный параметром точки
 * <b>zreport-service-interval</b>, либо раз в сутки в час, заданный параметром
 * <b>zreport-service-time-snap</b>.
 */
public final class ZReportServiceObserver implements Runnable {

    
    /**
     * Named "print" logger; additivity is switched off in the constructor, so messages do not go
     * to parent appenders.
     */
    private Logger logger;
    private MoneyCollector cashCollection;
    private MoneyCollector coinCollection;
    
    /**
     * 86,400,000 ms; the product fits in int, so no overflow before widening.
     */
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
    
    
    /**
     * Требуется ссылка на объекты, через которые принимаются купюры.
     * @param cashCollectionHandler ОБЯЗАТЕЛЕН
     * @param coinCollectionHandler ОБЯЗАТЕЛЕН
     */
    public ZReportServiceObserver(MoneyCollector cashCollectionHandler, 
            MoneyCollector coinCollectionHandler) {
        
        // Invalid arguments are logged, not rethrown, so the object is still constructed; a
        // collector field left null makes saveZReport pass a null keeper.
        try {
            logger = Logger.getLogger("print");
            logger.setAdditivity(false);
            // The cash handler is checked first: if it is null, neither field is assigned, even
            // when a coin handler was given.
            if (cashCollectionHandler == null) {
                throw new IllegalArgumentException("Нуждаюсь в cashCollectionHandler");
            }
            else if (coinCollectionHandler == null) {
                throw new IllegalArgumentException("Нуждаюсь в coinCollectionHandler");
            }
            else {
                cashCollection = cashCollectionHandler;
                coinCollection = coinCollectionHandler;
                logger.info("ZReportServiceObserver: success init");
            }
            
        } catch (IllegalArgumentException ex) {
            logger.error(ex, ex);
        }
    }
    
    
    /**
     * Мониторим информацию о сервисном z-отчёте.
     */
    @Override
    public final void run() {
        
        try {
            // ReferenceException from these calls is caught at the end of run and stops the task.
            ReferenceManager rm = ReferenceManager.getInstance();
            
            /* 
             * Пока свойства точки ещё не загружены,
             * <code>rm.getPoint()</code> возвращает null
             */
            while ((rm == null || rm.getPoint() == null) && 
                    !Thread.currentThread().isInterrupted()) {
                logger.info("ZReportServiceObserver: Свойства точки ещё не загружены, "
                        + "спим 10секунд, и подгружаем снова");
                rm = ReferenceManager.getInstance();
                // The manager is fetched again before sleeping, so the loop condition sees the new
                // instance; an interrupt during sleep throws InterruptedException and ends run.
                Thread.sleep(10 * 1000);
            }

            /* Основной рабочий код */
            while (!Thread.currentThread().isInterrupted()) {
                
                // Re-read every cycle so that changed point attributes take effect on the next
                // wake-up.
                rm = ReferenceManager.getInstance();
                logger.info("ZReportServiceObserver: Получены свойства точки, "
                        + "ищем время формирования снэпшота z-отчёта "
                        + "или интервал цикла");
                
                /*
                 * Настройки из свойств точки сохраняются
                 * в хранилище данных по сервисному Z-отчёту.
                 */
                ServiceZReportStorage szrs = ServiceZReportStorage.getInstance();
                
                // Without a point or attributes, the storage keeps its previous settings and no
                // flush is done this cycle.
                if (rm != null && rm.getPoint() != null) {
                    if (rm.getPoint().getAttributes() != null) {
                        
                        String zreportServiceTimeInterval;
                        zreportServiceTimeInterval = rm.getPoint().getAttributes().
                                get("zreport-service-interval");

                        /* Попробуем взять интервал, если он положителен */
                        try {
                        // Empty, zero or negative values leave the stored interval unchanged; a
                        // non-numeric value such as "abc" is logged and skipped. This code never
                        // resets a previously stored interval.
                        if (zreportServiceTimeInterval != null &&
                                !zreportServiceTimeInterval.isEmpty() &&
                                Long.parseLong(zreportServiceTimeInterval) > 0) {
                            logger.info("ZReportServiceObserver: "
                                    + "Интервал взятый из настроек точки: "
                                    + zreportServiceTimeInterval);
                            szrs.setTimeInterval(Long.parseLong(
                                    zreportServiceTimeInterval));
                        }
                        } catch (NumberFormatException ex) {
                            logger.error(ex, ex);
                        }
                        
                        String zreportServiceSnapshotTime;
                        zreportServiceSnapshotTime = rm.getPoint().getAttributes().
                                get("zreport-service-time-snap");
                        
                        try {
                        // Any integer is stored here; the 1..23 range is only checked when the
                        // sleep time is computed.
                        if (zreportServiceSnapshotTime != null &&
                                !zreportServiceSnapshotTime.isEmpty()) {
                            
                            logger.info("ZReportServiceObserver: "
                                    + "Время формирования снапшота"
                                    + "(в течении дня) взятый из настроек точки: "
                                    + zreportServiceSnapshotTime);
                            szrs.setTimeSnapshot(Integer.parseInt(
                                    zreportServiceSnapshotTime));
                        }
                        } catch (NumberFormatException ex) {
                            logger.error(ex, ex);
                        }
                        
                        // Flushed after both settings are applied, so it sees this cycle's values.
                        szrs.flushZReport();
                    }
                }

                long nInterval;
                
                /* 
                 * Если задан интервал цикла, то используем 
                 * его вместо времени формирования снэпшота для
                 * засыпания
                 */
                if (szrs.getTimeInterval() > 0) {
                    nInterval = szrs.getTimeInterval();
                }
                
            /* На случай, если z-отчёт нужно формировать раз в сутки */
                else {
                
                    /* Текущее дата и время */
                    Calendar c1 = Calendar.getInstance();
                    c1.setTime(new java.util.Date());
                    long nTimeNow = c1.getTimeInMillis();

                    /* 
                     * Час из настроек точки, в который формируется z-отчёт.
                     * По умолчанию 00:01 следующего дня
                     */
                    if (szrs.getTimeSnapshot() > 0 && szrs.getTimeSnapshot() < 24) {
                        c1.set(Calendar.HOUR_OF_DAY, szrs.getTimeSnapshot());
                    }
                    else { 
                        logger.info("ZReportServiceObserver: "
                            + "Используем стандартное время формирования снэпшота "
                            + "z-отчёта - полночь и одна минута");
                        c1.add(Calendar.DATE, 1);
                        c1.set(Calendar.HOUR_OF_DAY, 0);
                    }

                    c1.set(Calendar.MINUTE, 1);
                    c1.set(Calendar.SECOND, 0);
                    c1.set(Calendar.MILLISECOND, 0);

                    long nTimeOfFiringOfZ = c1.getTimeInMillis();

                    // Example: snapshot hour 3, now 14:30. Today 03:01 lies in the past, so the
                    // difference is negative. Adding one day gives tomorrow 03:01, about 12h31m.
                    // At 02:00 the result is simply 1h01m.
                    nInterval = nTimeOfFiringOfZ - nTimeNow;
                    if (nInterval < 0) {
                        nInterval += MILLIS_PER_DAY;
                        // Still non-positive after adding a day, the sleep falls back to
                        // TimeUtil.untilMidnight.
                        if (nInterval <= 0) {
                            logger.info("ZReportServiceObserver:"
                                    + "Интервал меньше нуля. Засыпаем до конца суток");
                            nInterval = ru.torteza.system.util.TimeUtil.untilMidnight();
                        }
                    }
                }
                
                logger.info("ZReportServiceObserver: Засыпаем на " + nInterval);
                Thread.sleep(nInterval);
                
                // Saved once per wake-up; the next cycle then re-reads settings before sleeping
                // again.
                saveZReport();
            }
        } catch (ReferenceException | InterruptedException | NumberFormatException ex) {
            // Restores the interrupt flag before logging. Any of these exceptions leaves the outer
            // loop, so no further reports are saved.
            Thread.currentThread().interrupt();
            logger.error(ex, ex);
        }
    } 
        
    
    /**
     * Сохраняет в хранилище Z-отчёт.
     */
    private void saveZReport() {
        
        try {
            
            ServiceZReportStorage reportStorage;
            
            // No storage instance means nothing to save this cycle.
            if ((reportStorage = ServiceZReportStorage.getInstance()) == null) {
                return;
            }
                    
            // A count of zero or less means no payment was made, so only a message is logged and
            // no snapshot is stored.
            if (reportStorage.getCurrentSnapshot().getAllCurrentCount() <= 0)
                logger.info("ZReportServiceObserver: Смена не была открыта, так как не "
                        + "было совершено ни одного платежа");
            else {
                logger.info("ZReportServiceObserver: Сервисный z-отчёт сохранён автоматически");
                // Each keeper is taken through a null-checked chain and stays null if the
                // collector, cash box or keeper is missing.
                Keeper kCash = null;
                if (cashCollection != null) {
                    if (cashCollection.getCashBox() != null) {
                        if (cashCollection.getCashBox().getKeeper() != null) {
                            kCash = cashCollection.getCashBox().getKeeper();
                        }
                    }
                }
                Keeper kCoin = null;
                if (coinCollection != null) {
                    if (coinCollection.getCashBox() != null) {
                        if (coinCollection.getCashBox().getKeeper() != null) {
                            kCoin = coinCollection.getCashBox().getKeeper();
                        }
                    }
                }
                // The sums are set before saving, so the stored snapshot includes them.
                reportStorage.setCurrentMCSum(kCash, kCoin);
                reportStorage.saveCurrentSnapshot();
            }
        } catch (Exception ex) {
            // Any failure is only logged, so the run loop goes on to its next cycle.
            logger.error(ex, ex);
        }
    }

}
