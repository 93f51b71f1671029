/*
 * Called periodically to decide whether to submit an update request. The enable flag comes from
 * bit 2 of the flags passed to update(int). run waits a different number of minutes depending on
 * the last result. The inner ResultListener receives the outcome from the update worker and
 * records the time and result that run consults next, so these fields are shared between run and
 * the worker's callbacks. A submitted request is built from the reference update options, the
 * point id and the application home directory.
 */
package ru.torteza.application;

import java.io.File;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.system.util.OsType;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.net.IntListener;
import ru.torteza.update.updater.HttpStore;
import ru.torteza.update.updater.RetryPolicy;
import ru.torteza.update.updater.UpdateLockState;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateRequest;
import ru.torteza.update.updater.UpdateSize;
import ru.torteza.update.updater.UpdateWorker;

/**
 * Проверка на обновлений системы.
 * Запуск обновлений осуществляется периодически по расписанию
 * с учетом текущего статуса, на который имеет влияние как команда с сервера,
 * так и успешность выполнений предыдущей проверки обновлениям.
 *
 */
public final class UpdateChecker implements Runnable, IntListener {

    /**
     * Признак завершения
     */
    private static final int OK_RESULT = 0;
    /**
     * Признак локальной ошибки
     */
    private static final int ERROR_RESULT = 1;
    /**
     * Признак продолжительной ошибки
     */
    private static final int GLOBAL_RESULT = 2;
    private UpdateWorker updateHandler;
    private boolean updateEnabled;
    /**
     * Zero means no check has been recorded, so the next run proceeds at once.
     */
    private long lastCheckTime;
    /**
     * The default 0 equals OK_RESULT.
     */
    private int lastResult;
    private Logger logger;

    public UpdateChecker(UpdateWorker updateHandler) {
        this.updateHandler = updateHandler;
        logger = Logger.getLogger("update");
        // Keeps update log messages out of parent loggers.
        logger.setAdditivity(false);
    }

    @Override
    public void update(int flags) {
        boolean newState = (flags & 2) > 0;
        if (updateEnabled != newState) {
            logger.info("Change update flag: " + newState);
            updateEnabled = newState;
            // Resetting the time makes the next run check immediately after the flag changes.
            lastCheckTime = 0;
        }
    }

    @Override
    public void run() {
        logger.debug("Checker awake");
        if (!updateEnabled) {
            // While updates are disabled, any software lock left by the updater is released.
            if (UpdateLockState.getInstance().isSoftwareLocked()) {
                UpdateLockState.getInstance().setSoftwareLocked(false);
            }
            return;
        }
        // Minutes since the last recorded result; with lastCheckTime 0 this is very large, so no
        // wait applies.
        long checkPeriod = (System.currentTimeMillis() - lastCheckTime) / 1000 / 60;
        // Wait times are 180 minutes after OK, 30 after a local error and 360 after a global
        // error; for example an error 20 minutes ago keeps sleeping, one 45 minutes ago leads to a
        // new check.
        if (lastResult == OK_RESULT && checkPeriod < 3 * 60) {
            logger.debug("Continue to sleep[OK]");
            return;
        }
        if (lastResult == ERROR_RESULT && checkPeriod < 30) {
            logger.debug("Continue to sleep[ERROR]");
            return;
        }
        if (lastResult == GLOBAL_RESULT && checkPeriod < 6 * 60) {
            logger.debug("Continue to sleep[GLOBAL]");
            return;
        }
        // run never sets lastCheckTime itself; only the listener callbacks do, so after an early
        // return or a rejected submit the next run tries again.
        try {
            UpdateOptions uo = ReferenceManager.getInstance().getUpdateOptions();
            Point point = ReferenceManager.getInstance().getPoint();
            if (uo == null) {
                logger.error("Update needed, but have no update options");
                return;
            }
            if (uo.getUpdateUrl() == null || uo.getUpdateUrl().isEmpty()) {
                logger.error("Update needed, but url update system is not specify");
                return;
            }
            if (point == null) {
                logger.error("Update needed, but point is not specify");
                return;
            }
            logger.debug(uo.getUpdateUrl());
            String url = buildUpdateUrl(uo.getUpdateUrl());
            // The request retries up to 5 times, uses the application home as the target, the
            // update subfolder as the work area, and a socket timeout taken from the defaults.
            UpdateRequest ur = new UpdateRequest(new HttpStore(url, uo.getUpdateLogin(), uo.getUpdatePassword(), point.getId(), AppDefaults.getInstance().getIntegerValue("system.update.socket.timeout")),
                    new RetryPolicy(5), new File(PathUtils.getAppHome()), new File(PathUtils.getAppHome(), "/update/"), new ResultListener());
            // A false result means the worker is already processing another request.
            if (updateHandler.submit(ur)) {
                logger.info("Request succesfully added");
            } else {
                logger.info("Another request processed");
            }

        } catch (Exception ex) {
            logger.error("Error on process", ex);
        }
    }

    /**
     * For example a base B with no version property gives B/v5/linux/ when detectOs returns 1, and
     * B/v5/windows/ otherwise.
     */
    private static String buildUpdateUrl(String baseUrl) {
        String urlRoot = SystemProperties.getUpdateVersion();
        String updateRoot = "v5";
        if (urlRoot != null && !urlRoot.isEmpty()) {
            updateRoot = urlRoot;
        }
        if (OsType.detectOs() == 1) {
            return baseUrl + "/" + updateRoot + "/linux/";
        } else {
            return baseUrl + "/" + updateRoot + "/windows/";
        }
    }

    /**
     * Обработчик статусов
     */
    final class ResultListener implements
            ru.torteza.update.updater.UpdateStateListener {

        /**
         * Refers to the enclosing checker whose fields the callbacks update.
         */
        private UpdateChecker owner;

        private ResultListener() {
            this.owner = UpdateChecker.this;
        }

        @Override
        public void onStart() {
            owner.logger.info("State: start update");
        }

        @Override
        public void onError(Exception cause, UpdateMetric updateMetric) {
            owner.logger.info("State: local error, metrics=" + updateMetric);
            // A local error sets the 30-minute wait.
            owner.lastCheckTime = System.currentTimeMillis();
            owner.lastResult = ERROR_RESULT;
        }

        @Override
        public void onFatalError(Exception cause) {
            owner.logger.info("State: global error");
            owner.lastCheckTime = System.currentTimeMillis();
            // A fatal error sets the 6-hour wait.
            owner.lastResult = GLOBAL_RESULT;
        }

        @Override
        public void onNothingToDo() {
            owner.logger.info("State: skip update");
            owner.lastCheckTime = System.currentTimeMillis();
            // Nothing to do, success and decline all set the 3-hour wait.
            owner.lastResult = OK_RESULT;
        }

        @Override
        public void onUpdateComplete(UpdateMetric updateMetric) {
            owner.logger.info("State: success " + updateMetric);
            owner.lastCheckTime = System.currentTimeMillis();
            owner.lastResult = OK_RESULT;
        }

        @Override
        public void onUpdateDeclined() {
            owner.logger.info("State: cancel");
            owner.lastCheckTime = System.currentTimeMillis();
            owner.lastResult = OK_RESULT;
        }

        @Override
        public void onUpdateSize(UpdateSize updateSize) {
            // Start and size callbacks only log and do not affect timing.
            owner.logger.info("State: update confirm, update size=" + updateSize);
        }

        @Override
        public void onDownloadProgress(String currentFileName, int total, int current) {
        }
    }
}
