/*
 * Runs all printing and fiscal-register work for one printer on a single worker thread, while
 * other threads only add jobs or call the blocking execute methods. Producers put operations,
 * custom documents, money collections and report requests on a concurrent queue. run takes one job
 * per pass, sends it to a printer call chosen by its runtime type, and fills render data from
 * ReferenceManager. When the queue is empty it polls status, notifies status listeners and may
 * hold the register during a night-time clock check. The execute methods run a report on the
 * caller's thread under the same lock as the loop, and collect the outcome through a callback
 * listener.
 */
package ru.torteza.hardware.device.print.queue;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.Printer2;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.checkadv.CheckAdvSelector;
import ru.torteza.hardware.device.print.kkm.KkmDriver;
import ru.torteza.hardware.device.print.kkm.KkmResultReader;
import ru.torteza.hardware.device.print.kkm.PrintRequest;
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.kkm.tablelogger.KkmTableSource;
import ru.torteza.hardware.device.print.kkm.tablelogger.TableLogger;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.StatusListener;
import ru.torteza.hardware.utils.OperationValidator;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.CheckAdv;
import ru.torteza.reference.service.Service;
import ru.torteza.system.util.ThreadUtil;

public final class BasePrinterQueue implements PrintQueue {
    /**
     * Written by any producer thread and read only by run, so it needs no extra locking.
     */
    private final ConcurrentLinkedQueue<Object> queue;
    /**
     * Guards device access: run holds it for one whole pass, and the execute methods hold it for
     * the report they run, so the two never talk to the printer at once.
     */
    private final Object lock;
    private final Set<StatusListener> observers;

    public BasePrinterQueue() {
        this.queue = new ConcurrentLinkedQueue<Object>();
        // The level read here is restored after each job in dispatchJob, which lowers it to WARN
        // for some operations.
        this.logger = Logger.getLogger("print");
        this.logLevel = logger.getLevel();
        this.listeners = new HashSet<DeviceInfoListener2>();
        this.lock = new Object();
        this.observers = new HashSet<StatusListener>();
    }

    @Override
    public final void setPrinter(Printer2 printer) {
        this.printer = printer;
        // setPrinter must be called before run or any print method, because they read printer and
        // the deviceType set here.
        deviceType = DeviceType.valueOf(printer.getDeviceInfo().getDeviceType());
    }

    @Override
    public final PrinterType getPrinterType() {
        return printer.getPrinterType();
    }

    @Override
    public final void setDeviceInfoListener(DeviceInfoListener2 listener) {
        this.listeners.add(listener);
    }

    /**
     * The idle loop polls status at most once per 7000 ms; SYNC_INTERVAL_MS below works out to
     * 1100 * 60 * 100 = 6,600,000 ms, that is 110 minutes between clock checks.
     */
    private final static int CHECK_TIMEOUT_MS = 7000;
    /** Интервал синхронизации времени ККМ с системным (в милисекундах). */
    private final static int SYNC_INTERVAL_MS = 1100 * 60 * 100;
    private Printer2 printer;
    private long lastPollTime;
    private long lastSyncTime;
    /**
     * Set by run only while it waits on an open shift for the clock check, and cleared at the
     * start of every pass.
     */
    private volatile boolean kkmLocked;
    /**
     * Volatile because allowTimeCorrection may be called from a thread other than run.
     */
    private volatile boolean timeCorrectionAllowed;

    @Override
    public final void enqueue(Operation operation) {
        if (operation != null) {
            logger.info("Добавлен новый платеж " + operation);
            // While the register is locked the operation is not queued at all; it is only logged
            // and then lost.
            if (!kkmLocked) {
                queue.add(operation);
            } else {
                logger.info("ККМ заблокирована на корректировке времени");
            }
        }
    }

    @Override
    public final void enqueueGroup(GroupOperation operation) {
        if (operation != null) {
            logger.info("Добавлен новый платеж " + operation);
            // Applies the same lock check as enqueue.
            if (!kkmLocked) {
                queue.add(operation);
            } else {
                logger.info("ККМ заблокирована на корректировке времени");
            }
        }
    }

