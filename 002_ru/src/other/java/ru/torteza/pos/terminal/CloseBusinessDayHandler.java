/*
 * Background task that closes the business day by queuing close-day operations, once at startup if
 * the last close looks stale and then at a configured daily time. The date and scheduled flag of
 * the last successful close are kept in a serialized PosData file in the storage directory. That
 * file is read before each decision and written by the result listener after a successful close.
 * Each queued operation carries a CloseDayListener, which updates the file and forwards the result
 * to the configured listeners.
 */
package ru.torteza.pos.terminal;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.pos.BusinessDayModule;
import ru.torteza.storage.io.ObjectDataStore;
import ru.torteza.storage.io.SimpleSerializator;

class CloseBusinessDayHandler implements Runnable {
    private final Logger log = LoggerFactory.getLogger(CloseBusinessDayHandler.class);
    private final ObjectDataStore<PosData> data;
    private final int closeDayHour;
    private final int closeDayMinute;
    private final BusinessDayModule businessDayModule;
    private final File storage;
    private final BlockingQueue<PosOperation> operations;
    private final TerminalApi api;
    private final List<BusinessDayModule.ResultListener> autoCloseDayListeners;

    private CloseBusinessDayHandler(Builder builder) {
        storage = builder.storage;
        // The stored state lives in pos-data.obj inside the storage directory.
        data = new ObjectDataStore<>(new SimpleSerializator(new File(storage.getAbsolutePath() + "/pos-data.obj")));
        businessDayModule = builder.businessDayModule;
        operations = builder.operations;
        api = builder.api;
        // closeDayTime is read as HHMM, e.g. 2330 gives hour 23 and minute 30.
        closeDayHour = builder.closeDayTime / 100;
        closeDayMinute = builder.closeDayTime % 100;
        autoCloseDayListeners = builder.autoCloseDayListeners;
    }

    @Override
    public void run() {
        // Waits 10 seconds after start before any check.
        sleep(10000);
        log.info("Start close business day thread");
        if (businessDayModule == null) {
            log.info("Driver doesn't support close business day, stop thread");
            return;
        }
        if (!storage.isDirectory()) {
            log.info("Invalid storage, stop thread");
            return;
        }
        String scheduledTime = String.format("%02d", closeDayHour) + ":" + String.format("%02d", closeDayMinute);
        log.info("Scheduled time: {}", scheduledTime);
        // The forced check runs once, before the periodic loop.
        processForced();

        // sleep() restores the interrupt flag, so an interrupt during the wait ends the loop after
        // the current iteration.
        while (!Thread.currentThread().isInterrupted()) {
            // Каждые 10 минут проверяем нужно ли автоматически закрыть смену
            sleep(1000 * 60 * 10);
            // A missing stored value is replaced by a fresh PosData.
            PosData posData = data.get() == null ? new PosData() : data.get();
            if (needPlannedCloseDay(posData, closeDayHour, closeDayMinute)) {
                log.info("Do planned close day");
                operations.add(new CloseDayOperation(api, new CloseDayListener(posData, true)));
            }
        }
    }

    private void processForced() {
        PosData posData = data.get() == null ? new PosData() : data.get();
        log.info("Last date: {}, scheduled: {}", posData.getLastCloseBusinessDay(), posData.isScheduled());
        if (needForcedCloseDay(posData)) {
            log.info("Do forced close day");
            operations.add(new CloseDayOperation(api, new CloseDayListener(posData, false)));
        } else {
            log.info("Not need forcibly close day");
        }
    }


    private class CloseDayListener implements BusinessDayModule.ResultListener {
        private final PosData posData;
        private final boolean scheduled;

        CloseDayListener(PosData posData, boolean scheduled) {
            this.posData = posData;
            this.scheduled = scheduled;
        }

