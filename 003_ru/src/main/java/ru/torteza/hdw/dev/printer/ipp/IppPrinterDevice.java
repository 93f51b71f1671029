/*
 * Drives one printer through JavaFX printing: text is split into documents, and each is loaded
 * into a WebView and printed as a page. The run thread calls initPrinter, which picks the JavaFX
 * Printer and the javax PrintService by name, falling back to the defaults, builds the page layout
 * and asks the FX thread to create the WebView. printText, called from another thread, posts each
 * document to the FX thread with runLater and blocks on lock until the WebView's load worker
 * finishes, so the two threads hand off through the loaded flag. Print-service attribute events
 * map the printer's accepting state and queue length to device state codes.
 */
package ru.torteza.hdw.dev.printer.ipp;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.PrintResolution;
import javafx.print.Printer;
import javafx.print.PrinterAttributes;
import javafx.print.PrinterJob;
import javafx.scene.web.WebView;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.QueuedJobCount;
import javax.print.event.PrintServiceAttributeEvent;
import javax.print.event.PrintServiceAttributeListener;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.dev.printer.ListenablePrinter;
import ru.torteza.hdw.dev.printer.OperationPrinter;
import ru.torteza.hdw.dev.printer.PrintException;
import ru.torteza.hdw.dev.printer.PrinterChannel;
import ru.torteza.hdw.dev.printer.job.JobWorker;
import ru.torteza.hdw.dev.printer.job.PrintJob;
import ru.torteza.hdw.handling.DeviceInfo;

public final class IppPrinterDevice extends BaseDevice implements Runnable, PrintServiceAttributeListener, JobWorker, PrinterChannel, ListenablePrinter {
    private static final String VERSION = "c2.0.0";
    /**
     * Filled by setStatusListener and taken by run; it has unbounded default capacity, so add does
     * not block.
     */
    private final BlockingQueue<PrintJob> jobQueue;
    private final Logger log;
    private final String printerName;
    private final List<Thread> threads;
    /**
     * Monitor shared by the calling thread and the FX thread; it guards the loaded handoff in
     * initPrinter, printText and the FX runnables.
     */
    private final Object lock = new Object();
    /**
     * Last queued job count seen in attributeUpdate, kept only so that changes are logged once.
     */
    private int queueSize;
    /**
     * printer and pageLayout are set by initPrinter, and webView is set by WebViewCreator on the
     * FX thread; printText reads all three.
     */
    private Printer printer;
    private PageLayout pageLayout;
    private WebView webView;
    /**
     * Set true on the FX thread under lock. It is reset before each request so that a wait only
     * ends for that request.
     */
    private boolean loaded;

    public IppPrinterDevice(String printerName, Logger log) {
        super(new DeviceId((short) 1, "ipp", (short) 0), VERSION, log);
        this.printerName = printerName;
        this.log = log;
        this.threads = new LinkedList();
        // A single worker thread that runs run(); callers reach it through getThreads.
        this.threads.add(new Thread(this, "drv(ipp)"));
        this.jobQueue = new LinkedBlockingQueue();
    }

    @Override
    public final void setStatusListener(PrintJob job) {
        // Rejects null before queueing; LinkedBlockingQueue would also refuse a null element.
        if (job == null) {
            throw new NullPointerException("PrinterJob is null");
        }
        this.jobQueue.add(job);
    }

    @Override
    public final ListenablePrinter getPrintService() {
        return this;
    }

    @Override
    public final List<Thread> getThreads() {
        return this.threads;
    }

