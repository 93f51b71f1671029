/*
 * Keeps a PPP connection up from its own thread: after resolving the connection name and waiting
 * 15 seconds, it checks the connection every two minutes and connects it when it is down. It
 * reboots through SafeReboot, leaving a flag file, after repeated errors with certain codes. While
 * the module type last reported through onChange is 1, it instead drops all connections once the
 * disconnect timeout from the point options has passed since the last drop. Each check runs while
 * holding the manager's monitor.
 */
package ru.torteza.application;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.module.ModuleTypeListener;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ConnectionState;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.ppp.OperationResult;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.system.util.DataFiles;
import ru.torteza.system.util.ThreadUtil;

public class PppWatcher implements Runnable, ModuleTypeListener {
    private String connectionName;
    private Logger log;
    /**
     * Time of the last forced drop; it starts at construction, so the first drop waits a full
     * timeout.
     */
    private long lastDisconnect;
    private ConnectionManager manager;
    private List<String> connections;
    /**
     * Last reported module type; 0 until the first onChange call, so no forced drop happens before
     * then.
     */
    private int currentModule;

    public PppWatcher(String connectionName) {
        this.connectionName = connectionName;
        this.manager = ManagerFactory.getInstance().getManager();
        lastDisconnect = System.currentTimeMillis();
        log = Logger.getLogger("ppp");
        // Turning additivity off keeps ppp messages out of parent loggers.
        log.setAdditivity(false);
    }

    @Override
    public void onChange(int moduleType) {
        currentModule = moduleType;
    }

    @Override
    public void run() {
        log.info("Thread start");
        // The list is read once per run, so connections that appear later are not considered by
        // getConnectionName.
        connections = Arrays.asList(manager.getConnectionsList());
        log.info("Доступные ppp-соединения: " + connections);
        log.info("Соединение для работы ПО: " + connectionName);
        // A configured name wins. Otherwise the first available connection named ralriro or
        // telepay (any case) is used. The name may stay null.
        connectionName = getConnectionName();
        log.info("Реальное соединение для работы ПО: " + connectionName);

        ThreadUtil.sleep(15000);
        // Both consecutive-error counters last for the whole run and are reset only in the
        // branches below.
        int errCountRas = 0, errCount756 = 0;

        while (!Thread.currentThread().isInterrupted()) {
            try {
                synchronized (manager) {

                    long timeout;
                    // Example: with a disconnect timeout of 3600 in the point options, timeout is
                    // 3600000 ms, so once more than an hour has passed since lastDisconnect and
                    // the module type is 1, all connections are dropped instead of checking the
                    // state.
                    if ((timeout = getTimeOut()) > 0 && System.currentTimeMillis() - lastDisconnect > timeout && currentModule == 1) {
                        log.info("Не разрывали связь в течении заданного периода. Пробую разорвать");
                        // lastDisconnect is updated before the drop, so a failed disconnectAll
                        // still restarts the timeout.
                        lastDisconnect = System.currentTimeMillis();

                        log.info("Пытаюсь остановить все соединения");
                        OperationResult or = manager.disconnectAll();
                        log.info("Результат останова: " + or);
                        log.info("Спим 20 секунд");
                        // This sleep runs while the manager's monitor is held; an interrupt lands
                        // in the catch below, which restores the flag so the loop ends after the
                        // current pass.
                        Thread.sleep(20000);
                        log.info("Продолжаем опрос соединения");
                    } else {
                        log.info("Запрашиваю статус соединения: ");
                        int res;
                        // connectionName may be null here when no name was configured or found.
                        if ((res = manager.getConnectionState(connectionName)) == ConnectionState.ERROR) {
                            log.info("Ошибка при получении состояния соединения: " + res);

                            OperationResult lastError = manager.getLastError();
                            log.info("Расшифровка ошибки: " + lastError);

                            //Обработка ошибок
                            if (lastError.getResult() == 1722
                                    || lastError.getResult() == 1727
                                    || lastError.getResult() == 1723
                                    ) {
                                // All three codes add to the same counter, and the second in a row
                                // requests the reboot; other error codes leave the counter
                                // unchanged. The counter is not reset after the request, so later
                                // errors push it past 2 and do not request again.
                                if (++errCountRas == 2) {
                                    log.info("Более 2 последовательных ошибок с кодом 1722(отказ службы RPC). Подозрение на вирусы. Перезагружаю терминал");
                                    DataFiles.createDataFile("_flag_rpc");
                                    SafeReboot.getInstance().reboot();
                                }
                            }
                        } else {
                            if (res == ConnectionState.OK_CONNECTED) {
                                // A successful state reading, connected or disconnected, resets
                                // errCountRas.
                                errCountRas = 0;
                                log.info("Соединение уже установлено. Нет необходимости в запуске");
                            } else if (res == ConnectionState.OK_DISCONNECTED) {
                                errCountRas = 0;
                                log.info("Соединение не установлено. Запускаю");
                                OperationResult or = manager.connect(connectionName);
                                log.info("Запуск соединения завершился с результатом: " + or);

                                // The fifth 756 result in a row reboots, and any other connect
                                // result resets the count; state errors and an already connected
                                // state leave it untouched.
                                if (or.getResult() == 756){
                                    //количество ошибок 756 идущих подряд
                                    if (++errCount756 == 5){
                                        log.info("Более 5 последовательных ошибок с кодом 756. Перезагружаю терминал");
                                        DataFiles.createDataFile("_flag_neterror");
                                        SafeReboot.getInstance().reboot();
                                    }
                                } else {
                                    errCount756 = 0;
                                }

                            }
                        }
                    }


                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            } catch (Throwable ex) {
                // Other failures are logged and the loop goes on with the next pass.
                log.error("Неизвестная ошибка", ex);
            }

            log.info("Список активных ppp соединений: " + Arrays.toString(manager.getActiveConnectionsList()));
            ThreadUtil.sleep(120000);
        }
        log.info("Thread stop");
    }

    /**
     * Returns the point options' disconnect timeout in milliseconds, or 0 when the options are
     * absent or cannot be read; 0 turns the forced drop off.
     */
    private long getTimeOut() {
        long timeout = 0;
        try {
            PointOptions po;
            if ((po = ReferenceManager.getInstance().getPointOptions()) != null) {
                // The long literal makes the multiplication long, so a large seconds value cannot
                // overflow int arithmetic.
                timeout = po.getDisconnectTimeout() * 1000l;
            }
        } catch (ReferenceException ignored) {
        }
        return timeout;
    }

    private String getConnectionName() {
        if (connectionName != null && !connectionName.isEmpty()) {
            return connectionName;
        }

        if (connections != null && !connections.isEmpty()) {
            for (String s : connections) {
                String name;
                if ((name = s).equalsIgnoreCase("ralriro") || name.equalsIgnoreCase("telepay")) {
                    // Returns the list's own spelling of the name, not the lowercase form.
                    return name;
                }
            }
        }

        return null;
    }
}
