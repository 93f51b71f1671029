/*
 * Singleton that delays a reboot, power-off or software restart until the terminal is idle, then
 * ends the JVM with an exit code chosen by the action. reboot, poweroff and restart only record
 * the request and wake a daemon checker thread started by the constructor. That thread waits up to
 * ten minutes for module type 0 or 1 with no keeper or an empty keeper sum, then checks the
 * terminal error 120 times, sleeping while it reads 13, and finally calls System.exit. onChange
 * supplies the module type that the thread checks.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.app.session.Session;
import ru.torteza.app.state.TerminalStateRegistry;
import ru.torteza.cash.Keeper;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.system.util.DataFiles;

public class SafeReboot implements ModuleTypeListener {

    public static final int RESTART_FOR_UPDATE = 17;
    public static final int RESTART_FOR_BVR_UPDATE = 40;
    public static final int POWEROFF = 15;

    /**
     * Values stored in action; 0 means no request is pending.
     */
    public static final int ACTION_REBOOT = 1;
    public static final int ACTION_RESTART = 2;
    public static final int ACTION_POWEROFF = 3;

    /**
     * Eager creation starts the checker thread as soon as the class is initialized.
     */
    private static SafeReboot instance = new SafeReboot();
    private int moduleType;
    /**
     * Callers write these volatile fields and the checker thread reads them; a new request
     * overwrites one that the checker has not yet taken.
     */
    private volatile int action;
    private volatile int restartCode;
    /**
     * restart(int) does not clear restartCause, so a cause set by an earlier restart(String) still
     * produces its flag file.
     */
    private volatile String restartCause;
    private Logger log;

    private final Object sync = new Object();

    private SafeReboot() {
        log = Logger.getLogger("app");
        Thread th;
        (th = new Thread(new RebootChecker(), "SaveRebootChecker")).setDaemon(true);
        th.start();
    }

    public static SafeReboot getInstance() {
        return instance;
    }

    /**
     * Returns at once; the exit happens later on the checker thread.
     */
    public void reboot() {
        log.info("Set reboot flag");
        // action is set before notifyAll under sync, so the waiting thread finds it nonzero when
        // it rechecks the condition.
        action = ACTION_REBOOT;

        synchronized (sync) {
            sync.notifyAll();
        }
    }

    public void poweroff() {
        log.info("Set poweroff flag");
        action = ACTION_POWEROFF;

        synchronized (sync) {
            sync.notifyAll();
        }
    }

    /**
     * Перезапуск ПО с заданным кодом выхода
     *
     * @param code код завершения процесса
     */
    public void restart(int code) {
        log.info("Set restart software flag, code: " + code);
        action = ACTION_RESTART;
        restartCode = code;
        synchronized (sync) {
            sync.notifyAll();
        }
    }

    /**
     * Перезапуск с созданием файла-флага
     *
     * @param cause причина перезапуска, имя файла-флага
     */
    public void restart(final String cause) {
        log.info("Set restart software flag, cause: " + cause);
        action = ACTION_RESTART;
        // The exit code stays whatever restartCode already holds, 0 unless restart(int) was called
        // earlier.
        restartCause = cause;
        synchronized (sync) {
            sync.notifyAll();
        }
    }

    @Override
    public void onChange(int mt) {
        moduleType = mt;
    }

    final class RebootChecker implements Runnable {
        @Override
        public final void run() {
            log.info("Thread Start");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    synchronized (sync) {
                        // Looping on the condition covers spurious wakeups and a notify that
                        // arrived before the wait began.
                        while (action == 0) {
                            sync.wait();
                        }
                    }

                    //ждем выхода в основное меню, затем завершаемся с нужным кодом
                    int act = action;
                    // Clearing action lets a new request be noticed later, while the current one
                    // goes on with the values read here.
                    action = 0;
                    int exitCode = restartCode;
                    String exitCause = restartCause;

                    if (act > 0) {
                        log.info("Process action " + act + " with code " + exitCode);


                        boolean sleep = true;
                        //при наличии услуги по умолчанию не ждем платежа
                        try {
                            // A failure reading the menu states is ignored and leaves the wait
                            // switched on.
                            MenuItemState[] states = ReferenceManager.getInstance().getMenuItemStates();
                            if (states != null) {
                                for (MenuItemState mis : states) {
                                    if (ButtonStatus.DefaultService.equals(mis.getButtonStatus())) {
                                        log.info("Found default service, skip waiting 10 minute for payment");
                                        sleep = false;
                                        break;
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }


                        // Last logged wait reason, so each distinct reason is logged once instead
                        // of on every poll.
                        String currentReason = "";

                        if (sleep) {
                            //10 минут на ожидание сессии
                            loop1:
                            for (int i = 0; i < 600; ++i) {
                                Keeper k = Session.getInstance().getCurrentKeeper();
                                // Idle means module type 1 or 0 and no keeper or a keeper with an
                                // empty sum; module type 3, for example, keeps the loop waiting.
                                if ((moduleType == 1 || moduleType == 0) && (k == null || k.getSum().isEmpty())) {
                                    break loop1;
                                } else {
                                    String reason = "Module id " + moduleType + " " + k;
                                    if (!currentReason.equals(reason)) {
                                        currentReason = reason;
                                        log.info("Wait reason: " + reason);
                                    }
                                }
                                Thread.sleep(1000);
                            }
                        }


                        // Each of the 120 checks that reads error 13 sleeps 30 seconds, so this
                        // wait lasts at most one hour; checks that read another value pass without
                        // sleeping.
                        for (int i = 0; i < 120; ++i) {

                            int error;
                            if ((error = TerminalStateRegistry.getState().getError()) == 13) {
                                String reason = "Module id  " + moduleType + ", error=" + error;
                                if (!currentReason.equals(reason)) {
                                    currentReason = reason;
                                    log.info("Wait reason: " + reason);
                                }

                                Thread.sleep(30000);
                            }

                        }

                        log.info("Software in main menu");
                        Thread.sleep(5000);
                        // Exit codes are 20 for reboot, restartCode for restart and 21 for
                        // power-off, the only other value action can take.
                        if (act == ACTION_REBOOT) {
                            System.exit(20);
                        } else if (act == ACTION_RESTART) {
                            log.info("Exit");


                            if (exitCause != null) {
                                //файл-флаг с причиной перезапуска
                                DataFiles.createDataFile(exitCause);
                            }

                            System.exit(exitCode);
                        } else {
                            System.exit(21);
                        }
                    }
                } catch (InterruptedException ex) {
                    // An interrupt ends the checker loop, after which requests are still recorded
                    // but no longer carried out.
                    log.error(ex, ex);
                    Thread.currentThread().interrupt();
                } catch (Throwable ex) {
                    // Other failures are logged and the thread goes back to waiting; action was
                    // already cleared, so that request is dropped.
                    log.error(ex, ex);
                }
            }
            log.info("Thread Stop");
        }
    }
}