    @Override
    public final void run() {
        this.log.info("Start");
        try {
            // Setup happens on this thread before any job is taken; an interrupt while initPrinter
            // waits for the WebView also lands in the catch below.
            initPrinter();
            while (!Thread.currentThread().isInterrupted()) {
                // take blocks until a job arrives or the thread is interrupted.
                PrintJob job = this.jobQueue.take();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the exception cleared; the thread then ends.
            Thread.currentThread().interrupt();
            this.log.info("Interupted");
        }
        this.log.info("Stop");
    }

    @Override
    public final OperationPrinter getPrinter() {
        return null;
    }

    /**
     * Must run after initPrinter has built the WebView and page layout, and never on the FX
     * thread. It waits for work posted with runLater, which could then never run. Null or empty
     * text prints nothing, nor does any text when initPrinter built no WebView. Each part between <cut/> tags becomes its own job: "a<cut/>b" gives 2
     * jobs, while "a<cut/>" gives 1 because split drops trailing empty strings.
     */
    @Override
    public final void printText(String text) throws PrintException, IOException {
        this.log.info("Print text: " + text);
        if (this.webView == null) {
            this.log.error("Web view is not created, nothing to print");
            return;
        }
        if (text != null && !text.isEmpty()) {
            // Each <cut/> tag separates one printed document from the next
            String[] docs = text.split("<cut/>");
            this.log.info("Total docs: " + docs.length);
            for (String content : docs) {
                // Reset before posting so that the completion of the previous document cannot end
                // this wait.
                this.loaded = false;
                Platform.runLater(new ContentLoader(content));
                this.log.info("Content send, expect the download is complete");
                // Wait until the web view on the FX thread has finished loading the document
                try {
                    synchronized (this.lock) {
                        // Skips waiting when the FX thread finished loading before this thread
                        // took the lock, since its notifyAll has already happened.
                        if (!this.loaded) {
                            this.lock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers can still see the interrupt.
                    Thread.currentThread().interrupt();
                }
                this.log.info("Download is complete");
                // createPrinterJob returns null when no job can be made for this printer, and the
                // document is then skipped without an error.
                PrinterJob job = PrinterJob.createPrinterJob(this.printer);
                if (job != null) {
                    job.jobStatusProperty().addListener(new JobStatusListener());
                    this.log.info("Send it to printer");
                    // Prints the WebView node as a single page, using the layout built in
                    // initPrinter.
                    boolean isPrint = job.printPage(this.pageLayout, this.webView);
                    this.log.info("Is succes: " + isPrint);
                    // Only a successfully printed page is followed by endJob, which submits the
                    // job.
                    if (isPrint) {
                        job.endJob();
                    }
                }
                this.log.info("Done");
            }
        }
    }

    private void initPrinter() throws InterruptedException {
        this.log.info("Init printer: " + this.printerName);
        PrintService ps = null;
        // A null or empty name skips both lookups, so the default printer and the default print
        // service are used.
        if (this.printerName != null && !this.printerName.isEmpty()) {
            // The name must match exactly; the JavaFX Printer and the javax PrintService are
            // matched separately, so one may be found by name while the other falls back to the
            // default.
            for (Printer printer : Printer.getAllPrinters()) {
                if (printer.getName().equals(this.printerName)) {
                    this.printer = printer;
                    break;
                }
            }
            // Null flavor and null attributes list every print service.
            PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
            this.log.info("Printer list:");
            for (PrintService printService : services) {
                this.log.info(printService.getName());
                if (this.printerName.equals(printService.getName())) {
                    this.log.info("found!");
                    ps = printService;
                    break;
                }
            }
        }
        if (this.printer == null) {
            this.printer = Printer.getDefaultPrinter();
        }
        if (ps == null) {
            ps = PrintServiceLookup.lookupDefaultPrintService();
        }
        if (ps != null) {
            // Registers attributeUpdate for state changes of the chosen service.
            ps.addPrintServiceAttributeListener(this);
            this.log.info("Add state listener");
        } else {
            this.log.error("Can't add state listener");
        }
        if (this.printer != null) {
            PrinterAttributes pa = this.printer.getPrinterAttributes();
            // Uses the default paper in portrait with 6-point margins on every side; printText
            // prints with this layout.
            this.pageLayout = this.printer.createPageLayout(pa.getDefaultPaper(), PageOrientation.PORTRAIT, 6.0d, 6.0d, 6.0d, 6.0d);
            this.log.info("Printer: " + this.printer.getName());
            this.log.info("    Default page layout: " + this.printer.getDefaultPageLayout());
            this.log.info("    Default copies: " + pa.getDefaultCopies());
            this.log.info("    Default paper source: " + pa.getDefaultPaperSource());
            this.log.info("    Supported paper sources: " + pa.getSupportedPaperSources());
            Paper p = pa.getDefaultPaper();
            this.log.info("    Default paper: " + p);
            this.log.info("    Supported papers: ");
            for (Paper p2 : pa.getSupportedPapers()) {
                this.log.info("        " + p2);
            }
            this.log.info("    Default print resolution: " + pa.getDefaultPrintResolution());
            this.log.info("    Supported resolutions: ");
            for (PrintResolution r : pa.getSupportedPrintResolutions()) {
                this.log.info("        " + r);
            }
            this.log.info("    Default print quality: " + pa.getDefaultPrintQuality());
            this.log.info("    Default print sides: " + pa.getDefaultPrintSides());
            this.log.info("    Default collation: " + pa.getDefaultCollation());
            this.log.info("    ----------------------------");
            this.log.info("    Printable size: " + this.pageLayout.getPrintableWidth() + "x" + this.pageLayout.getPrintableHeight() + ", border: " + this.pageLayout.getLeftMargin() + "," + this.pageLayout.getTopMargin() + "," + this.pageLayout.getRightMargin() + "," + this.pageLayout.getBottomMargin());
            this.log.info("    Paper size: " + this.pageLayout.getPaper().getWidth() + "x" + this.pageLayout.getPaper().getHeight());
            DeviceInfo devInfo = new DeviceInfo((short) 1, "ipp");
            devInfo.setModel(this.printer.getName());
            // Paper size is in points and is cut to int for the info text, so 595.28 by 841.89
            // becomes "595x841".
            devInfo.setInfo("resolution: " + pa.getDefaultPrintResolution() + ", paper: " + ((int) p.getWidth()) + "x" + ((int) p.getHeight()));
            updateInfo(devInfo);
            this.log.info("Create WebView");
            // Reset before posting; WebViewCreator then sets it and notifies.
            this.loaded = false;
            // The WebView must be built on the FX thread, and it is sized to the full paper rather
            // than to the printable area.
            Platform.runLater(new WebViewCreator(p.getWidth(), p.getHeight()));
            // Wait until the web view has been created on the FX thread
            synchronized (this.lock) {
                if (!this.loaded) {
                    this.lock.wait();
                }
            }
            this.log.info("WebView create successfully");
            // State 0 once a WebView exists. State -1 below means no printer, not even a default
            // one, was found, which leaves webView null so that printText prints nothing.
            setStateCode(0);
            return;
        }
        this.log.error("Printer not found");
        setStateCode(-1);
    }

    @Override
    public final short getDeviceType() {
        return (short) 1;
    }

    @Override
    public final void attributeUpdate(PrintServiceAttributeEvent pse) {
        this.log.debug("Printer state is change: " + pse);
        Attribute[] attributes = pse.getAttributes().toArray();
        for (Attribute attr : attributes) {
            this.log.debug("Attribute is change: " + attr.getCategory().getCanonicalName());
            if (attr.getCategory().isAssignableFrom(PrinterIsAcceptingJobs.class)) {
                PrinterIsAcceptingJobs piaj = (PrinterIsAcceptingJobs) attr;
                if (piaj.equals(PrinterIsAcceptingJobs.NOT_ACCEPTING_JOBS)) {
                    setStateCode(-7);
                }
            } else if (attr.getCategory().isAssignableFrom(QueuedJobCount.class)) {
                QueuedJobCount qjc = (QueuedJobCount) attr;
                if (qjc.getValue() != this.queueSize) {
                    this.queueSize = qjc.getValue();
                    this.log.info("Print queue size: " + qjc.getValue());
                }
                if (qjc.getValue() >= 2) {
                    this.log.info("Too many stored payments");
                    setStateCode(-7);
                } else {
                    setStateCode(0);
                }
            }
        }
    }

    /**
     * Runs on the FX thread: it creates the WebView sized to the paper, attaches the load
     * listener, then sets loaded and wakes initPrinter. The listener is attached before any
     * content is loaded, so that every later load can wake printText.
     */
    final class WebViewCreator implements Runnable {
        private final double height;
        private final double width;

        public WebViewCreator(double width, double height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public final void run() {
            IppPrinterDevice.this.log.info("Try to create webview");
            IppPrinterDevice.this.webView = new WebView();
            IppPrinterDevice.this.log.info("Done, set size: " + this.width + "x" + this.height);
            IppPrinterDevice ippPrinterDevice = IppPrinterDevice.this;
            double d = this.width;
            double d2 = this.height;
            ippPrinterDevice.webView.setPrefSize(d, d2);
            IppPrinterDevice.this.webView.getEngine().getLoadWorker().stateProperty().addListener(new WebStateListener());
            synchronized (IppPrinterDevice.this.lock) {
                IppPrinterDevice.this.loaded = true;
                IppPrinterDevice.this.lock.notifyAll();
            }
        }
    }

    /**
     * Runs on the FX thread; loadContent starts an asynchronous load whose end is reported through
     * WebStateListener, not when run returns.
     */
    final class ContentLoader implements Runnable {
        private final String content;

        public ContentLoader(String content) {
            this.content = content;
        }

        @Override
        public final void run() {
            IppPrinterDevice.this.log.info("Load template");
            IppPrinterDevice.this.webView.getEngine().loadContent(this.content);
            IppPrinterDevice.this.log.info("Done");
        }
    }

    /**
     * Only SUCCEEDED, CANCELLED and FAILED release the thread waiting on lock.
     */
    final class WebStateListener implements ChangeListener<Worker.State> {
        private WebStateListener() {
        }

        private void onStateChanged(Worker.State oldState, Worker.State newState) {
            IppPrinterDevice.this.log.info("Web view state changed: " + oldState + "->" + newState);
            if (newState == Worker.State.SUCCEEDED || newState == Worker.State.CANCELLED
                    || newState == Worker.State.FAILED) {
                synchronized (IppPrinterDevice.this.lock) {
                    IppPrinterDevice.this.loaded = true;
                    IppPrinterDevice.this.lock.notifyAll();
                }
            }
        }

        @Override
        public final void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldValue, Worker.State newValue) {
            Worker.State oldState = oldValue;
            Worker.State newState = newValue;
            IppPrinterDevice.this.log.info("Web view state changed: " + oldState + "->" + newState);
            if (newState == Worker.State.SUCCEEDED || newState == Worker.State.CANCELLED
                    || newState == Worker.State.FAILED) {
                synchronized (IppPrinterDevice.this.lock) {
                    IppPrinterDevice.this.loaded = true;
                    IppPrinterDevice.this.lock.notifyAll();
                }
            }
        }
    }

    /**
     * Only logs job status changes; it does not affect the device state or the printing flow.
     */
    final class JobStatusListener implements ChangeListener<PrinterJob.JobStatus> {
        private JobStatusListener() {
        }

        private void onStatusChanged(PrinterJob.JobStatus oldState, PrinterJob.JobStatus newState) {
            IppPrinterDevice.this.log.info("Printer job state changed: " + oldState + "->" + newState);
        }

        @Override
        public final void changed(ObservableValue<? extends PrinterJob.JobStatus> observableValue, PrinterJob.JobStatus oldValue, PrinterJob.JobStatus newValue) {
            PrinterJob.JobStatus oldStatus = oldValue;
            PrinterJob.JobStatus newStatus = newValue;
            IppPrinterDevice.this.log.info("Printer job state changed: " + oldStatus + "->" + newStatus);
        }
    }
}