        @Override
        public void onResult(BusinessDayModule.Result result) {
            log.info("Done, is ok: {}", result.isOk());
            // Only a successful close updates the date and scheduled flag and persists them; the
            // listeners below are told of every result.
            if (result.isOk()) {
                posData.setLastCloseBusinessDay(new Date());
                posData.setScheduled(scheduled);
                data.set(posData);
            }
            log.info("Notify AutoCloseDayListeners");
            for (BusinessDayModule.ResultListener listener : autoCloseDayListeners) {
                listener.onResult(result);
            }
        }
    }

    private static boolean needForcedCloseDay(PosData posData) {
        // No stored close date means the day was never closed, so a forced close is needed.
        if (posData != null && posData.getLastCloseBusinessDay() != null) {
            Calendar now = GregorianCalendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            // now is today at 00:00:00, so a last close after it happened today.
            if (now.getTime().before(posData.getLastCloseBusinessDay())) {
                // Последнее закрытие смены было сегодня
                return false;
            } else {
                // Moves back one day to yesterday at midnight. A forced close is needed if the
                // last close was at or before that point, or if it was not a scheduled one; e.g. a
                // scheduled close yesterday at 23:30 gives false, and one two days ago gives true.
                now.add(Calendar.DAY_OF_WEEK, -1);
                return !now.getTime().before(posData.getLastCloseBusinessDay()) || !posData.isScheduled();
            }
        }
        // Если в файле с данными нет данных о смене, значит сменяя ранее не закрывалась
        return true;
    }

    private static boolean needPlannedCloseDay(PosData posData, int closeDayHour, int closeDayMinute) {
        Date last = posData.getLastCloseBusinessDay();
        // planned is today at the configured hour and minute.
        Calendar planned = GregorianCalendar.getInstance();
        planned.set(Calendar.HOUR_OF_DAY, closeDayHour);
        planned.set(Calendar.MINUTE, closeDayMinute);
        planned.set(Calendar.SECOND, 0);
        Date now = new Date();
        // Before the planned time nothing is due; after it, a close is due if none is recorded or
        // the last one came before today's planned time. E.g. with 23:30, a check at 23:40 with
        // the last close yesterday returns true, and once the new date is saved the next check
        // returns false.
        if (now.before(planned.getTime())) {
            // Еще не наступил запланированный час для закрытия смены
            return false;
        }
        // Смена ещё не закрывалась после запланированного времени
        return last == null || last.before(planned.getTime());
    }

    private void sleep(long timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException ignored) {
            // Keeps the interrupt so the loop in run() sees it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Collects settings for the handler; build() requires storage, operations and api, while
     * businessDayModule may stay null, in which case run() stops early.
     */
    public static final class Builder {
        private int closeDayTime;
        private BusinessDayModule businessDayModule;
        private File storage;
        private BlockingQueue<PosOperation> operations;
        private TerminalApi api;
        private List<BusinessDayModule.ResultListener> autoCloseDayListeners;

        /**
         * If this is never called, closeDayTime stays 0, which schedules the close at 00:00.
         */
        public Builder closeDayTime(int closeDayTime) {
            this.closeDayTime = closeDayTime;
            return this;
        }

        public Builder businessDayModule(BusinessDayModule businessDayModule) {
            this.businessDayModule = businessDayModule;
            return this;
        }

        public Builder storage(File storage) {
            this.storage = storage;
            return this;
        }

        public Builder operations(BlockingQueue<PosOperation> operations) {
            this.operations = operations;
            return this;
        }

        public Builder api(TerminalApi api) {
            this.api = api;
            return this;
        }

        public Builder autoCloseDayListeners(List<BusinessDayModule.ResultListener> autoCloseDayListeners) {
            this.autoCloseDayListeners = autoCloseDayListeners;
            return this;
        }

        public CloseBusinessDayHandler build() {
            if (storage == null) {
                throw new IllegalArgumentException("Storage directory is null");
            } else if (operations == null) {
                throw new IllegalArgumentException("Operations queue is null");
            } else if (api == null) {
                throw new IllegalArgumentException("API is null");
            }
            return new CloseBusinessDayHandler(this);
        }
    }
}
