/*
 * Schedules close-business-day runs for a terminal driver on a thread of its own. After a
 * 10-second start delay it loads the last close record from pos-data.obj in the storage directory
 * and queues a forced close if needsForcedClose asks for one. It then checks every 10 minutes and
 * queues a planned close once today's configured time has passed with no close since. It never
 * calls the terminal itself: it puts ResultDeliveryTask items on the driver's shared queue. When
 * the driver thread runs one, its CloseDayListener saves the close time and passes the result on
 * to the shared listener list.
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

import ru.torteza.pos.PosOperation;
import ru.torteza.pos.PosOperation.OperationResult;
import ru.torteza.pos.PosOperation.ResultHandler;
import ru.torteza.storage.io.ObjectDataStore;
import ru.torteza.storage.io.SimpleSerializator;

class BusinessDayCloser implements Runnable {

    private final Logger log = LoggerFactory.getLogger(BusinessDayCloser.class);
    /**
     * Holds the persisted record of the last close; it is read again on every check, so results
     * saved by CloseDayListener are seen.
     */
    private final ObjectDataStore<PosData> store;
    private final int closeDayHour;
    private final int closeDayMinute;
    /**
     * Only tested for null in run, where null stops the thread.
     */
    private final PosOperation businessDay;
    private final File storageDir;
    private final BlockingQueue<TerminalTask> operations;
    private final TerminalApi api;
    /**
     * The same list instance the owner keeps, so handlers added after construction are still
     * notified.
     */
    private final List<ResultHandler> listeners;

    private BusinessDayCloser(Builder builder) {
        this.storageDir = builder.storage;
        this.store = new ObjectDataStore<PosData>(new SimpleSerializator<PosData>(new File(this.storageDir.getAbsolutePath() + "/pos-data.obj")));
        this.businessDay = builder.businessDay;
        this.operations = builder.operations;
        this.api = builder.api;
        // Splits HHMM with integer arithmetic: 2200 gives hour 22 and minute 0, 930 gives 9 and
        // 30; the parts are not range-checked.
        this.closeDayHour = builder.closeDayTime / 100;
        this.closeDayMinute = builder.closeDayTime % 100;
        this.listeners = builder.listeners;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {

        // sleepQuietly restores the interrupt flag, so an interrupt during this delay means the
        // while loop below never runs.
        sleepQuietly(10 * 1000); // start delay - for 10 sec
        log.info("Start close business day thread");

        if (businessDay == null) {
            log.info("Driver doesn't support close business day, stop thread");
            return;
        }

        // Checked only after the delay; a missing directory ends the thread, and no close is
        // queued.
        if (!storageDir.isDirectory()) {
            log.info("Invalid storage, stop thread");
            return;
        }

        // With 22 and 0 this gives "22:00"; the text is used only for the log line.
        String scheduledTime = new StringBuilder()
                .append(String.format("%02d", closeDayHour)).append(":")
                .append(String.format("%02d", closeDayMinute))
                .toString();

        log.info("Scheduled time: {}", scheduledTime);

        // recover cache from permanent store
        PosData data = store.get() == null ? new PosData() : store.get();
        log.info("Last date: {}, scheduled: {}", data.getLastCloseBusinessDay(), data.isScheduled());
        boolean needForceClose = needsForcedClose(data);

        if (needForceClose) {
            log.info("Do forced close day");
            // false marks this close as unscheduled once it succeeds.
            operations.add(new ResultDeliveryTask(api, new CloseDayListener(data, false)));
        } else {
            log.info("Not need forcibly close day");
        }

        // close day thread loop
        while (!Thread.currentThread().isInterrupted()) {
            // The check granularity means a planned close can start up to 10 minutes after the
            // configured time.
            sleepQuietly(10 * 60 * 1000L); // main delay - for 10 min

            // recover cache from permanent store
            data = store.get() == null ? new PosData() : store.get();
            // After a successful close the saved date is later than today's scheduled time, so
            // later passes on the same day find nothing due.
            if (isPlannedCloseDue(data, closeDayHour, closeDayMinute)) {

                log.info("Do planned close day");
                operations.add(new ResultDeliveryTask(api, new CloseDayListener(data, true)));
            }
        }
    }

    private void forceCloseIfNeeded() {
        // recover cache from permanent store
        PosData data = store.get() == null ? new PosData() : store.get();
        log.info("Last date: {}, scheduled: {}", data.getLastCloseBusinessDay(), data.isScheduled());
        boolean needForceClose = needsForcedClose(data);

        if (!needForceClose) {
            log.info("Not need forcibly close day");
            return;
        }

        log.info("Do forced close day");
        operations.add(new ResultDeliveryTask(api, new CloseDayListener(data, false)));
    }

    /**
     * Returns true for a missing record, false if a close already happened after today's midnight,
     * and otherwise true unless the last close was a scheduled one after yesterday's midnight. For
     * example, a scheduled close yesterday at 22:00 gives false, while an unscheduled one
     * yesterday at 15:00, or any close two days back, gives true.
     */
    private static boolean needsForcedClose(PosData posData) {
        if (posData == null || posData.getLastCloseBusinessDay() == null) {
            return true; // need because first start
        }

        Calendar calendar = GregorianCalendar.getInstance();

        // Only hour, minute and second are zeroed; milliseconds keep their current value.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        boolean newDay = !calendar.getTime().before(posData.getLastCloseBusinessDay());
        if (!newDay) {
            return false; // already closed today
        }

        // skip if the last close was a scheduled one since yesterday's midnight
        calendar.add(Calendar.DAY_OF_WEEK, -1);
        boolean needClose = calendar.getTime().before(posData.getLastCloseBusinessDay())
                && posData.isScheduled();

        return !needClose;
    }

    /**
     * Returns false before today's scheduled time. After it, returns true when there is no last
     * close or the last close is earlier than today's scheduled time. With 22:00 and a last close
     * yesterday at 22:03, a check at 22:05 gives true; after a close at 22:06 it gives false until
     * 22:00 tomorrow.
     */
    private static boolean isPlannedCloseDue(PosData posData, int closeDayHour, int closeDayMinute) {
        // check time
        Date latestCloseDate = posData.getLastCloseBusinessDay();

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, closeDayHour);
        calendar.set(Calendar.MINUTE, closeDayMinute);
        calendar.set(Calendar.SECOND, 0);

        Date now = new Date();
        boolean afterScheduledTime = now.before(calendar.getTime());
        if (afterScheduledTime) {
            return false;// past not reached time - do not need close
        }

        boolean needClose = latestCloseDate == null
                // first execution
                || latestCloseDate.before(calendar.getTime()); // last day are older than current scheduled time
        return needClose;
    }

    private static void sleepQuietly(long timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException iex) {
            // Restores the interrupt flag, so the run loop's isInterrupted check ends the thread.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Attached to each queued close; its onResult runs on the driver thread when the
     * ResultDeliveryTask executes.
     */
    final class CloseDayListener implements ResultHandler {

        private final PosData posData;
        private final boolean scheduled;

        CloseDayListener(PosData posData, boolean scheduled) {
            this.posData = posData;
            this.scheduled = scheduled;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onResult(OperationResult result) {
            log.info("Done, is ok: {}", result.isSuccess());

            // record business result
            if (result.isSuccess()) {
                // The date is taken when the close completes, not when it was queued; the
                // scheduled flag decides how needsForcedClose treats this record at the next
                // thread start.
                posData.setLastCloseBusinessDay(new Date());
                posData.setScheduled(scheduled);

                // save to permanent store
                store.set(posData);
            }

            log.info("Notify AutoCloseDayListeners");
            // Listeners hear about failed closes too; only a success is saved.
            for (ResultHandler listener : listeners) {
                listener.onResult(result);
            }
        }
    }

    /**
     * Collects the closer's settings; the close time defaults to 0, which splits to 00:00.
     */
    public static final class Builder {

        private int closeDayTime;
        private PosOperation businessDay;
        private File storage;
        private BlockingQueue<TerminalTask> operations;
        private TerminalApi api;
        private List<ResultHandler> listeners;

        public final Builder setCloseDayTime(int closeDayTime) {
            this.closeDayTime = closeDayTime;
            return this;
        }

        public final Builder setBusinessDay(PosOperation businessDayModule) {
            this.businessDay = businessDayModule;
            return this;
        }

        public final Builder setStorage(File storage) {
            this.storage = storage;
            return this;
        }

        public final Builder setOperations(BlockingQueue<TerminalTask> operations) {
            this.operations = operations;
            return this;
        }

        public final Builder setApi(TerminalApi api) {
            this.api = api;
            return this;
        }

        public final Builder setListeners(List<ResultHandler> autoCloseDayListeners) {
            this.listeners = autoCloseDayListeners;
            return this;
        }

        /**
         * Rejects a null storage directory, queue or API; the operation and the listener list are
         * not checked here.
         */
        public final BusinessDayCloser build() {
            if (storage == null) {
                throw new IllegalArgumentException("Storage directory is null");
            }

            if (operations == null) {
                throw new IllegalArgumentException("Operations queue is null");
            }

            if (api == null) {
                throw new IllegalArgumentException("API is null");
            }

            return new BusinessDayCloser(this);
        }
    }
}