    @Override
    public final void enqueueCustomData(CustomData customData) {
        logger.info("Добавлен новый произвольный документ " + customData);
        // There is no null check here: ConcurrentLinkedQueue rejects null, so a null document
        // makes add throw NullPointerException.
        queue.add(customData);
    }

    @Override
    public final void enqueueMoneyCollection(MoneyCollection moneyCollection) {
        if (moneyCollection != null) {
            logger.info("Добавлена новая инкассация " + moneyCollection);
            queue.add(moneyCollection);
        }
    }

    @Override
    public final void enqueueReport(ReportRequest request) {
        // A null operation is rejected here because printReport switches on it later.
        if (request.getOperation() == null) {
            throw new NullPointerException();
        }
        logger.info("Необходима печать отчета: " + request);
        queue.add(request);
    }


    @Override
    public final ReportResult executeReport(ReportRequest request) throws Exception {
        if (request.getOperation() == null) {
            throw new NullPointerException();
        }

        logger.info("reportAndWait " + request);
        // Waits until run finishes its current pass, then runs the report on this caller's thread.
        synchronized (lock) {
            logger.info("Необходима печать отчета: " + request);
            KkmCallbackResult callback = new KkmCallbackResult();
            printReport(request, callback);
            // A missing result with no error means the printer is not a KKM, so only onComplete
            // was called, or the driver call returned null.
            if (callback.getResult() == null) {
                if (callback.getError() != null) {
                    throw new Exception(callback.getError());
                }
                throw new Exception("Not supported");
            }
            return callback.getResult();
        }
    }

    @Override
    public final ReportResult executeKkm(PrintRequest request) throws Exception {
        logger.info("reportAndWait " + request);
        synchronized (lock) {
            logger.info("Необходима печать копий отчетов: " + request.getCount());
            KkmCallbackResult callback = new KkmCallbackResult();
            // Reads request.getCount() stored results through printOnlineReport; printers that are
            // not KkmOnline give no result and raise "Not supported".
            printOnlineReport(request.getCount(), callback);
            if (callback.getResult() == null) {
                if (callback.getError() != null) {
                    throw new Exception(callback.getError());
                }
                throw new Exception("Not supported");
            }
            return callback.getResult();
        }
    }

    @Override
    public final ReportResult executeKkmOperation(ReportByDate request) throws Exception {
        if (request == null) {
            throw new NullPointerException();
        }
        logger.info("reportAndWait " + request);
        synchronized (lock) {
            logger.info("Необходима печать отчета: " + request);
            KkmCallbackResult callback = new KkmCallbackResult();
            printReportByDate(request, callback);
            if (callback.getResult() == null) {
                if (callback.getError() != null) {
                    throw new Exception(callback.getError());
                }
                throw new Exception("Not supported");
            }
            return callback.getResult();
        }
    }

    @Override
    public final void enqueueKkmOperation(ReportByDate rbd) {
        logger.info("Необходимо распечатать отчет по датам: " + rbd);
        // Like enqueueCustomData, a null argument makes the queue throw.
        queue.add(rbd);
    }

    @Override
    public final void enqueueKkm(PrintRequest request) {
        logger.info("Необходима печать последних Z-отчетов: " + request);
        queue.add(request);
    }

    private final Logger logger;
    private final Level logLevel;
    /**
     * Holds the last value from printer.getStatusCode(), refreshed after each job and on each idle
     * poll; getStatusCode returns it.
     */
    private short checkNumber;
    private DeviceType deviceType;
    /**
     * Last status seen by the idle poll; it stays null until the first poll, which lets jobs
     * through before any status is known.
     */
    private PrinterStatus status = null;

    @Override
    public final short getStatusCode() {
        return checkNumber;
    }

    private final Set<DeviceInfoListener2> listeners;

