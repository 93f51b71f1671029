/*
 * Runs a single background loop that prints queued receipts on a POS printer and gets fiscal data
 * for cash payments from a remote fiscal server client. Producers put operations, group
 * operations, money collections, custom documents and report requests into a concurrent queue, and
 * run() takes at most one item per pass while holding the lock. Before an operation is printed,
 * its payment is sent to the server. If that fails, a fiscal document is generated from the last
 * saved one, and the payment may be kept in a file-backed pending list that is resent while the
 * queue is idle. Between prints the loop polls printer status, marks it in error when the server
 * is unhealthy, and reports it to status listeners. setPrinter must be called before run;
 * otherwise run reports one fixed status and returns.
 */
package ru.torteza.hardware.device.print.queue.fserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.fs.client.ClientFactory;
import ru.torteza.fs.client.ConnectorType;
import ru.torteza.fs.client.FiscalClient;
import ru.torteza.fs.client.model.Response;
import ru.torteza.fs.client.model.payment.FiscalData;
import ru.torteza.fs.client.model.payment.FiscalResponse;
import ru.torteza.fs.client.model.payment.PaymentRequest;
import ru.torteza.fs.client.model.response.ListResponse;
import ru.torteza.fs.client.model.response.StringResponse;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.Printer2;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.checkadv.CheckAdvSelector;
import ru.torteza.hardware.device.print.kkm.KkmDriver;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.kkm.PrintRequest;
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.pos.PosPrinterDevice;
import ru.torteza.hardware.device.print.queue.DeviceInfoListener2;
import ru.torteza.hardware.device.print.queue.KkmListener;
import ru.torteza.hardware.device.print.queue.NoOpKkmListener;
import ru.torteza.hardware.device.print.queue.PrintQueue;
import ru.torteza.hardware.device.print.queue.ReportRequest;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.StatusListener;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.CheckAdv;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.service.Service;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.ThreadUtil;

/*
 * Очередь печати чеков для фискального сервера
 */

public final class FiscalPrinterQueue implements PrintQueue {

    /**
     * Pause after each report printed from memory in executeReport, before the next report is
     * fetched.
     */
    private static final int reportPauseMs = 5000;

    /**
     * Minimum gap between printer status polls on passes that find the queue empty.
     */
    private static final int receiptQueryIntervalMs = 7000;

    /**
     * Five minutes without a dequeued item must pass before pending payments are pruned and
     * resent.
     */
    private static final int staleQueueTimeoutMs = 300000;

    /**
     * Minimum gap between resends after a failed resend. It is also the base for server status
     * refresh: ten times this (10 minutes) is the status lifetime, and twice this (2 minutes) is
     * the spacing between refresh attempts.
     */
    private static final int resendIntervalMs = 60000;

    /**
     * Thirty days in milliseconds. The trailing L keeps the product in long, because 2,592,000,000
     * is above the int maximum of 2,147,483,647.
     */
    private static final long maxPaymentAgeMs = 30 * 24 * 60 * 60 * 1000L;

    /**
     * How many times one payment is sent before giving up. buildOperationRender overwrites it from
     * a dealer property and clamps it to at least 1.
     */
    private int sendAttempts = 3;

    private static final Random random = new Random();

    /**
     * Shared by all instances and configured in the constructor: exactly two fraction digits, '.'
     * as separator, no grouping, so 1234.5 becomes "1234.50" in the QR string.
     */
    private static final DecimalFormat amountFormat = new DecimalFormat();

    /**
     * Timestamp pattern for the QR string: year, month, day, a literal T, then hours and minutes.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmm");

    /**
     * Offset between a full document number and dayOfYear * 1000 + docNum. generateDocument
     * recomputes it from the last document so the offset carries over.
     */
    private int docNumSuffix;

    /**
     * Directory that holds fs.obj, the serialized last fiscal document.
     */
    private String dataPath;

    private PosPrinterDevice printer;

    private Set<StatusListener> observers;

    private FiscalClient fsClient;

    private ConcurrentLinkedQueue<Object> operationQueue;

    private Logger log;

    private Set<DeviceInfoListener2> queueListeners;

    /**
     * run() holds this monitor for each whole pass. Its wait calls act as pauses that release the
     * monitor while they last.
     */
    private final Object lock;

    /**
     * Next receipt number reported by the printer, refreshed after each print and each status
     * poll.
     */
    private short lastCheckNumber;

    /**
     * Zero means no poll yet, which forces a poll on the first idle pass.
     */
    private long lastPollTime;

    private Dealer dealer;

    /**
     * Result code of the last successful availability check. It stays null until one succeeds, and
     * isServerOk treats 0 as healthy.
     */
    private Short serverStatus;

    /**
     * Time of the last successful availability check; used for the 10- and 11-minute age tests.
     */
    private long statusTime;

    /**
     * Time of the last availability attempt, successful or not. It spaces refresh attempts 2
     * minutes apart.
     */
    private long statusRequestTime;

    /**
     * Set whenever an item is dequeued, so idle pruning and resending wait staleQueueTimeoutMs
     * after the last print.
     */
    private long lastPrintTime;

    /**
     * Updated only when a resend fails, so after a success the next pending payment may go out on
     * the very next idle pass.
     */
    private long lastResendTime;

    /**
     * Last fiscal document. It is read from fs.obj or replaced by a generated placeholder, and it
     * serves as the template and numbering base for generated documents.
     */
    private FiscalData lastDocument;

    /**
     * When true, an unhealthy server turns the polled printer status into an error. It starts
     * true, and updateDealerSettings only ever sets it to false.
     */
    private boolean blockOnError;

    /**
     * Null when the terminal directory is unknown or the file cannot be prepared; pending payments
     * then live only in memory.
     */
    private File queueFile;

