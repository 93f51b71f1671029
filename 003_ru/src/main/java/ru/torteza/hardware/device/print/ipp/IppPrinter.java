/*
 * Drives a printer found through the Java print service API. Operations, custom data and cash
 * collections are turned into HTML by RenderManager and then printed. The three print methods
 * share one loop that sends every non-blank rendered string to printText, with a five-second pause
 * between strings. printText looks up and caches the print service on first use, sizes the page
 * from the printer's media width, and hands the text to the shared IppPrintable before it submits
 * a job. When status listening is on, an inner listener updates the status and the queued-job
 * count, and printText refuses to print while two or more jobs are queued.
 */
package ru.torteza.hardware.device.print.ipp;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterResolution;
import javax.print.attribute.standard.QueuedJobCount;
import javax.print.event.PrintServiceAttributeEvent;
import javax.print.event.PrintServiceAttributeListener;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.Printer2;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.ThreadUtil;

/**
 * Работа с принтером по протоколу IPP
 */
public final class IppPrinter implements Printer2 {

    // свойства драйвера
    private final String printerName;

    /**
     * Additivity is turned off in the constructor, so messages on the "print" logger reach only
     * that logger's own appenders and not the root's.
     */
    private final Logger logger;
    
    private final DeviceInfo deviceInfo;

    /**
     * A single printable serves every job; printText reconfigures it with the new text right
     * before each submission.
     */
    private final IppPrintable printable;

    /**
     * When true, initPrinter registers StatusListener, which is the only code here that updates
     * queuedJobs.
     */
    private final boolean listenStatus;

    private final IppPrinterOptions options;

    // рабочие переменные
    private int paperWidth;

    /**
     * Cached after the first successful lookup; initPrinter returns at once while it is set.
     */
    private PrintService printService;

    /**
     * The listener replaces this object rather than changing it, and getRenderer hands out
     * whichever object is current.
     */
    private PrinterStatus status;

    /**
     * Set by connect, cleared by cancel, and returned as is by isOnline.
     */
    private boolean paused;

    /**
     * The last job count the listener reported. It stays 0 when listening is off, so the queue
     * limit in printText never applies then.
     */
    private int queuedJobs;

    public IppPrinter(String printerName, boolean usePrinterStatus, IppPrinterOptions options, IppPrintable gen) {
        this.printerName = printerName;
        this.listenStatus = usePrinterStatus;
        this.options = options;
        this.printable = gen;
        this.deviceInfo = new DeviceInfo(DeviceType.IppPrinter);
        status = new PrinterStatus();
        logger = Logger.getLogger("print");
        logger.setAdditivity(false);
        logger.info("Генератор чека: " + gen);
    }

    @Override
    public final PrinterType getPrinterType() {
        return PrinterType.IppPrinter;
    }

    @Override
    public final void printOperation(Operation op, RenderData data) {
        logger.info("Получена операция: " + op);
        String[] res;
        try {
            // Rendering and printing both sit inside the catch-all, so any failure, even an Error,
            // is only logged and the caller sees a normal return.
            res = RenderManager.renderingOperation(DeviceType.IppPrinter, op, data);
            logger.info("Полученный текст: " + Arrays.asList(res));
            if (res == null || res.length <= 0) {
                return;
            }
            // first is cleared after element 0 even when that element is blank, so only element 0
            // prints without a wait. For ["A", "B"], A prints at once and B after 5 s; for ["",
            // "A", "B"], A also waits 5 s.
            boolean first = true;
            for (String r : res) {
                if (r != null && !r.trim().isEmpty()) {
                    if (!first) {
                        ThreadUtil.sleep(5000);
                    }
                    printText(r);
                }
                if (first) first = false;
            }
        } catch (Throwable ex) {
            logger.error(ex, ex);
        }
    }