    @Override
    public final void run() {
        logger.info("Start thread");
        logger.info("Handler: BasePrinterQueue");

        // Counts I/O failures in a row; it is capped at 10 and reset only by a successful idle
        // poll.
        int errCount = 0;

        while (!Thread.currentThread().isInterrupted()) {
            // Clears the clock-check lock from the previous pass, so enqueue accepts operations
            // again.
            kkmLocked = false;
            synchronized (lock) {
                try {
                    // When offline it first reports an offline status, then connects. An
                    // IOException from connect skips the rest of the pass and goes to the error
                    // handler.
                    if (!printer.isOnline()) {
                        notifyObservers(deviceType.getDeviceClass(), new PrinterStatus(false, false, false, false));
                        logger.info("Пробую открыть порт");
                        printer.connect();
                        logger.info("Порт успешно открыт. Инициализирую устройство");
                        printer.disconnect();
                        logger.info("Устройство инициализировано. Отправляю info");
                        for (DeviceInfoListener2 listener : listeners) {
                            listener.onDeviceInfo(printer.getDeviceInfo());
                        }
                        logger.info("Успех");
                    }

                    // Table reading runs on each pass until TableLogger reports it is finished,
                    // and only for printers that can supply tables.
                    if (printer instanceof KkmTableSource) {
                        if (!TableLogger.isFinished()) {
                            logger.info("Начинаю чтение настроечных таблиц");
                            TableLogger.printTables((KkmTableSource) printer);
                            logger.info("Чтение настроечных таблиц закончено");
                        }
                    }

                    // The job is taken after the online check, so it stays queued if connecting
                    // throws.
                    final Object obj = queue.poll();
                    if (obj != null) {
                        logger.info("Запрашиваю статус принтера");
                        // Operations are held back only when the last known status is not ready.
                        // Reports, custom data and collections always go through.
                        if (status == null || status.isReady() || !(obj instanceof Operation)) {
                            dispatchJob(obj);
                            // Gives the device time to finish before the next status code is read.
                            Thread.sleep(4000);

                            checkNumber = printer.getStatusCode();
                            logger.debug("Получен следующий номер чека: " + checkNumber);
                        } else {
                            // The job was already polled and is not put back, so an operation
                            // skipped here is dropped.
                            logger.info("Принтер в ошибке, не посылаем на печать");
                        }
                        Thread.sleep(2000);
                    } else {
                        // Math.abs also lets a poll through when the system clock has moved
                        // backwards.
                        if (lastPollTime == 0 || Math.abs(System.currentTimeMillis() - lastPollTime) > CHECK_TIMEOUT_MS) {
                            checkNumber = printer.getStatusCode();
                            logger.debug("Получен следующий номер чека: " + checkNumber);
                            lastPollTime = System.currentTimeMillis();

                            PrinterStatus ps = null;
                            // Rereads up to four times, 1500 ms apart with no sleep after the last
                            // read, but only when the previous status was ready and the new one is
                            // not. For example, ready then not ready, not ready, ready stops on
                            // the third read with ready.
                            for (int i = 0; i < 4; i++) {
                                ps = printer.getRenderer();
                                if (ps.isReady() || status == null || !status.isReady()) {
                                    break;
                                }
                                if (i != 3) {
                                    ThreadUtil.sleep(1500);
                                }
                            }
                            // The new status is stored only when it differs, but listeners are
                            // notified below on every poll.
                            if (!ps.equals(status)) {
                                logger.debug("Текущий статус: " + ps);
                                status = ps;
                            }

                            boolean zReportSyncTime;
                            try {
                                zReportSyncTime = ReferenceManager
                                        .getInstance().getPointOptions().iszReportSyncTime();
                            } catch (ReferenceException e) {
                                // If the reference data cannot be read, the clock check is
                                // skipped.
                                zReportSyncTime = false;
                            }
                            // All four conditions must hold: the point option is set, correction
                            // is allowed, 110 minutes have passed since the last check (or none
                            // has run), and the printer is a KKM.
                            if (zReportSyncTime
                                    && isTimeCorrectionAllowed()
                                    && (lastSyncTime == 0 || Math.abs(System.currentTimeMillis() - lastSyncTime) > SYNC_INTERVAL_MS)
                                    && (printer.getPrinterType() == PrinterType.Kkm || printer.getPrinterType() == PrinterType.KkmOnline)) {

                                // The timestamp is updated before the hour test, so a check made
                                // outside the night window still delays the next one by 110
                                // minutes.
                                lastSyncTime = System.currentTimeMillis();

                                final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                                // Local hours 0 to 5 only.
                                if (hour < 6) {
                                    logger.info("Проверяем время ККМ");
                                    KkmDriver kkm = (KkmDriver) printer;
                                    if (kkm.isShiftOpen()) {
                                        // New operations are refused from here until the next pass
                                        // starts.
                                        kkmLocked = true;
                                        notifyObservers(deviceType.getDeviceClass(), new PrinterStatus(false, true, false, false));
                                        // Blocks while still holding lock, so execute calls wait
                                        // as well.
                                        kkm.waitForReady();
                                    }
                                }
                            }
                            // Sent even when unchanged, and after any clock-check status above.
                            notifyObservers(deviceType.getDeviceClass(), ps);

                            // Only an idle poll that completes resets the error count; a printed
                            // job does not.
                            if (errCount != 0) {
                                logger.info("Reset error count: " + errCount);
                                errCount = 0;
                            }

                        }
                    }

                    // The lock is held through this short pause and released before the longer
                    // sleep at the end of the loop.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag ends the while loop on its next test.
                    Thread.currentThread().interrupt();
                } catch (IOException ex) {
                    try {
                        Thread.sleep(3000);
                        logger.error("I/O error, current error count: " + errCount, ex);
                        printer.cancel();
                        // The offline status is sent once per run of errors, on the fourth failure
                        // in a row, when the counter reads 3 before it is incremented. Later
                        // failures raise the count past 3 and stop at 10.
                        if (errCount == 3) {
                            logger.error("Слишком много ошибок, отсылаю ошибочный статус на cервер");
                            PrinterStatus ps = new PrinterStatus();
                            ps.setOnline(false);
                            notifyObservers(deviceType.getDeviceClass(), ps);
                        }
                        if (errCount < 10) {
                            errCount += 1;
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // Sleeps outside the lock, which gives execute calls waiting on lock a chance to take
            // it.
            ThreadUtil.sleep(100);
        }
        // Reached only after an interrupt.
        printer.cancel();
        logger.info("Stop thread");
    }

    private void dispatchJob(final Object obj) throws IOException {
        logger.info("Извлекли следующий чек из очереди. Отправили устройству");
        if (obj instanceof Operation) {
            // Operations with masked attributes are printed with logging raised to WARN, so their
            // info-level details are not logged until the level is restored below.
            if (!OperationValidator.isFlagFree((Operation) obj)) {
                logger.info("Не логируем печать чека, имеются маскированные атрибуты");
                logger.setLevel(Level.WARN);
            }
        }
        // GroupOperation is tested before Operation, so a job that matches both goes to
        // printGroup.
        if (obj instanceof GroupOperation) {
            GroupOperation operation = (GroupOperation) obj;
            printer.printGroup(operation, buildRenderData(operation.getService(), operation));
        } else if (obj instanceof Operation) {
            Operation operation = (Operation) obj;
            printer.printOperation(operation, buildRenderData(operation.getService(), operation));
        } else if (obj instanceof CustomData) {
            CustomData customData = (CustomData) obj;
            printer.printCustom(customData, buildCustomRenderData(customData));
        } else if (obj instanceof MoneyCollection) {
            MoneyCollection mc = (MoneyCollection) obj;
            printer.printMoney(mc, buildCollectionRenderData(mc));
        } else if (obj instanceof ReportRequest) {
            final ReportRequest request = (ReportRequest) obj;
            // A no-op listener stands in when the request has none, so printReport never gets a
            // null listener.
            KkmListener listener = request.getListener() != null ? request.getListener() : new NoOpKkmListener();
            printReport(request, listener);
        } else if (obj instanceof ReportByDate) {
            final ReportByDate rbd = (ReportByDate) obj;
            KkmListener listener = rbd.getListener() != null ? rbd.getListener() : new NoOpKkmListener();
            printReportByDate(rbd, listener);
        } else if (obj instanceof PrintRequest) {
            final PrintRequest request = (PrintRequest) obj;
            KkmListener listener = request.getListener() != null ? request.getListener() : new NoOpKkmListener();
            printOnlineReport(request.getCount(), listener);
        } else {
            logger.error("Неизветный тип объекта для печати");
        }
        // Restores the level captured in the constructor after any job, masked or not.
        logger.setLevel(logLevel);
        logger.info("Печать завершена");
    }

    private void printReport(final ReportRequest request, final KkmListener listener) {
        if (printer.getPrinterType() == PrinterType.Kkm || printer.getPrinterType() == PrinterType.KkmOnline) {
            try {
                KkmDriver kkm = (KkmDriver) printer;
                ReportResult kkmResult = null;
                // Picks one driver call per operation. An operation not listed here leaves
                // kkmResult null, and that null is still passed to onResult.
                switch (request.getOperation()) {
                    case FormReportX:
                        kkmResult = kkm.openShift();
                        break;
                    case FormReportZ:
                        kkmResult = kkm.closeShift();
                        break;
                    case CloseReportZToMem:
                        kkmResult = kkm.printXReport();
                        break;
                    // A plain KKM cancels the check. A KkmOnline reads one stored result through
                    // printOnlineReport, and a null from that path is passed on as the result.
                    case FormReportZMem:
                        if (getPrinterType() == PrinterType.Kkm) {
                            kkmResult = kkm.cancelCheck();
                        } else if (getPrinterType() == PrinterType.KkmOnline) {
                            KkmCallbackResult result = new KkmCallbackResult();
                            printOnlineReport(1, result);
                            kkmResult = result.getResult();
                        }
                        break;
                }
                logger.info("result=" + kkmResult);
                // Exactly one listener callback is made: onResult, onError on IOException, or
                // onComplete for printers that are not KKMs.
                listener.onResult(kkmResult);
            } catch (IOException ex) {
                listener.onError(ex);
            }
        } else {
            listener.onComplete();
        }
    }

    private void printReportByDate(final ReportByDate rbd, final KkmListener listener) {
        if (printer instanceof KkmDriver) {
            try {
                KkmDriver kkm = (KkmDriver) printer;
                // The third argument is the inverse of isDetailed.
                listener.onResult(kkm.requestReportByDate(rbd.getBegin(), rbd.getEnd(), !rbd.isDetailed(), rbd.getPassword()));
            } catch (IOException ex) {
                listener.onError(ex);
            }
        } else {
            listener.onComplete();
        }
    }

    private String getAdvertisement(final int idService, Locale locale) {
        CheckAdv adv = CheckAdvSelector.selectAdv(idService);
        logger.info("Извлечено рекламное сообщение: " + adv);
        String msg = null;
        if (adv != null) {
            // With no locale only the default content can be used; otherwise the language code,
            // such as "ru" from ru_RU, selects a translation.
            if (locale == null) {
                msg = null;
            } else {
                msg = adv.getLangs().get(locale.getLanguage());
            }
            if (msg != null) {
                return msg;
            }
            // Falls back to the default content when no translation exists for that language.
            return adv.getContent();
        }
        return null;
    }

    private RenderData buildRenderData(final Service service, Operation operation) {
        final RenderData data = new RenderData();
        data.setAdvertisement(getAdvertisement(service.getId(), operation.getLocale()));

        try {
            final ReferenceManager rm = ReferenceManager.getInstance();

            // Bank and payment system are always overwritten; dealer and point are filled only
            // when the operation has none.
            operation.setBank(rm.getBank());
            operation.setPaymentSystem(rm.getPaymentSystem());
            if (operation.getDealer() == null) {
                operation.setDealer(rm.getDealer());
            }

            if (operation.getPoint() == null) {
                operation.setPoint(rm.getPoint());
            }

            // The service's own template wins when it is non-empty; otherwise the point's default
            // check template is used.
            if ((service.getCheckRender() != null) && (!service.getCheckRender().isEmpty())) {
                data.setRenderName(service.getCheckRender());
            } else {
                data.setRenderName(rm.getPointOptions().getCheckRender());
            }

            if (rm.getPointOptions() != null) {
                data.setUseFiscalDepartments(rm.getPointOptions().isUseFiscalDepartments());
                logger.info("Бить комиссию по разным отделам: " + rm.getPointOptions().isUseFiscalDepartments());

            }
        } catch (ReferenceException e) {
            // параметры не заполняем и продолжаем
        }

        // These device fields are set even if a ReferenceException stopped the block above
        // partway.
        data.setDeviceClass(deviceType.getDeviceClass());
        data.setDeviceType(deviceType);
        data.setPrinterType(getPrinterType());

        // Fiscal mode depends only on whether the printer is a KkmDriver, not on its reported
        // printer type.
        data.setFiscalMode(printer instanceof KkmDriver);
        return data;
    }

    private RenderData buildCollectionRenderData(final MoneyCollection mc) {
        final RenderData data = new RenderData();
        try {
            final ReferenceManager rm = ReferenceManager.getInstance();
            mc.setBank(rm.getBank());
            mc.setPaymentSystem(rm.getPaymentSystem());
            // Unlike operations, a collection's dealer and point are always replaced.
            mc.setDealer(rm.getDealer());
            mc.setPoint(rm.getPoint());
            // The collection template comes only from point options; if reference data fails, no
            // render name is set.
            data.setRenderName(rm.getPointOptions().getInkassRender());
       } catch (ReferenceException e) {
       }

       // Printer type is not set for collections, unlike buildRenderData.
       data.setDeviceClass(deviceType.getDeviceClass());
       data.setDeviceType(deviceType);

       data.setFiscalMode(printer instanceof KkmDriver);
       return data;
   }

    private RenderData buildCustomRenderData(final CustomData customData) {
        final RenderData data = new RenderData();
        // Custom documents have no locale, so the advertisement is always the default content.
        if (customData.getService() != null) {
            data.setAdvertisement(getAdvertisement(customData.getService().getId(), null));
        }
        try {
            final ReferenceManager rm = ReferenceManager.getInstance();
            customData.setBank(rm.getBank());
            customData.setPaymentSystem(rm.getPaymentSystem());
            customData.setDealer(rm.getDealer());
            customData.setPoint(rm.getPoint());

            // An explicit template takes priority over the service's check template; with neither,
            // no render name is set.
            if (customData.getTemplate() != null) {
                data.setRenderName(customData.getTemplate());
            } else if (customData.getService() != null) {
                data.setRenderName(customData.getService().getCheckRender());
            }
        } catch (ReferenceException e) {
        }

        data.setDeviceClass(deviceType.getDeviceClass());
        data.setDeviceType(deviceType);

        data.setFiscalMode(printer instanceof KkmDriver);
        return data;
    }

    @Override
    public final void setStatusListener(StatusListener observer) {
        // Null is ignored, and since observers is a HashSet an equal listener is kept only once.
        if (observer != null) {
            observers.add(observer);
        }
    }

    private void notifyObservers(DeviceClass deviceClass, PrinterStatus printerStatus) {
        // Called from run and also by the execute-method paths only indirectly; every status goes
        // to every registered listener.
        for (StatusListener observer : observers) {
            observer.update(deviceClass, printerStatus);
        }
    }

    @Override
    public final int getPendingCount() throws Exception {
        // Always throws; the pending count is not exposed.
        throw new UnsupportedOperationException();
    }

    @Override
    public final PrinterStatus getLastResult() {
        // Returns the status from the last idle poll, or null before the first one.
        return status;
    }

    public final void allowTimeCorrection(boolean mayCorrectTime) {
        // Only the flag is stored here; run reads it before each night-time clock check.
        this.timeCorrectionAllowed = mayCorrectTime;
    }

    public final boolean isTimeCorrectionAllowed() {
        return timeCorrectionAllowed;
    }

    private void printOnlineReport(final int number, final KkmListener listener) {
        // Only KkmOnline printers give a result. Printers that can read stored results return the
        // result for number; the others fall back to cancelCheck.
        if (printer.getPrinterType() == PrinterType.KkmOnline) {
            if (printer instanceof KkmResultReader) {
                try {
                    KkmResultReader kkm = (KkmResultReader)printer;
                    ReportResult kkmResult = kkm.readResult(number);
                    listener.onResult(kkmResult);
                } catch (IOException ex) {
                    listener.onError(ex);
                }
            } else {
                // This path ignores number.
                try {
                    KkmDriver kkm = (KkmDriver)printer;
                    ReportResult kkmResult = kkm.cancelCheck();
                    listener.onResult(kkmResult);
                } catch (IOException ex) {
                    listener.onError(ex);
                }
            }
        } else {
            listener.onComplete();
        }
    }
}
