/*
 * Prints HTML-like text through a JavaFX WebView on a named or default printer, fed by a queue of
 * jobs. print(PrinterJob) only enqueues. The worker thread in getThreads runs run(), which calls
 * init() once and then takes each job and passes this driver to the job's print. init() picks the
 * printer and javax print service, builds the page layout and has the FX thread create the
 * WebView. print(String) loads each part on the FX thread and prints it once loading ends. The
 * worker and the FX-thread runnables coordinate through the sync monitor and the finished flag.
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
import ru.torteza.hdw.dev.printer.KkmModule;
import ru.torteza.hdw.dev.printer.PrintException;
import ru.torteza.hdw.dev.printer.PrintModule;
import ru.torteza.hdw.dev.printer.PrintSpooler;
import ru.torteza.hdw.dev.printer.spooler.PrintSpoolerDriver;
import ru.torteza.hdw.dev.printer.spooler.PrinterJob;
import ru.torteza.hdw.handling.DeviceInfo;

public class IppPrintSpoolerDriver extends BaseDevice implements PrintSpoolerDriver, PrintSpooler, Runnable, PrintModule,
                                                                 PrintServiceAttributeListener {

    /**
     * Version string handed to the BaseDevice constructor.
     */
    private static final String BASE_VERSION = "c2.0.0";
    private final String name;
    /**
     * Holds the single worker thread running run(); the constructor creates it but nothing here
     * starts it.
     */
    private final List<Thread> threads;
    private final Logger log;
    /**
     * Unbounded queue: filled by print(PrinterJob) on any thread, drained one job at a time by
     * run().
     */
    private final BlockingQueue<PrinterJob> jobs;
    /**
     * Monitor for the handshake in which the worker waits and an FX-thread callback sets finished
     * and calls notifyAll.
     */
    private final Object sync = new Object();
    /**
     * Last QueuedJobCount reported, so only changes are logged; starts at 0.
     */
    private int lastQueueSize;
    private Printer prn;
    /**
     * Set only by init() and only when a printer was found.
     */
    private PageLayout pl;
    /**
     * Assigned on the FX thread by WebViewCreator; stays null when init() found no printer.
     */
    private WebView wv;
    private boolean finished;

    public IppPrintSpoolerDriver(String name, IppPrtOptions options, Logger log) { //NOPMD
        // Device type "ipp"; the worker thread is created here, not started.
        super(new DeviceId((short) 1, "ipp", (short) 0), BASE_VERSION, log); //NOPMD
        this.name = name;
        this.log = log;
        threads = new LinkedList<>();
        threads.add(new Thread(this, "drv(ipp)"));
        jobs = new LinkedBlockingQueue<>();
    }

    @Override
    public void print(PrinterJob job) {
        if (job == null) {
            throw new NullPointerException("PrinterJob is null");
        }
        // Never blocks, since the queue has no capacity limit.
        jobs.add(job);
    }

    @Override
    public PrintSpooler getPrintSpooler() {
        return this;
    }

    @Override
    public List<Thread> getThreads() {
        return threads;
    }

    @Override
    public void run() {
        log.info("Start");
        try {
            init();
            // Runs until interrupted; take() blocks while the queue is empty.
            while (!Thread.currentThread().isInterrupted()) {
                PrinterJob pj = jobs.take();
                pj.print(this);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            log.info("Interupted");
        }
        log.info("Stop");
    }

    @Override
    public KkmModule getKkmModule() {
        // No fiscal module for this driver.
        return null;
    }

    /**
     * Null or empty text prints nothing, and nothing is printed when init created no web view.
     * Each part is loaded on the FX thread and printed only after the load listener reports
     * SUCCEEDED, CANCELLED or FAILED.
     */
    @Override
    public void print(String text) throws PrintException, IOException {
        log.info("Print text: " + text);
        if (text == null || text.isEmpty()) {
            return;
        }
        if (wv == null) {
            log.error("Web view is not created, nothing to print");
            return;
        }
        // every <cut/>-separated part is loaded into the web view and printed as its own job
        String[] docs = text.split("<cut/>");
        log.info("Total docs: " + docs.length);
        for (String doc : docs) {
            // Reset before posting the load so a true left from the previous part does not skip
            // this wait.
            finished = false;
            Platform.runLater(new ContentLoader(doc));
            log.info("Content send, expect the download is complete");
            try {
                // finished is checked under the lock, so a load that completes before the wait
                // starts is not missed.
                synchronized (sync) {
                    if (!finished) {
                        sync.wait();
                    }
                }
            } catch (InterruptedException ex) {
                // On interrupt the flag is restored and printing goes on with whatever the view
                // holds.
                Thread.currentThread().interrupt();
            }
            log.info("Download is complete");
            // createPrinterJob returns null when no job can be made; the part is then skipped
            // without an error.
            javafx.print.PrinterJob job = javafx.print.PrinterJob.createPrinterJob(prn);
            if (job != null) {
                job.jobStatusProperty().addListener(new PrinterJobListener());
                log.info("Send it to printer");
                // Lays out the whole web view on the page layout from init(); the job is ended
                // only when this reports success.
                boolean success = job.printPage(pl, wv);
                log.info("Is succes: " + success);
                if (success) {
                    job.endJob();
                }
            }
            log.info("Done");
        }
    }

    public void init()
        throws InterruptedException {
        log.info("Init printer: " + name);
        PrintService service = null;
        // A null or empty name skips the lookup, so the default printer and default service are
        // used.
        if (name != null && !name.isEmpty()) {
            // The JavaFX Printer and the javax PrintService are matched separately on the exact
            // same name; either can fall back to the default without the other.
            for (Printer pr : Printer.getAllPrinters()) {
                if (pr.getName().equals(name)) {
                    prn = pr;
                    break;
                }
            }
            PrintService[] pss = PrintServiceLookup.lookupPrintServices(null, null);
            log.info("Printer list:");
            for (PrintService ps : pss) {
                log.info(ps.getName());
                if (name.equals(ps.getName())) {
                    log.info("found!");
                    service = ps;
                    break;
                }
            }
        }
        // Still null when the system has no printers, which leads to the "Printer not found"
        // branch.
        if (prn == null) {
            prn = Printer.getDefaultPrinter();
        }
        if (service == null) {
            service = PrintServiceLookup.lookupDefaultPrintService();
        }

        // The state listener depends only on the service, so it can be registered even when no
        // JavaFX printer exists.
        if (service != null) {
            service.addPrintServiceAttributeListener(this);
            log.info("Add state listener");
        } else {
            log.error("Can't add state listener");
        }

        if (prn != null) {
            PrinterAttributes pa = prn.getPrinterAttributes();
            // Default paper in portrait with a 6-point margin on every side.
            pl = prn.createPageLayout(pa.getDefaultPaper(), PageOrientation.PORTRAIT, 6, 6, 6, 6);

            log.info("Printer: " + prn.getName());
            log.info("    Default page layout: " + prn.getDefaultPageLayout());
            log.info("    Default copies: " + pa.getDefaultCopies());
            log.info("    Default paper source: " + pa.getDefaultPaperSource());
            log.info("    Supported paper sources: " + pa.getSupportedPaperSources());
            log.info("    Default paper: " + pa.getDefaultPaper());
            log.info("    Supported papers: ");
            for (Paper ps : pa.getSupportedPapers()) {
                log.info("        " + ps);
            }
            log.info("    Default print resolution: " + pa.getDefaultPrintResolution());
            log.info("    Supported resolutions: ");
            for (PrintResolution pr : pa.getSupportedPrintResolutions()) {
                log.info("        " + pr);
            }
            log.info("    Default print quality: " + pa.getDefaultPrintQuality());
            log.info("    Default print sides: " + pa.getDefaultPrintSides());
            log.info("    Default collation: " + pa.getDefaultCollation());
            log.info("    ----------------------------");
            log.info("    Printable size: " + pl.getPrintableWidth() + "x" + pl.getPrintableHeight()
                         + ", border: " + pl.getLeftMargin() + "," + pl.getTopMargin() + ","
                         + pl.getRightMargin() + "," + pl.getBottomMargin());
            log.info("    Paper size: " + pl.getPaper().getWidth() + "x" + pl.getPaper().getHeight());
            DeviceInfo di = new DeviceInfo((short) 1, "ipp");
            di.setModel(prn.getName());
            Paper def = pa.getDefaultPaper();
            // Sizes are truncated by the int cast, e.g. a paper 595.27 wide is reported as 595.
            di.setInfo("resolution: " + pa.getDefaultPrintResolution() + ", paper: "
                           + (int) (def.getWidth()) + "x" + (int) (def.getHeight()));
            updateDeviceInfo(di);
            log.info("Create WebView");
            finished = false;
            // The WebView must be built on the FX thread at paper size; the worker blocks here
            // until WebViewCreator sets finished.
            Platform.runLater(new WebViewCreator(def.getWidth(), def.getHeight()));
            synchronized (sync) {
                if (!finished) {
                    sync.wait();
                }
            }
            log.info("WebView create successfully");
            // State 0 once the view exists; -1 when no printer was found.
            updateState(0);
        } else {
            log.error("Printer not found");
            updateState(-1);
        }

    }

    @Override
    public short getPrinterClass() {
        return 1;
    }

    @Override
    public void attributeUpdate(PrintServiceAttributeEvent psae) {
        log.debug("Printer state is change: " + psae);
        Attribute[] attrs = psae.getAttributes().toArray();
        for (Attribute attr : attrs) {
            log.debug("Attribute is change: " + attr.getCategory().getCanonicalName());
            // Only two categories are handled; any other changed attribute is just logged.
            if (attr.getCategory().isAssignableFrom(PrinterIsAcceptingJobs.class)) {
                PrinterIsAcceptingJobs piaj = (PrinterIsAcceptingJobs) attr;
                // Sets state -7 only for NOT_ACCEPTING_JOBS; an ACCEPTING_JOBS event changes no
                // state.
                if (piaj.equals(PrinterIsAcceptingJobs.NOT_ACCEPTING_JOBS)) {
                    updateState(-7);
                }
            } else if (attr.getCategory().isAssignableFrom(QueuedJobCount.class)) {
                QueuedJobCount cnt = (QueuedJobCount) attr;
                if (cnt.getValue() != lastQueueSize) {
                    lastQueueSize = cnt.getValue();
                    log.info("Print queue size: " + cnt.getValue());
                }
                // A count of 1 gives state 0 and a count of 2 gives -7; a low count also
                // overwrites a -7 set by a NOT_ACCEPTING_JOBS event.
                if (cnt.getValue() >= 2) {
                    log.info("Too many stored payments");
                    updateState(-7);
                } else {
                    updateState(0);
                }
            }
        }
    }

    /**
     * Only logs print job status transitions; it affects nothing else.
     */
    private class PrinterJobListener implements ChangeListener<javafx.print.PrinterJob.JobStatus> {

        @Override
        public void changed(ObservableValue<? extends javafx.print.PrinterJob.JobStatus> ov,
                            javafx.print.PrinterJob.JobStatus oldState, javafx.print.PrinterJob.JobStatus newState) {
            log.info("Printer job state changed: " + oldState + "->" + newState);
        }
    }

    /**
     * Only SUCCEEDED, CANCELLED and FAILED release a waiting print(String). Every other state is just
     * logged.
     */
    private class WebviewListener implements ChangeListener<Worker.State> {

        @Override
        public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {
            log.info("Web view state changed: " + oldState + "->" + newState);
            if (newState == Worker.State.SUCCEEDED || newState == Worker.State.CANCELLED
                || newState == Worker.State.FAILED) {
                // Done under the lock so it pairs with the worker's check-then-wait in
                // print(String).
                synchronized (sync) {
                    finished = true;
                    sync.notifyAll();
                }
            }
        }
    }

    /**
     * Runs on the FX thread, where the WebEngine must be used; loadContent returns at once and
     * completion arrives through WebviewListener.
     */
    private class ContentLoader implements Runnable {

        private final String content;

        public ContentLoader(String content) {
            this.content = content;
        }

        @Override
        public void run() {
            log.info("Load template");
            wv.getEngine().loadContent(content);
            log.info("Done");
        }
    }

    /**
     * Runs on the FX thread; the load listener is attached before finished is set, so the first
     * part's load cannot end unobserved.
     */
    private class WebViewCreator implements Runnable {

        private final double width;
        private final double height;

        public WebViewCreator(double width, double height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            log.info("Try to create webview");
            wv = new WebView();
            log.info("Done, set size: " + width + "x" + height);
            wv.setPrefSize(width, height);
            wv.getEngine().getLoadWorker().stateProperty().addListener(new WebviewListener());
            synchronized (sync) {
                finished = true;
                sync.notifyAll();
            }
        }
    }
}