    @Override
    public final void printCustom(CustomData customData, RenderData renderData) throws IOException {
        // Unlike the other two print methods, rendering here happens outside the try, so a
        // rendering failure propagates to the caller.
        String[] res = RenderManager.renderingCustomData(DeviceType.IppPrinter, customData, renderData);;
        try {
            logger.info("Полученный текст: " + Arrays.asList(res));
            if (res == null || res.length <= 0) {
                return;
            }
            boolean first = true;
            for (String r : res) {
                if (r != null && !r.trim().isEmpty()) {
                    if (!first) {
                        ThreadUtil.sleep(5000);
                    }
                    printText(r);
                }
                if (first) first = false;
            }
        } catch (Throwable ex) {
            logger.error(ex, ex);
        }
    }

    @Override
    public final void printMoney(MoneyCollection moneyCollection, RenderData renderData) {
        logger.info("Получена инкассация: " + moneyCollection);
        String[] res;
        try {
            // Uses the same render-then-print loop as printOperation, fed by the cash-collection
            // renderer.
            res = RenderManager.renderingMoneyCollection(DeviceType.IppPrinter, moneyCollection, renderData);
            logger.info("Полученный текст: " + Arrays.asList(res));
            if (res == null || res.length <= 0) {
                return;
            }
            boolean first = true;
            for (String r : res) {
                if (r != null && !r.trim().isEmpty()) {
                    if (!first) {
                        ThreadUtil.sleep(5000);
                    }
                    printText(r);
                }
                if (first) first = false;
            }
        } catch (Throwable ex) {
            logger.error(ex, ex);
        }
    }

    @Override
    public final PrinterStatus getRenderer() {
        return status;
    }

    @Override
    public final short getStatusCode() {
        // Returns a new random value in 0..32766 on each call, not a code read from the device.
        return (short) new Random().nextInt(Short.MAX_VALUE);
    }

    private void printText(String html) {
        // With two or more jobs in the printer's queue, this text is dropped rather than delayed,
        // and nothing retries it.
        if (queuedJobs >= 2) {
            logger.info("Слишком много накопленных чеков в очереди. Не посылаю на печать");
            return;
        }
        try {
            // The lookup runs here on first use, so paperWidth is set before it is used below.
            initPrinter();
            if (printService == null) {
                logger.error("Can't get print service");
                return;
            }
            logger.info("Начинаю печать");
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setJobName("new job");
            job.setCopies(1);
            logger.info("Задание печати создано");
            job.setPrintService(printService);
            logger.info("Сервис печати установлен");
            PageFormat pf = job.defaultPage();
            Paper paper = pf.getPaper();
            // paperWidth is in millimetres. With the fallback of 55 the width is 55 * 72 / 25.4 ≈
            // 156 points. The height is fixed at 3000 points.
            paper.setSize(paperWidth * 72.0 / 25.4, 3000);
            // Leaves a 1-point left and top margin; with 3000-point paper the imageable height is
            // 2990 points.
            paper.setImageableArea(1, 1, paper.getWidth() - 1, paper.getHeight() - 10);
            logger.info("Установлен размер печати в 1/72 частях дюйма: w=" + paper.getWidth() + ", h=" + paper.getHeight());
            pf.setPaper(paper);
            logger.info("Формат определен");
            // This call must come before job.print, because the printable reads the options, width
            // and text stored here. The width passed is in millimetres, matching the table width
            // DefaultIppPrintable writes.
            printable.configure(options, paperWidth, html);
            job.setPrintable(printable, pf);
            // Exceptions from the job are caught below and only logged, so a failed page is lost.
            job.print();
            logger.info("Задание помещено в очередь");
        } catch (Exception ex) {
            logger.error(ex, ex);
        }
    }

    @Override
    public final void connect() {
        // Only sets the flag; the printer itself is looked up on disconnect or on the first print.
        paused = true;
    }

    @Override
    public final void cancel() {
        paused = false;
    }

    @Override
    public final boolean isOnline() {
        // Returns the flag set by connect and cancel, not whether the printer can be reached.
        return paused;
    }

    @Override
    public final void disconnect() throws IOException {
        logger.info("Инициализирую принтер");
        // Performs the lookup and caches the service; nothing here releases it.
        initPrinter();
    }

