/*
 * Periodic task that builds an HTTP update request and submits it to the UpdateHandler when the
 * remote status enables updates. update sets enabled from bit 2 and clears lastAwake so the next
 * run checks at once. run waits 180, 30 or 360 minutes after an OK, local error or global error
 * result. The inner LocalStateListener records the time and result of each finished attempt, and
 * those values drive the waits. When updates are disabled, run only clears the software lock in
 * UpdateLocks.
 */
package ru.torteza.application;

import java.io.File;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.network.RemoteStatusObserver;
import ru.torteza.update.updater.AutoUpdateControl;
import ru.torteza.update.updater.HttpUpdateStore;
import ru.torteza.update.updater.StateListener;
import ru.torteza.update.updater.UpdateHandler;
import ru.torteza.update.updater.UpdateLocks;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateRequest;
import ru.torteza.update.updater.UpdateSize;

public class UpdateChecker implements Runnable, RemoteStatusObserver {
    /**
     * lastResult starts at 0, so the first run is judged by the OK wait, which a zero lastAwake
     * always passes.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_GLOBAL_ERROR = 2;


    private UpdateHandler updateHandler;
    private boolean enabled;
    /**
     * Set only by LocalStateListener and reset to 0 by update, not on submission. Runs that pass
     * the wait keep submitting until a result arrives, and a false return from addUpdateRequest is
     * logged as another request in progress.
     */
    private long lastAwake;
    private int lastResult;

    private Logger log;

    public UpdateChecker(UpdateHandler updateHandler) {
        if (updateHandler == null) {
            throw new NullPointerException("UpdateHandler");
        }
        this.updateHandler = updateHandler;
        this.log = Logger.getLogger("update");
        // Keeps update logging out of parent loggers' appenders.
        this.log.setAdditivity(false);
    }

    @Override
    public void update(int remoteStatus) {
        // A change in either direction resets lastAwake, so the new setting acts on the next run.
        boolean newEnabled = (remoteStatus & 2) > 0;
        if (enabled != newEnabled) {
            log.info("Change update flag: " + newEnabled);
            enabled = newEnabled;
            lastAwake = 0;
        }
    }

    @Override
    public void run() {
        log.debug("Checker awake");
        // With updates disabled, any software lock is cleared and nothing else happens on this
        // run.
        if (!enabled) {
            if (UpdateLocks.getInstance().isSoftwareLocked()) {
                UpdateLocks.getInstance().setSoftwareLocked(false);
            }
            return;
        }
        // Whole minutes since the last recorded result; with lastAwake 0 this is the minutes since
        // the epoch, which is beyond every wait.
        long interval = ((System.currentTimeMillis() - lastAwake) / 1000) / 60; // минуты
        // For example, an error recorded 20 minutes ago keeps the task sleeping, and at 30 minutes
        // a new request is built.
        if (lastResult == RESULT_OK && interval < 180) {
            log.debug("Continue to sleep[OK]");
            return;
        }
        if (lastResult == RESULT_ERROR && interval < 30) {
            log.debug("Continue to sleep[ERROR]");
            return;
        }
        if (lastResult == RESULT_GLOBAL_ERROR && interval < 360) {
            log.debug("Continue to sleep[GLOBAL]");
            return;
        }
        // Missing options, URL or point, and any exception, only log and return without touching
        // lastResult or lastAwake, so the next run tries again.
        try {
            UpdateOptions uo = ReferenceManager.getInstance().getUpdateOptions();
            Point point = ReferenceManager.getInstance().getPoint();
            if (uo == null) {
                log.error("Update needed, but have no update options");
                return;
            }
            if (uo.getUpdateUrl() == null || uo.getUpdateUrl().isEmpty()) {
                log.error("Update needed, but url update system is not specify");
                return;
            }
            if (point == null) {
                log.error("Update needed, but point is not specify");
                return;
            }
            log.debug(uo.getUpdateUrl());
            // The store gets the versioned platform URL, login, password, point id and socket
            // timeout from AppDefaults. The app home and its update subfolder are passed as the
            // two directories, and LocalStateListener reports the outcome back.
            UpdateRequest ur = new UpdateRequest(new HttpUpdateStore(updateUrl(uo.getUpdateUrl()),
                    uo.getUpdateLogin(),
                    uo.getUpdatePassword(), point.getId(),
                    AppDefaults.getInstance().getIntegerValue("system.update.socket.timeout")),
                    new AutoUpdateControl(5),
                    new File(PathUtils.getAppHome()),
                    new File(PathUtils.getAppHome(), "/update/"),
                    new LocalStateListener());
            if (updateHandler.addUpdateRequest(ur)) {
                log.info("Request succesfully added");
            } else {
                log.info("Another request processed");
            }
        } catch (Exception ex) {
            log.error("Error on process", ex);
        }
    }

    /**
     * The version defaults to "v5" unless SystemProp gives a non-empty value; OsDetector value 1
     * selects linux and any other value selects windows. For example, base U on value 1 with no
     * override becomes U/v5/linux/.
     */
    private String updateUrl(String url) {
        String version = "v5";
        String v = SystemProp.getUpdateVersion();
        if (v != null && !v.isEmpty()) {
            version = v;
        }
        if (OsDetector.current() == 1) {
            return url + "/" + version + "/linux/";
        } else {
            return url + "/" + version + "/windows/";
        }
    }

    // - Классы --------------------------------------------------------------------------

    private class LocalStateListener implements StateListener {

        /**
         * Start, confirm and progress only log; the waits in run depend on the timestamps set by
         * the other callbacks.
         */
        @Override
        public void onStart() {
            log.info("State: start update");
        }

        @Override
        public void onLocalError(Exception ex, UpdateMetric updateMetric) {
            log.info("State: local error, metrics=" + updateMetric);
            // A local error leads to a retry after 30 minutes.
            lastAwake = System.currentTimeMillis();
            lastResult = RESULT_ERROR;
        }

        @Override
        public void onGlobalError(Exception ex) {
            log.info("State: global error");
            // A global error waits 360 minutes.
            lastAwake = System.currentTimeMillis();
            lastResult = RESULT_GLOBAL_ERROR;
        }

        @Override
        public void onSkip() {
            log.info("State: skip update");
            // Skip, success and cancel all count as OK and wait 180 minutes.
            lastAwake = System.currentTimeMillis();
            lastResult = RESULT_OK;
        }

        @Override
        public void onSuccess(UpdateMetric updateMetric) {
            log.info("State: success " + updateMetric);
            lastAwake = System.currentTimeMillis();
            lastResult = RESULT_OK;
        }

        @Override
        public void onCancel() {
            log.info("State: cancel");
            lastAwake = System.currentTimeMillis();
            lastResult = RESULT_OK;
        }

        @Override
        public void onConfirm(UpdateSize updateSize) {
            log.info("State: update confirm, update size=" + updateSize);
        }

        @Override
        public void onProgress(String fileName, int total, int progress) {

        }
    }

}