    /**
     * FIFO of payment requests waiting to be resent. The head is retried, and the whole list is
     * rewritten to queueFile after every change.
     */
    private LinkedList<PaymentRequest> pendingPayments;

    /**
     * Taken from the printer's device info in setPrinter; the render builders need it, so
     * setPrinter must come first.
     */
    private DeviceType deviceType;

    /**
     * Dealer flag. When true, operations are printed even while the last status is not ready, and
     * together with sendOnError it turns on forceSend.
     */
    private boolean fqueueOnError;

    /**
     * Last polled printer status; null until the first idle poll.
     */
    private PrinterStatus deviceStatus;

    private boolean sendOnError;

    /**
     * Reset at the start of every pass. When true, sendOperationToFs only queues the payment, so a
     * generated document is printed.
     */
    private boolean forceSend;

    /**
     * Restores the last fiscal document, resolves the pending-queue file, configures the shared
     * amount format and loads any unsent payments.
     */
    public FiscalPrinterQueue(String dataPath) {
        super();
        if (dataPath == null)
            throw new NullPointerException("DataPath");
        this.dataPath = dataPath;
        observers = new HashSet<StatusListener>();
        operationQueue = new ConcurrentLinkedQueue<Object>();
        queueListeners = new HashSet<DeviceInfoListener2>();
        lock = new Object();
        log = Logger.getLogger("print");
        log.setAdditivity(false);
        try {
            // Restoring the last document lets generated documents continue its numbering and
            // device fields after a restart.
            try (FileInputStream fileIs = new FileInputStream(this.dataPath + "/fs.obj");
                 ObjectInputStream objectOs = new ObjectInputStream(fileIs)) {
                lastDocument = (FiscalData) objectOs.readObject();
                log.info("Read data: " + lastDocument);
            }
        } catch (Exception ex) {
            log.error("Error on read document", ex);
            // Fallback when fs.obj is missing or unreadable: a random suffix and a placeholder
            // document with number 1. For example, day 45 and suffix 7 give a full number of 1000
            // * 45 + 1 + 7 = 45008.
            docNumSuffix = random.nextInt(Integer.MAX_VALUE);
            int docNumFull = 1000 * getDayOfYear() + 1 + docNumSuffix;
            lastDocument = new FiscalData("", "", "", "", "", "", new Date(), 1, 1, "", "", docNumFull);
        }
        // Default before dealer settings are read; only a dealer property can turn it off.
        blockOnError = true;
        String termDir = SystemProperties.getTerminalDir();
        if (termDir == null) {
            log.error("Не найдено системное свойство terminal.dir");
        } else {
            try {
                // The queue file is <terminal dir>/data/fiscal_queue.obj. Any failure leaves it
                // null, so saves are skipped and only an in-memory list is used.
                queueFile = FileUtil.ensureFile(
                        SystemProperties.getTerminalDir() + File.separator + "data" + File.separator +
                                "fiscal_queue.obj");
            } catch (Exception ex) {
                log.error(ex, ex);
                queueFile = null;
            }
        }
        amountFormat.setMaximumFractionDigits(2);
        amountFormat.setMinimumFractionDigits(2);

        DecimalFormatSymbols symbols = amountFormat.getDecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        amountFormat.setDecimalFormatSymbols(symbols);
        amountFormat.setGroupingUsed(false);

        // Must run after queueFile is resolved, because it reads from that file.
        loadPendingPayments();
    }

    /**
     * Accepts only POS printers. The device type comes from an enum valueOf on the device info
     * string, which throws IllegalArgumentException for an unknown name.
     */
    @Override
    public void setPrinter(Printer2 printer) {
        if (printer == null)
            throw new NullPointerException("Нуждаюсь в printer");
        if (printer.getPrinterType() != PrinterType.PosPrinter)
            throw new IllegalArgumentException("Очередь печати обслуживает только pos-принтеры");
        this.printer = (PosPrinterDevice) printer;
        deviceType = DeviceType.valueOf(printer.getDeviceInfo().getDeviceType());
    }