    private void initPrinter() {
        if (printService != null) {
            return;
        }
        // поиск нужного принтера
        if (printerName != null && !printerName.isEmpty()) {
            // With a null flavor and null attributes the lookup returns all services. Every match
            // is assigned, so if several services share printerName, the last one wins.
            final PrintService[] pss = PrintServiceLookup.lookupPrintServices(null, null);
            logger.info("Printer list:");
            for (PrintService ps : pss) {
                logger.info(ps.getName());
                if (printerName.equals(ps.getName())) {
                    logger.info("found!");
                    printService = ps;
                }
            }
        }
        // попытка принтера по-умолчанию
        if (printService == null) {
            // An empty or unmatched name falls back to the system default service, which may also
            // be null.
            logger.info("Printer not found, try to get the default printer");
            printService = PrintServiceLookup.lookupDefaultPrintService();
        }
        if (printService != null) {
            logger.info(printService);
            deviceInfo.setModel(printService.getName());
            status.setOnline(true);
            status.setError(false);
            // Because the service is cached, this registration happens at most once per instance.
            if (listenStatus) {
                logger.info("Подключен наблюдатель статуса");
                printService.addPrintServiceAttributeListener(new StatusListener());
            } else {
                logger.info("Наблюдатель статуса не требуется");
            }
            MediaPrintableArea mpa = (MediaPrintableArea) printService.getDefaultAttributeValue(MediaPrintableArea.class);
            if (mpa != null) {
                // The media width is truncated to whole millimetres, so 72.9 becomes 72.
                paperWidth = (int) mpa.getWidth(MediaPrintableArea.MM);
                logger.info("Получена ширина печати: " + paperWidth);
            } else {
                // Falls back to 55 mm when the printer reports no printable area.
                paperWidth = 55;
                logger.info("Установлена ширина печати: " + paperWidth);
            }
            // The resolution is only logged.
            PrinterResolution res = (PrinterResolution) printService.getDefaultAttributeValue(PrinterResolution.class);
            logger.debug("res=" + res);
        } else {
            logger.info("printer not found");
            // With no service, status reports offline and in error, and each later print attempt
            // repeats the lookup.
            status.setOnline(false);
            status.setError(true);
        }
    }

    @Override
    public final void printGroup(GroupOperation g, RenderData renderData) throws IOException {
        // A group is printed as a single operation through the same rendering path.
        printOperation(g, renderData);
    }

    /**
     * Receives attribute changes from the print service and writes the outer printer's status and
     * queuedJobs fields.
     */
    final class StatusListener implements PrintServiceAttributeListener {

        @Override
        public final void attributeUpdate(PrintServiceAttributeEvent psae) {
            logger.debug("Изменился статус принтера: " + psae);
            Attribute[] attrs = psae.getAttributes().toArray();
            for (Attribute attr : attrs) {
                logger.debug("Имелился атрибут: " + attr.getCategory().getCanonicalName());
                if (attr.getCategory().isAssignableFrom(PrinterIsAcceptingJobs.class)) {
                    // A new status replaces the old one, so the online and error flags set by
                    // initPrinter are not carried over. Only error is set, and only when the
                    // printer stops accepting jobs.
                    PrinterStatus s = new PrinterStatus();
                    PrinterIsAcceptingJobs st = (PrinterIsAcceptingJobs) attr;
                    if (st.equals(PrinterIsAcceptingJobs.NOT_ACCEPTING_JOBS)) {
                        s.setError(true);
                    }
                    logger.debug("Получен новый статус: " + s);
                    IppPrinter.this.status = s;
                } else if (attr.getCategory().isAssignableFrom(QueuedJobCount.class)) {
                    QueuedJobCount cnt = (QueuedJobCount) attr;
                    if (cnt.getValue() != queuedJobs) {
                        queuedJobs = cnt.getValue();
                        logger.info("Количество документов в очереди: " + cnt.getValue());
                    }
                    // The threshold matches printText: a count of 2 both sets the error here and
                    // stops new texts there, while a count of 1 clears the error.
                    if (cnt.getValue() >= 2) {
                        logger.info("Слишком много накопленных чеков - ставлю принтер в ошибку");
                        PrinterStatus s = new PrinterStatus();
                        s.setError(true);
                        status = s;
                    } else {
                        PrinterStatus s = new PrinterStatus();
                        s.setError(false);
                        status = s;
                    }
                }
            }
        }

    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

}
