/*
 * Starts the card subsystem from a working directory and keeps what it produces: the
 * CardModuleManager, the card-reader-only flag and the threads the CardApplication started. init
 * must run before the getters return anything; until then they return null or false.
 */
package ru.torteza.module.card;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.application.DeviceEventForwarder;
import ru.torteza.application.EmergencyEventReporter;
import ru.torteza.cards.v2.model.CardModuleOptions;
import ru.torteza.cards.v2.model.PanFilterOptions;
import ru.torteza.cards.v2.module.CardApplication;
import ru.torteza.cards.v2.module.CardModuleManager;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.hdw.handling.DeviceProblemListener;
import ru.torteza.hdw.handling.DeviceStateListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.BINList;

public final class CardModuleSession {
    private File workDir;
    private Logger log;
    private List<Thread> threads;
    private CardModuleManager manager;
    private boolean cardReaderOnly;

    public CardModuleSession(File workDir, Logger log) {
        this.workDir = workDir;
        this.log = log;
    }

    public final CardModuleManager getManager() {
        return manager;
    }

    public final boolean isCardReaderOnly() {
        return cardReaderOnly;
    }

    public final List<Thread> getThreads() {
        return threads;
    }

    /**
     * Resets the thread list and checks the directory. It then builds PAN-filter options from the
     * reference BIN list when one exists, passing null options otherwise, creates the
     * CardApplication and connects the forwarders to the reader and the EPP.
     */
    public final void init(DeviceEventForwarder readerInfoListener, DeviceEventForwarder eppInfoListener, EmergencyEventReporter emergencyEventListener) throws Exception {
        threads = new LinkedList<Thread>();
        log.info("**************************************************************************");

        if (!workDir.isDirectory()) {
            log.error("Work directory is not found");
            throw new Exception("Work directory is not found");
        }
        // The File is used only to log the configuration path; it is not read here.
        File configuration = new File(workDir, "/conf.xml");
        log.info("Read configuration: " + configuration.getAbsolutePath());

        PanFilterOptions panfilterOptions = null;
        BINList binList = ReferenceManager.getInstance().getBinList();
        if (binList != null) {
            panfilterOptions = new PanFilterOptions(binList.getIin(), binList.getValid(), binList.getInvalid(), binList.getCapture());
        }

        CardApplication app = new CardApplication(workDir.getAbsolutePath(), emergencyEventListener, new CardModuleOptions(panfilterOptions));
        log.info("Complete");
        log.info("");
        if (app.getCardReader() != null) {
            // Each forwarder is cast to the info, problem and state listener types, so it must
            // implement all three or a ClassCastException is thrown.
            app.getCardReader().addInfoListener((DeviceInfoListener) readerInfoListener);
            app.getCardReader().addProblemListener((DeviceProblemListener) readerInfoListener);
            app.getCardReader().addStateListener((DeviceStateListener) readerInfoListener);
        }
        if (app.getEpp() != null) {
            app.getEpp().addInfoListener((DeviceInfoListener) eppInfoListener);
            app.getEpp().addProblemListener((DeviceProblemListener) eppInfoListener);
            app.getEpp().addStateListener((DeviceStateListener) eppInfoListener);
        }

        this.manager = app.getManager();
        this.cardReaderOnly = app.isCardReaderOnly();

        // Thrown after the device listeners are attached, so a failed init leaves them registered
        // and the threads list empty.
        if (this.manager == null)
            throw new NullPointerException("CardManager");

        threads.addAll(app.getThreads());
    }
}
