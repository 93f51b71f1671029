/*
 * Watches connection results reported through update and, from a polling loop in run, escalates
 * from restarting the PPP link or resetting the modem to rebooting the terminal when failures
 * persist. update and run share the failure counter and timestamps. update counts consecutive
 * failures and records the last success, and every ten seconds run acts once at least three
 * failures have piled up and six minutes have passed since the previous step. A daemon
 * NetworkObserver thread, started in the constructor, reboots the terminal if the run loop stops
 * marking itself active. The startup modem reset checks watchDog only once, at the top of run.
 */
package ru.torteza.application;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.ppp.OperationResult;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.system.util.DataFiles;
import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.net.BooleanListener;
import ru.torteza.system.util.net.NetworkUtil;

public final class NetworkWatchdog implements Runnable, BooleanListener {

    /**
     * Number of consecutive failures, counted by update, needed before run takes any recovery
     * step.
     */
    private static final int MAX_FAILED_CONNECTS = 3;
    private static final long NETWORK_TIMEOUT = 6 * 60 * 1000l;
    private static final long RESTART_TIMEOUT = 15 * 60 * 1000l; // 15 минут
    /**
     * Default time without success before the terminal is rebooted, used when the point options
     * give no positive reboot timeout.
     */
    private static final long REBOOT_TIMEOUT = 45 * 60 * 1000l;

    /*
     * Переменные для хранения времени и кол-ва попыток перезагрузки модема.
     * Используется для слежения за переодичностью перезагрузок
     */
    private long lastCheckTime;
    private int failureCount;
    private long lastOkTime;

    private boolean rebootOnNetError; //флаг разрешения мягких перезагрузок
    private WatchDog watchDog;
    private ConnectionManager connectionManager;
    private NetworkObserver networkObserver;

    private Logger logger;

    public NetworkWatchdog(boolean rebootOnNetError) {
        this.rebootOnNetError = rebootOnNetError;
        this.logger = Logger.getLogger("watchdog");
        this.logger.setAdditivity(false);
        // Starting ten minutes back already puts lastCheckTime past the six-minute
        // NETWORK_TIMEOUT, so the first recovery can happen as soon as three failures arrive.
        this.lastCheckTime = System.currentTimeMillis() - 10l * 60 * 1000l;
        lastOkTime = System.currentTimeMillis();
        this.connectionManager = ManagerFactory.getInstance().getManager();
        this.networkObserver = new NetworkObserver();

        Thread th = new Thread(networkObserver, "NetworkObserverWatchDog");
        th.setDaemon(true);
        th.start();
    }

    public final void setWatchDog(WatchDog watchDog) {
        this.watchDog = watchDog;
    }

    @Override
    public final void update(boolean netError) {
        logger.info("Получен новый статус: ошибка="
                + netError + " счетчик: " + failureCount);
        // A failure only counts; a success resets the count and restarts both clocks, which
        // postpones any recovery step.
        if (netError) {
            failureCount++;
        } else {
            failureCount = 0;
            lastOkTime = System.currentTimeMillis();
            lastCheckTime = lastOkTime;
        }
    }