    /**
     * Each pass refreshes server status and dealer settings, then, under the lock, either prints
     * one queued item or polls status and maintains the pending payments. A pass always ends with
     * short waits.
     */
    @Override
    public void run() {
        log.info("Start thread");
        log.info("Handler: FiscalPrinterQueue");
        if (printer == null) {
            notifyObservers(DeviceClass.FiscalPrinter, new PrinterStatus(false, true, false, false));
            log.info("Stop thread");
            return;
        }
        int errCount = 0;
        while (!Thread.currentThread().isInterrupted()) {
            // Throttled internally, so most passes return immediately.
            updateServerStatus();
            try {
                // Also creates the fiscal client on the first pass, so fsClient stays null until
                // this succeeds. A ReferenceException is swallowed so the loop keeps running.
                updateDealerSettings();
            } catch (IOException e) {
                log.error(e, e);
            } catch (ReferenceException ignored) {
            }
            synchronized (lock) {
                try {
                    try {
                        // The item leaves the queue before printing; an item skipped or failed
                        // below is not put back.
                        Object lastOperation = operationQueue.poll();
                        forceSend = false;
                        // An offline printer is connected and disconnected once to initialize it,
                        // then its info, tagged as a fiscal printer with proto FS, goes to every
                        // info listener. An IOException here lands in the port-error handler.
                        if (!printer.isOnline()) {
                            log.info("Пробую открыть порт");
                            printer.connect();
                            log.info("Порт успешно открыт. Инициализирую устройство");
                            printer.disconnect();
                            log.info("Устройство инициализировано. Отправляю info");
                            DeviceInfo info = printer.getDeviceInfo();
                            info.setDeviceClass(DeviceClass.FiscalPrinter.getCode());
                            info.setProto("FS");
                            for (DeviceInfoListener2 infoListener : queueListeners) {
                                infoListener.onDeviceInfo(printer.getDeviceInfo());
                            }
                            log.info("Успех");
                        }
                        if (lastOperation != null) {
                            lastPrintTime = System.currentTimeMillis();
                            log.info("Запрашиваю статус принтера");
                            // Skips only Operation items, groups included, when queueing on error
                            // is off and the last known status is not ready. The skipped item is
                            // not printed and not re-queued.
                            if (!fqueueOnError && deviceStatus != null && !deviceStatus.isReady() &&
                                    lastOperation instanceof Operation) {
                                log.info("Принтер в ошибке, не посылаем на печать");
                            } else {
                                // With both dealer flags on, the payment is only queued for resend
                                // instead of being sent now.
                                if (fqueueOnError && sendOnError) {
                                    forceSend = true;
                                }
                                printAndWait(lastOperation);
                            }
                            lock.wait(2000);
                        } else {
                            // Polls status at most once every receiptQueryIntervalMs, and
                            // immediately when nothing has been polled yet.
                            if (lastPollTime == 0 || System.currentTimeMillis() - lastPollTime > receiptQueryIntervalMs) {
                                lastCheckNumber = printer.getStatusCode();
                                log.debug("Получен следующий номер чека: " + lastCheckNumber);
                                lastPollTime = System.currentTimeMillis();
                                PrinterStatus status = null;
                                int attempt = 0;
                                // Rereads the renderer status up to 4 times while it is not ready
                                // but the previous status was ready, waiting 1500 ms before each
                                // of the first three rereads. A ready-to-not-ready change must
                                // therefore last about 4500 ms before it is reported. The first
                                // read always happens, so status is never null afterwards.
                                while (attempt < 4 && !(status = printer.getRenderer()).isReady() &&
                                        deviceStatus != null && deviceStatus.isReady()) {
                                    if (attempt != 3) lock.wait(1500);
                                    attempt++;
                                }
                                // An unknown server status counts as healthy here, so only a known
                                // bad or stale status blocks printing.
                                boolean serverOk = isServerOk();
                                if (!serverOk && blockOnError && !status.isError()) {
                                    log.info("Сервер в ошибке, помечаю принтер в ошибку");
                                    status.setError(true);
                                }
                                // deviceStatus is replaced only on change, but observers are
                                // notified on every poll.
                                if (!status.equals(deviceStatus)) {
                                    log.debug("Текущий статус: " + status);
                                    deviceStatus = status;
                                }
                                notifyObservers(DeviceClass.FiscalPrinter, status);
                                // Only a completed poll clears the port-error counter.
                                errCount = 0;
                            }
                            if (System.currentTimeMillis() - lastPrintTime > staleQueueTimeoutMs) {
                                List<PaymentRequest> removes = new LinkedList<PaymentRequest>();
                                for (PaymentRequest paymentRequest : pendingPayments) {
                                    // A payment with no point time counts as time 0, so it is
                                    // always older than 30 days and gets removed.
                                    long oldTime = paymentRequest.getPointTime() != null ? paymentRequest.getPointTime().getTime() : 0L;
                                    if (System.currentTimeMillis() - oldTime > FiscalPrinterQueue.maxPaymentAgeMs) {
                                        log.info("Таймаут переотправки платежа. Удаляю из очереди. " + paymentRequest);
                                        removes.add(paymentRequest);
                                        notifyError("FS: " + paymentRequest.getAccount() + "-> Timeout resend payment. Remove from queue.");
                                    }
                                }
                                if (!removes.isEmpty()) {
                                    pendingPayments.removeAll(removes);
                                    savePendingPayments();
                                }
                                // Only the head of the list is resent, once per idle pass. A
                                // failure delays the next try by resendIntervalMs; a success does
                                // not.
                                if (!pendingPayments.isEmpty() &&
                                        System.currentTimeMillis() - lastResendTime > resendIntervalMs) {
                                    final PaymentRequest paymentRequest = pendingPayments.get(0);
                                    try {
                                        log.info("Отправляю платеж из очереди: " + paymentRequest);
                                        FiscalResponse doc = fsClient.pay(paymentRequest);
                                        log.info("Получен ответ: " + doc);
                                        // A non-zero code becomes an IOException so it shares the
                                        // failure path and the payment stays queued.
                                        if (doc.getCode() != 0)
                                            throw new IOException("Код ответа: " + doc.getCode());
                                        log.info("Платеж успешно отправлен. Удаляю из очереди: " + doc);
                                        pendingPayments.remove(paymentRequest);
                                        savePendingPayments();
                                    } catch (Exception e) {
                                        log.error("Ошибка при получении ответа: ", e);
                                        lastResendTime = System.currentTimeMillis();
                                    }
                                }
                            }
                        }
                        lock.wait(50);
                    } catch (IOException e) {
                        lock.wait(3000);
                        log.error("Ошибка при работе с портом", e);
                        printer.cancel();
                        if (errCount == 3) {
                            log.error("Слишком много ошибок, отсылаю ошибочный статус на cервер");
                            PrinterStatus status = new PrinterStatus();
                            status.setOnline(false);
                            notifyObservers(DeviceClass.FiscalPrinter, status);
                        }
                        if (errCount < 10)
                            errCount++;
                    }
                    lock.wait(300);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        printer.cancel();
        log.info("Stop thread");
    }

    /**
     * Prints one item, waits 4 s on the lock (releasing it meanwhile), then reads the printer's
     * next receipt number.
     */
    private void printAndWait(Object lastOperation) throws IOException, InterruptedException {
        printDocument(lastOperation);
        lock.wait(4000);
        lastCheckNumber = printer.getStatusCode();
        log.debug("Получен следующий номер чека: " + lastCheckNumber);
    }

    /**
     * Null operations are ignored; others are printed later by run in FIFO order.
     */
    @Override
    public void enqueue(Operation op) {
        if (op == null)
            return;
        log.info("Добавлен новый платеж " + op);
        operationQueue.add(op);
    }

    @Override
    public void enqueueGroup(GroupOperation groupOp) {
        if (groupOp == null)
            return;
        log.info("Добавлен новый платеж " + groupOp);
        operationQueue.add(groupOp);
    }

    @Override
    public void enqueueMoneyCollection(MoneyCollection moneyCollection) {
        if (moneyCollection == null)
            return;
        log.info("Добавлена новая инкассация " + moneyCollection);
        operationQueue.add(moneyCollection);
    }

    /**
     * Unlike the other enqueue methods, there is no null check here; ConcurrentLinkedQueue.add
     * throws NullPointerException for null.
     */
    @Override
    public void enqueueCustomData(CustomData customData) {
        log.info("Добавлен новый произвольный документ " + customData);
        operationQueue.add(customData);
    }

    /**
     * Throws NullPointerException for a request without an operation (and for a null request)
     * instead of queueing it.
     */
    @Override
    public void enqueueReport(ReportRequest request) {
        if (request.getOperation() == null)
            throw new NullPointerException();
        log.info("Необходима печать отчета: " + request);
        operationQueue.add(request);
    }

    /**
     * Only logs; nothing is queued for this request type.
     */
    @Override
    public void enqueueKkm(PrintRequest request) {
        log.info("Необходима печать последних Z-отчетов: " + request);
        log.info("Для фискального сервера данный вид операции не поддерживается");
    }

    /**
     * Runs on the caller's thread without the queue or the lock, and handles only FormReportZMem.
     * For each unprinted report number from the server, it fetches a Base64 image, writes it raw
     * to the printer connection, cuts the paper, marks the report printed and pauses. Any null or
     * non-zero response returns an error at once, and reports already marked printed stay marked.
     * An IOException becomes -100; other exceptions propagate.
     */
    @Override
    public ReportResult executeReport(ReportRequest request) throws Exception {
        log.info("reportAndWait: " + request);
        if (request.getOperation() == KkmOperation.FormReportZMem) {
            try {
                ListResponse drur = fsClient.getUnprintedReports();
                if (drur == null) {
                    return new ReportResult(-100, true, "Ошибка фискального сервера");
                }
                if (drur.getCode() != 0) {
                    log.info(drur.getMessage());
                    return new ReportResult(drur.getCode(), true, "Ошибка фискального сервера");
                }
                log.info(drur.getMessage());
                log.info("Список отчетов: " + drur.getData());
                // The list data is cast to report numbers without a check.
                for (Integer nnm : (List<Integer>) (List) drur.getData()) {
                    log.info("Получаю отчет по номеру: " + nnm);
                    StringResponse drr = fsClient.getReportData(nnm);
                    if (drr == null) {
                        return new ReportResult(-100, true, "Ошибка фискального сервера");
                    }
                    if (drr.getCode() != 0) {
                        log.info(drur.getMessage());
                        return new ReportResult(drr.getCode(), true, "Ошибка фискального сервера");
                    }
                    log.info(drur.getMessage());
                    log.info("Образ отчета: " + drr.getCode() + ", " + drr.getData());
                    byte[] image = Base64.decodeBase64(drr.getData());
                    log.info("Размер отчета в байтах=" + image.length);

                    // Writes in 200-byte chunks with 100 ms pauses. For 450 bytes, two full chunks
                    // cover offsets 0-399, and the remaining 50 bytes go out in a separate array.
                    int c = 0;
                    int dataSize = 200;
                    byte[] temp = new byte[dataSize];
                    while (c < image.length / dataSize) {
                        log.info("Load pie " + c);
                        System.arraycopy(image, c * dataSize, temp, 0, dataSize);
                        printer.getConnection().write(temp);
                        Thread.sleep(100);
                        c++;
                    }
                    if (image.length % dataSize != 0) {
                        log.info("Load last pie ");
                        temp = new byte[image.length % dataSize];
                        System.arraycopy(image, c * dataSize, temp, 0, temp.length);
                        printer.getConnection().write(temp);
                        Thread.sleep(100);
                    }
                    log.info("Cut paper");
                    printer.getApi().getApi().cut();
                    log.info("Отправляем на сервер успешный статус");
                    Response rr = fsClient.setReportPrinted(nnm);
                    log.info("Результат: " + rr);
                    if (rr == null) {
                        return new ReportResult(-100, true, "Ошибка фискального сервера");
                    }
                    if (rr.getCode() != 0) {
                        log.info(rr.getMessage());
                        return new ReportResult(rr.getCode(), true, "Ошибка фискального сервера");
                    }
                    log.info("Sleep 5 seconds");
                    Thread.sleep(reportPauseMs);
                }
                return new ReportResult(0, false, "Успех");
            } catch (IOException e) {
                log.error(e, e);
                return new ReportResult(-100, true, "Ошибка при сетевом взаимодействии");
            }
        }
        log.info("Поддерживается только операция снятия из памяти");
        return new ReportResult(-100, true, "Для фискального сервера данный вид операции не поддерживается");
    }

    /**
     * Only logs; nothing is queued.
     */
    @Override
    public void enqueueKkmOperation(ReportByDate report) {
        log.info("report: " + report);
    }

    @Override
    public ReportResult executeKkmOperation(ReportByDate report) throws Exception {
        log.info("reportAndWait: " + report);
        log.info("Для фискального сервера данный вид операции не поддерживается");
        return new ReportResult(-1, true, "Для фискального сервера данный вид операции не поддерживается");
    }

    @Override
    public short getStatusCode() {
        return printer.getStatusCode();
    }

    /**
     * Reports KkmOnline even though setPrinter accepts only POS printers.
     */
    @Override
    public PrinterType getPrinterType() {
        return PrinterType.KkmOnline;
    }

    /**
     * Adds without a null check; listeners are kept in a set, so adding the same listener twice
     * has no effect.
     */
    @Override
    public void setDeviceInfoListener(DeviceInfoListener2 listener) {
        queueListeners.add(listener);
    }

    /**
     * Null listeners are ignored; duplicates collapse in the set.
     */
    @Override
    public void setStatusListener(StatusListener listener) {
        if (listener != null)
            observers.add(listener);
    }

    private void notifyObservers(DeviceClass deviceClass, PrinterStatus status) {
        for (StatusListener listener : observers)
            listener.update(deviceClass, status);
    }

    /**
     * Dispatches on the runtime type. GroupOperation must be an Operation, since buildRenderData
     * accepts it, so it is tested first to reach printOperation with the group type. Unknown types
     * are only logged.
     */
    private void printDocument(Object lastOperation) throws IOException {
        log.info("Извлекли следующий чек из очереди. Отправили устройству");
        if (lastOperation instanceof GroupOperation) {
            GroupOperation groupOp = (GroupOperation) lastOperation;
            printer.printOperation(groupOp, buildRenderData(groupOp));
        } else if (lastOperation instanceof Operation) {
            Operation op = (Operation) lastOperation;
            printer.printOperation(op, buildRenderData(op));
        } else if (lastOperation instanceof CustomData) {
            CustomData customData = (CustomData) lastOperation;
            printer.printCustom(customData, buildCustomRender(customData));
        } else if (lastOperation instanceof MoneyCollection) {
            MoneyCollection moneyCollection = (MoneyCollection) lastOperation;
            printer.printMoney(moneyCollection, buildCollectionRender(moneyCollection));
        } else if (lastOperation instanceof ReportRequest) {
            ReportRequest report = (ReportRequest) lastOperation;
            KkmListener reportListener = report.getListener() != null ? report.getListener() : new NoOpKkmListener();
            sendReportRequest(report, reportListener);
        } else if (lastOperation instanceof ReportByDate) {
            ReportByDate reportByDate = (ReportByDate) lastOperation;
            KkmListener reportListener = reportByDate.getListener() != null ? reportByDate.getListener() : new NoOpKkmListener();
            sendRbdRequest(reportByDate, reportListener);
        } else {
            log.error("Неизветный тип объекта для печати");
        }
        log.info("Печать завершена");
    }

    /**
     * Fiscal data is attached only when needsFiscal agrees. If the server gives none, a document
     * is generated from the income sum, persisted to fs.obj and flagged with fakeFD for the
     * renderer.
     */
    private RenderData buildRenderData(Operation op) {
        RenderData rd = buildOperationRender(op.getService(), op);
        if (needsFiscal(op)) {
            Map<String, Object> additional = new HashMap<String, Object>();
            FiscalData fiscalData = sendOperationToFs(op);
            if (fiscalData == null) {
                fiscalData = generateDocument(op.getSumResult().getIncome().getSum());
                saveDocument(fiscalData);
                additional.put("fakeFD", Boolean.TRUE);
            }
            additional.put("fiscalData", fiscalData);
            rd.setAdditional(additional);
        }
        return rd;
    }

    /**
     * Fills the operation with reference data and picks the template: the service's own non-empty
     * check render first, else the point options' render. It also reloads sendAttempts from the
     * dealer. A ReferenceException leaves the render data partly filled.
     */
    private RenderData buildOperationRender(Service service, Operation operation) {
        RenderData data = new RenderData();
        data.setAdvertisement(getAdvertisement(service.getId(), operation.getLocale()));
        String attempts = null;
        try {
            ReferenceManager references = ReferenceManager.getInstance();
            operation.setBank(references.getBank());
            operation.setPaymentSystem(references.getPaymentSystem());
            if (operation.getDealer() == null)
                operation.setDealer(references.getDealer());
            if (operation.getPoint() == null)
                operation.setPoint(references.getPoint());
            if (service.getCheckRender() != null && !service.getCheckRender().isEmpty()) {
                data.setRenderName(service.getCheckRender());
            } else if (references.getPointOptions() != null) {
                data.setRenderName(references.getPointOptions().getCheckRender());
            }
            if (references.getPointOptions() != null) {
                data.setUseFiscalDepartments(references.getPointOptions().isUseFiscalDepartments());
            }
            log.info("Бить комиссию по разным отделам: " + (references.getPointOptions() != null &&
                    references.getPointOptions().isUseFiscalDepartments()));
            // For example, "0" parses to 0 and is clamped to 1. "abc" throws before the clamp and
            // leaves the previous value.
            attempts = references.getDealer().getProperties().get("fserver.g2.send.attemps");
            if (attempts != null && !attempts.isEmpty()) {
                sendAttempts = Integer.parseInt(attempts);
            }
            sendAttempts = sendAttempts > 0 ? sendAttempts : 1;
        } catch (NumberFormatException e) {
            log.warn("Error on parse attempts: " + e.getMessage() + ", value=" + attempts);
        } catch (ReferenceException ignored) {
        }
        // A copy keeps the device's own class; an original is rendered as RemotePrinter.
        if (operation.isCopy()) {
            data.setDeviceClass(deviceType.getDeviceClass());
        } else {
            data.setDeviceClass(DeviceClass.RemotePrinter);
        }
        data.setDeviceType(deviceType);
        data.setPrinterType(PrinterType.KkmOnline);
        data.setFiscalMode(true);
        return data;
    }

    /**
     * Returns the advertisement text for the locale's language code, falling back to the default
     * content; null when no advertisement is selected for the service.
     */
    private String getAdvertisement(int serviceId, Locale locale) {
        CheckAdv advertisement = CheckAdvSelector.selectAdv(serviceId);
        log.info("Извлечено рекламное сообщение: " + advertisement);
        String advMessage = null;
        if (advertisement != null) {
            if (locale != null) {
                advMessage = advertisement.getLangs().get(locale.getLanguage());
            }
            if (advMessage != null) {
                return advMessage;
            } else {
                return advertisement.getContent();
            }
        } else {
            return null;
        }
    }

    /**
     * Fiscal mode is on only when the printer object is also a KkmDriver. A ReferenceException
     * leaves the render name unset.
     */
    private RenderData buildCollectionRender(MoneyCollection collection) {
        RenderData data = new RenderData();
        try {
            ReferenceManager references = ReferenceManager.getInstance();
            collection.setBank(references.getBank());
            collection.setPaymentSystem(references.getPaymentSystem());
            collection.setDealer(references.getDealer());
            collection.setPoint(references.getPoint());
            data.setRenderName(references.getPointOptions().getInkassRender());
        } catch (ReferenceException ignored) {
        }
        data.setDeviceClass(deviceType.getDeviceClass());
        data.setDeviceType(deviceType);
        data.setFiscalMode(printer instanceof KkmDriver);
        return data;
    }

    /**
     * Printer types other than Kkm and KkmOnline complete at once. Otherwise each listed operation
     * maps to one KkmDriver call, and the result goes to the listener; it is null for unlisted
     * operations. An IOException is handed to onError.
     */
    private void sendReportRequest(ReportRequest request, KkmListener listener) {
        if (printer.getPrinterType() != PrinterType.Kkm && printer.getPrinterType() != PrinterType.KkmOnline) {
            listener.onComplete();
            return;
        }
        try {
            KkmDriver kkm = (KkmDriver) printer;
            ReportResult result = null;
            switch (request.getOperation()) {
                case FormReportX: {
                    result = kkm.openShift();
                    break;
                }
                case FormReportZ: {
                    result = kkm.closeShift();
                    break;
                }
                case CloseReportZToMem: {
                    result = kkm.printXReport();
                    break;
                }
                case FormReportZMem: {
                    result = kkm.cancelCheck();
                    break;
                }
            }
            log.info("result=" + result);
            listener.onResult(result);
        } catch (IOException e) {
            listener.onError(e);
        }
    }

    /**
     * A template on the custom data wins over the service's check render. The advertisement is
     * chosen without a locale, so the default content is used.
     */
    private RenderData buildCustomRender(CustomData customData) {
        RenderData data = new RenderData();
        if (customData.getService() != null)
            data.setAdvertisement(getAdvertisement(customData.getService().getId(), null));
        try {
            ReferenceManager references = ReferenceManager.getInstance();
            customData.setBank(references.getBank());
            customData.setPaymentSystem(references.getPaymentSystem());
            customData.setDealer(references.getDealer());
            customData.setPoint(references.getPoint());
            if (customData.getTemplate() != null) {
                data.setRenderName(customData.getTemplate());
            } else if (customData.getService() != null) {
                data.setRenderName(customData.getService().getCheckRender());
            }
        } catch (ReferenceException ignored) {
        }
        data.setDeviceClass(deviceType.getDeviceClass());
        data.setDeviceType(deviceType);
        data.setFiscalMode(printer instanceof KkmDriver);
        return data;
    }

    /**
     * Passes the negation of isDetailed to the driver. A printer that is not a KkmDriver completes
     * the listener without a result.
     */
    private void sendRbdRequest(ReportByDate rbd, KkmListener listener) {
        if (printer instanceof KkmDriver) {
            try {
                KkmDriver kkm = (KkmDriver) printer;
                listener.onResult(kkm.requestReportByDate(rbd.getBegin(), rbd.getEnd(), !rbd.isDetailed(), null));
            } catch (IOException e) {
                listener.onError(e);
            }
        } else {
            listener.onComplete();
        }
    }

    /**
     * Refreshes when the status is unknown or older than 10 minutes, but attempts are spaced at
     * least 2 minutes apart. Up to 5 immediate tries are made. When all fail, only
     * statusRequestTime moves and the old serverStatus is kept. Status got at T is refreshed after
     * T+600 s; if that fails at T+601 s, the next try is after T+721 s.
     */
    private void updateServerStatus() {
        if (fsClient == null)
            return;
        if ((serverStatus == null || System.currentTimeMillis() - statusTime > resendIntervalMs * 10) &&
                System.currentTimeMillis() - statusRequestTime > resendIntervalMs * 2) {
            int attempts = 0;
            while (attempts < 5) {
                log.info("Запрашиваем статус фискального сервера");
                try {
                    Response devicesAvailable = fsClient.checkAvailability();
                    serverStatus = devicesAvailable.getCode();
                    log.info("Статус сервера: " + serverStatus);
                    statusTime = statusRequestTime = System.currentTimeMillis();
                    return;
                } catch (Exception e) {
                    log.error("Ошибка при обмене", e);
                }
                attempts++;
            }
            statusRequestTime = System.currentTimeMillis();
        }
    }

    /**
     * False without a client. True while the status is still unknown. False when the code is
     * non-zero or the last success is 660000 ms (11 minutes) or more ago.
     */
    private boolean isServerOk() {
        if (fsClient == null)
            return false;
        return !(serverStatus != null &&
                (serverStatus != 0 || System.currentTimeMillis() - statusTime >= 660000L));
    }

    /**
     * Builds the payment request and tries to send it. It returns the server's fiscal data, or
     * null when forced queueing, a non-zero code or exhausted retries leave none, and the caller
     * then generates a document.
     */
    private FiscalData sendOperationToFs(Operation op) {
        log.info("Отправляю операцию на фискальный сервер: " + op);
        PaymentRequest paymentRequest;
        if (op.getSumResult().getCashLess() != null && !op.getSumResult().getCashLess().isEmpty()) {
            paymentRequest = new PaymentRequest(
                    op.getCheckNumber(), op.getService().getId(), op.getService().getName(),
                    op.getService().getProperties().get("fserver.g2.group.service"), op.getForm().get("id1"),
                    op.getSumResult().getCash().getBasicSum(),
                    op.getSumResult().getCash().getBasicSum(), 0, 0,
                    op.getDate(), op.geteCheckAddress()
            );
        } else {
            // Cash case: income, out, income minus out minus change, and change. For example,
            // income 500, out 450 and change 20 give 30.
            paymentRequest = new PaymentRequest(
                    op.getCheckNumber(), op.getService().getId(), op.getService().getName(),
                    op.getService().getProperties().get("fserver.g2.group.service"), op.getForm().get("id1"),
                    op.getSumResult().getIncome().getBasicSum(), op.getSumResult().getOut().getBasicSum(),
                    op.getSumResult().getIncome()
                            .sub(op.getSumResult().getOut())
                            .sub(op.getSumResult().getChange())
                            .getBasicSum(),
                    op.getSumResult().getChange().getBasicSum(),
                    op.getDate(), op.geteCheckAddress()
            );
        }
        if (forceSend) {
            pendingPayments.add(paymentRequest);
            savePendingPayments();
            return null;
        }
        int attempts = 0;
        long startTimestamp = System.currentTimeMillis();
        while (attempts < sendAttempts) {
            try {
                FiscalResponse doc = fsClient.pay(paymentRequest);
                log.info("Получен ответ: " + doc);
                // A non-zero code ends at once, with no retry and no queueing.
                if (doc.getCode() != 0) {
                    return null;
                }
                try {
                    // The server's document is written to fs.obj; the in-memory lastDocument is
                    // not replaced here.
                    saveDocument(doc.getData());
                } catch (Exception e) {
                    log.info("Ошибка при конвертации", e);
                }
                return doc.getData();
            } catch (Exception e) {
                log.error("Ошибка при получении ответа: ", e);
                // Only after the last failed attempt is an error event raised and, if resending is
                // enabled, the payment queued. The 5 s sleep also follows the last attempt, so 3
                // attempts take at least 15 s.
                if (attempts == sendAttempts - 1) {
                    notifyError("FS: " + op.getForm().get("id1") + "-> ex:" + e.getMessage() +
                            ", timeout:" + (System.currentTimeMillis() - startTimestamp));
                    if (!SystemProperties.isFqueueResend()) {
                        log.info("Досылка платежей выключена");
                    } else {
                        pendingPayments.add(paymentRequest);
                        savePendingPayments();
                    }
                }
                ThreadUtil.sleep(5000);
            }
            attempts++;
        }
        return null;
    }

    /**
     * Builds a placeholder document with the last document's device fields, the next document
     * number, a random hash and a QR string, and makes it the new lastDocument. For example, a
     * last full number 45007 on day 45 with docNum 5 gives suffix 2; on day 46, docNum 6 gives 46
     * * 1000 + 6 + 2 = 46008.
     */
    private FiscalData generateDocument(double sum) {
        int day = getDayOfYear();
        int docNum = lastDocument.getDocNum() + 1;
        docNumSuffix = calcDocNumSuffix(lastDocument.getDocNumFull(), getDayOfYear(lastDocument.getDocTime()),
                lastDocument.getDocNum());
        int docNumFull = day * 1000 + docNum + docNumSuffix;
        Date date = new Date();
        String docHash = generateDocHash();
        String qrString = buildQrString(date, sum, lastDocument.getDeviceFsNum(), docNumFull, docHash);
        FiscalData doc =
                new FiscalData(lastDocument.getDeviceType(), lastDocument.getDeviceFactoryNumber(),
                        lastDocument.getDeviceRegNumber(), lastDocument.getDeviceFsNum(), lastDocument.getTaxNum(),
                        lastDocument.getSite(), date, lastDocument.getDocNum() + 1, lastDocument.getDocShift(),
                        docHash, qrString, docNumFull);
        lastDocument = doc;
        log.info("Сгенерирован документ: " + doc);
        return doc;
    }

    /**
     * Day of the year for the current date.
     */
    private static int getDayOfYear() {
        return getDayOfYear(null);
    }

    /** Day of the year of the given date, or of today when the date is null. */
    private static int getDayOfYear(Date date) {
        GregorianCalendar ca = new GregorianCalendar();
        if (date != null) {
            ca.setTime(date);
        }
        return ca.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * %10d left-pads the random number with spaces to width 10.
     */
    private static String generateDocHash() {
        return String.format("%10d", random.nextInt(Integer.MAX_VALUE));
    }

    /**
     * Inverse of the full-number formula: docNumFull = day * 1000 + docNum + suffix.
     */
    private static int calcDocNumSuffix(int docNumFull, int day, int docNum) {
        return docNumFull - (day * 1000 + docNum);
    }

    /**
     * Joins time, two-decimal sum, storage number, full document number, hash and a fixed n=1 into
     * a query-style string. A sum of 99.5 appears as s=99.50.
     */
    private String buildQrString(Date date, double sum, String fsNum, int docNumFull, String docHash) {
        return "t=" + timeFormat.format(date) + "&s=" + amountFormat.format(sum) +
                "&fn=" + fsNum + "&i=" + docNumFull + "&fp=" + docHash + "&n=1";
    }

    /**
     * Sends the text as an error event to every status listener.
     */
    private void notifyError(String comment) {
        for (StatusListener listener : observers) {
            listener.errorEvent(comment);
        }
    }

    /**
     * Creates the client once with the PRODUCTION connector; if creation throws, the next pass
     * tries again. Dealer flags are reread only when the dealer differs by equals. fqueueOnError
     * is recomputed each time, blockOnError is only ever cleared and sendOnError only ever set, so
     * a later dealer without those properties keeps the earlier values.
     */
    private void updateDealerSettings() throws IOException, ReferenceException {
        if (fsClient == null) {
            String fserverType = "PRODUCTION";
            fsClient = ClientFactory.createClient(
                    ConnectorType.valueOf(fserverType),
                    new ru.torteza.hardware.device.print.queue.fiscal.AuthParamsProducerImpl(),
                    new ru.torteza.hardware.device.print.queue.fiscal.RalriroParamsProducerImpl()
            );
            log.info("Клиент фискального сервера успешно создан");
        }
        Dealer curDealer = ReferenceManager.getInstance().getDealer();
        if (curDealer == null) {
            return;
        }
        if (!curDealer.equals(dealer)) {
            dealer = curDealer;
            log.info(dealer.getProperties());
            fqueueOnError = "true".equalsIgnoreCase(dealer.getProperties().get("fserver.fqueue-on-error"));
            String blockOnErrorValue = dealer.getProperties().get("fserver.block-on-error");
            if ("false".equals(blockOnErrorValue)) {
                blockOnError = false;
            }
            if (dealer.getProperties().containsKey("fserver.g2.send.on_error") &&
                    "false".equalsIgnoreCase(dealer.getProperties().get("fserver.g2.send.on_error"))) {
                sendOnError = true;
            }
            log.info("Fiscal queue on error: " + fqueueOnError);
            log.info("Block on error: " + blockOnError);
            log.info("Send on error: " + sendOnError);
        }
    }

    /**
     * Overwrites fs.obj; failures are only logged.
     */
    private void saveDocument(FiscalData doc) {
        try (FileOutputStream fileIs = new FileOutputStream(dataPath + "/fs.obj");
             ObjectOutputStream objectOs = new ObjectOutputStream(fileIs)) {
            objectOs.writeObject(doc);
        } catch (Exception ex) {
            log.error("Can't write " + doc, ex);
        }
    }

    /**
     * Same restore-or-fallback sequence as the constructor, including a new random suffix on
     * failure.
     */
    private void loadDocument() {
        try (FileInputStream fileIs = new FileInputStream(dataPath + "/fs.obj");
             ObjectInputStream objectOs = new ObjectInputStream(fileIs)) {
            lastDocument = (FiscalData) objectOs.readObject();
            log.info("Read data: " + lastDocument);
        } catch (Exception ex) {
            log.error("Error on read document", ex);
            docNumSuffix = random.nextInt(Integer.MAX_VALUE);
            int docNumFull = 1000 * getDayOfYear() + 1 + docNumSuffix;
            lastDocument = new FiscalData("", "", "", "", "", "", new Date(), 1, 1, "", "", docNumFull);
        }
    }

    /**
     * An empty or unreadable file, or an object that is not a LinkedList, is logged or ignored and
     * leaves a fresh empty list.
     */
    private void loadPendingPayments() {
        log.info("*************** Начинаю чтение неотправленных платежей ***************");
        if (queueFile != null) {
            try (FileInputStream fileIs = new FileInputStream(queueFile);
                 ObjectInputStream objectOs = new ObjectInputStream(fileIs)) {
                Object value = objectOs.readObject();
                if (value instanceof LinkedList) {
                    //noinspection unchecked
                    pendingPayments = (LinkedList<PaymentRequest>) value;
                }
            } catch (Exception e) {
                log.info(e.getMessage());
            }
        }
        if (pendingPayments == null) {
            pendingPayments = new LinkedList<PaymentRequest>();
        }
        log.info("********************* Закончил чтение *********************");
    }

    /**
     * Rewrites the whole list on every call; does nothing when there is no queue file.
     */
    private void savePendingPayments() {
        if (queueFile == null)
            return;
        try (FileOutputStream fileIos = new FileOutputStream(queueFile);
             ObjectOutputStream objectOs = new ObjectOutputStream(fileIos)) {
            objectOs.writeObject(pendingPayments);
        } catch (Exception e) {
            log.error(e, e);
        }
    }

    /**
     * Returns the live list itself, the same object run() changes.
     */
    public List<PaymentRequest> getPendingPayments() {
        return pendingPayments;
    }

    /**
     * Returns the server availability code, not a count. Throws IOException when the client has
     * not been created yet.
     */
    @Override
    public int getPendingCount() throws Exception {
        if (fsClient == null) {
            throw new IOException();
        }
        Response available = fsClient.checkAvailability();
        return available.getCode();
    }

    /**
     * Copies, operations with no cash sum, and services marked not fiscal are not sent to the
     * server. Everything else is.
     */
    private boolean needsFiscal(Operation operation) {
        if (operation.isCopy()) {
            log.info("Печать копии чека. Не отправляю на ФС");
            return false;
        }
        if (operation.getSumResult().getCash() == null || operation.getSumResult().getCash().isEmpty()) {
            log.info("Сумма наличности отсутствует. Не отправляю на ФС.");
            return false;
        }
        if (operation.getService() != null && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            log.info("Отправка на ФС отключена в кабинете. Не отправляю на ФС.");
            return false;
        }
        return true;
    }

    /**
     * Null until the first idle status poll.
     */
    @Override
    public PrinterStatus getLastResult() {
        return deviceStatus;
    }

    /**
     * Always reports this operation as unsupported with code -100.
     */
    @Override
    public ReportResult executeKkm(PrintRequest request) throws Exception {
        return new ReportResult(-100, true,
                "Для фискального сервера данный вид операции не поддерживается");
    }
}