    @Override
    public final void run() {
        // When rebootOnNetError is set and a watchdog is present, the modem is reset once before
        // polling begins; a failed reset is logged and polling still starts.
        if (watchDog != null) {
            logger.info("Присутствует сторожевой таймер.");
            if (rebootOnNetError) {
                logger.info("Перезагрузка выполнена изза отсутствия связи. Пробую перезагрузить модем");

                try {
                    watchDog.reset();
                    logger.info("Модем успешно перезагружен");
                } catch (IOException e) {
                    logger.error("Сбой при перезагрузке модема", e);
                }
            } else {
                logger.info("Перезагрузка модема не требуется");
            }
        }

        int lastCount = 0;

        while (!Thread.currentThread().isInterrupted()) {
            long now = System.currentTimeMillis();
            // Both conditions are needed: for example, three failures within two minutes of the
            // last step must still wait until six minutes have passed.
            if (failureCount >= MAX_FAILED_CONNECTS && now - lastCheckTime >= NETWORK_TIMEOUT) {
                logger.error("Количество неудачных соединений достигло предела");
                long rebootTimeout = REBOOT_TIMEOUT;

                try {
                    // The options give the timeout in minutes, so 30 becomes 1,800,000 ms; a
                    // missing or non-positive value, or a ReferenceException, keeps the 45-minute
                    // default.
                    if (ReferenceManager.getInstance().getPointOptions() != null && ReferenceManager.getInstance().getPointOptions().getRebootTimeout() > 0) {
                        rebootTimeout = ReferenceManager.getInstance().getPointOptions().getRebootTimeout() * 60 * 1000L;
                    }
                } catch (ReferenceException ref) {
                }

                boolean netAvailable = NetworkUtil.isInternetAvailable();
                if (!netAvailable) {
                    logger.error("Сеть не доступна");
                    // Without a watchdog the modem cannot be reset, so the terminal reboots after
                    // half the time: with the default, 22.5 minutes since the last success instead
                    // of 45.
                    long timeout = watchDog != null ? rebootTimeout : rebootTimeout / 2;
                    if (now - lastOkTime >= timeout) {
                        rebootTerminal();
                    } else {
                        // Short of that limit, the link is dropped and the modem is reset so that
                        // the next connection attempt starts fresh.
                        stopPpp();
                        if (watchDog != null) {
                            logger.info("Посылаем команду перезагрузки модема");
                            try {
                                watchDog.reset();
                                logger.info("Команда успешно послана");
                            } catch (IOException e) {
                                logger.info("Ошибка при посылке комманды", e);
                            }
                        } else {
                            logger.error("Сторожевого таймера нет. Не могу перезагрузить модем");
                        }
                    }
                } else {
                    // The network is up but connections fail. Under 15 minutes since the last
                    // success nothing is done; from 15 minutes up to the reboot timeout the PPP
                    // link is restarted; beyond it the terminal reboots.
                    if (rebootTimeout <= 0 || (now - lastOkTime) <= rebootTimeout) {
                        if ((now - lastOkTime) <= RESTART_TIMEOUT) {
                            logger.info("Сеть доступна. Нет необходимости в перезагрузке модема");
                        } else {
                            logger.info("Сеть доступна. Однако успешных соединений не было более "
                                    + RESTART_TIMEOUT / (60 * 1000) + " минут. Пробую перезапустить соединение");
                            stopPpp();
                        }
                    } else {
                        logger.info("Сеть доступна. Однако успешных соединений не было более "
                                + REBOOT_TIMEOUT / (60 * 1000) + " минут. Пробую перезагрузить терминал");
                        rebootTerminal();
                    }
                }

                // Whatever branch ran, the count and clock restart, so the next step needs three
                // new failures and another six minutes.
                failureCount = 0;
                lastCheckTime = now;
            } else if (lastCount != failureCount) {
                logger.debug("Количество или время м/д перезагрузками не достигло лимита");
                lastCount = failureCount;
            }

            // Shows the observer thread that this loop is still turning.
            networkObserver.markActive();

            ThreadUtil.sleep(10l * 1000l);
        }
    }

    private void stopPpp() {
        logger.info("Останавливаем ppp-соединение");
        // Holding the manager's monitor keeps disconnectAll from overlapping other code that
        // synchronizes on the same manager.
        synchronized (connectionManager) {
            Logger.getLogger("ppp").info("Останавливаем ppp-соединение");
            OperationResult result = connectionManager.disconnectAll();
            logger.info("Результат останова: " + result);
        }
    }

    private void rebootTerminal() {
        logger.info("Связи нет слишком долго. Перезагружаем терминал");
        try {
            // The marker file is created before the reboot request; an exception from either is
            // logged and swallowed, and the caller carries on.
            DataFiles.createDataFile("_flag_neterror");
            SafeReboot.getInstance().reboot();
        } catch (Exception e) {
            logger.error("Ошибка при перезагрузке системы", e);
        }
    }

    final class NetworkObserver implements Runnable {

        private long lastActivity;
        private int stalledChecks;

        private NetworkObserver() {
            this.lastActivity = System.currentTimeMillis();
            stalledChecks = 0;
        }

        public final void markActive() {
            this.lastActivity = System.currentTimeMillis();
        }

        @Override
        public final void run() {
            logger.info("NetworkObserverThread start");
            // The first four minutes are skipped. After that, once a minute, a gap of more than
            // ten minutes since markActive counts as a stalled check.
            ThreadUtil.sleep(4 * 60 * 1000l);
            while (!Thread.currentThread().isInterrupted()) {
                ThreadUtil.sleep(60l * 1000l);
                long timeout = System.currentTimeMillis() - lastActivity;
                if (timeout > 10l * 60 * 1000l) {
                    stalledChecks++;
                    // The third stalled check triggers the reboot and ends this thread.
                    if (stalledChecks == 3) {
                        logger.info("Поток наблюдателя блокирован. Перезагружаю терминал");
                        SafeReboot.getInstance().reboot();
                        break;
                    }
                }
            }
            logger.info("NetworkObserverThread stop");
        }
    }


}
