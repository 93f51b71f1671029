/*
 * Runs a background loop that keeps the terminal's local data in step with a remote server through
 * an AbstractConnector. Each pass reloads tuning values from the point options and hands the
 * queued operations to the registered OperationsHandler listeners. It then syncs the clock once,
 * refreshes reference data when the server reports a new version or contact has gone stale, and
 * uploads each category of pending records from the QueueStore. The connector pushes status bits
 * and reference versions into this object through update and accept, and those fields steer the
 * next pass of run. Most batches leave the queue only after the server accepts them, while
 * operations are removed one by one from per-operation result states. Rejected sends add to a
 * streak that, across passes, triggers a doubling sleep with a cap.
 */
package ru.torteza.application;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SerialNumbersStorage;
import ru.torteza.app.configuration.SerialNumbersStore;
import ru.torteza.command.CommandStore;
import ru.torteza.encashment.EncashmentStorage;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.statistics.Statistics;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.admin.UnloadState;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.operation.OperationState;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.reference.point.BINList;
import ru.torteza.reference.pos.CloseDayReport;
import ru.torteza.srv.api.card.SaleConfirm;
import ru.torteza.srv.api.cbc.CbcStatus;
import ru.torteza.srv.api.command.CommandResult;
import ru.torteza.srv.api.command.CommandResultType;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.fcontroller.FiscalControllerState;
import ru.torteza.srv.api.fiscalinfo.FiscalInfo;
import ru.torteza.srv.api.iface.NetworkDevice;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.network.NetworkStatistics;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.api.oth.JammInfo;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.srv.api.references.References;
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.connector.AbstractConnector;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.srv.connector.ws.stub.BoxStatus;
import ru.torteza.srv.connector.ws.stub.EncashmentResult;
import ru.torteza.srv.queue.QueueStore;
import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.net.IntListener;
import ru.torteza.system.util.net.LongListener;

/**
 * Класс отвечает за выгрузку неотправленных данных
 */
public final class ServerSyncTask implements Runnable, LongListener, IntListener {

    /**
     * Rejects are summed across consecutive passes, and once the sum exceeds this limit the end of
     * sendPendingData sleeps and doubles retryDelayMillis. For example, two passes with two
     * rejected sends each give a streak of 4, which exceeds 3.
     */
    private static final int REJECT_LIMIT = 3;//Количество отказов к передаче, после которого стартует уменьшение скорости передачи
    /**
     * Minutes used by getSyncIntervalMinutes during the day when the point option connectTimeout
     * is outside the range 1 to 24.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 20;//Время раз в сколько минут можно соединяться с сервером, если не задано в параметрах точки
    /**
     * Minutes returned by getSyncIntervalMinutes from 23:00 to 06:59 when the point has night mode
     * on.
     */
    private static final int NIGHT_CONNECT_TIMEOUT = 60;//таймаут ночью
    /**
     * Lowest bit of the remote status. When it is set, update puts the queue into remote lock and
     * run takes its online branch.
     */
    private static final int ONLINE_FLAG = 1;
    /**
     * Copied from the point options on every pass of run. It stays 0 until options are available,
     * and 0 makes getSyncIntervalMinutes use the default.
     */
    private int connectTimeout;
    private QueueStore queue;
    private CommandStore commandStore;
    private AbstractConnector serverInterface;
    private Logger logger;
    /**
     * Zero forces the first check. It is left unchanged when no fetch was needed, so the check
     * repeats on the very next pass.
     */
    private long lastCheckTime; //время последней проверки справочников
    /**
     * Set at construction and on every update call. syncReferences treats a gap longer than
     * getSyncIntervalMinutes as a reason to refetch references.
     */
    private long lastRemoteStatusTime;
    /**
     * Last bit set pushed by the connector. run reads it to choose between the long idle sleep and
     * a full sync with upload.
     */
    private int remoteStatus;
    /**
     * Stays 0 until the connector reports a version, and a remote 0 never counts as a version
     * mismatch on its own.
     */
    private long remoteRefVersion = 0; //версия справочников на сервере
    /**
     * Becomes true after the first ping that returns without a ConnectorException, so syncClock
     * adjusts the clock at most once per task instance.
     */
    private boolean timeSynced;
    /**
     * Upper bound on the operations sent in one processWithResult call. It is overwritten from the
     * point options, and a value of 0 or less means no cap.
     */
    private int maxPackageSize = 3;
    /**
     * Seconds to sleep between passes. A value of 0 or below falls back to 10 in run.
     */
    private int queueScanTimeout = 10;
    /**
     * Shared singleton through which an admin request for an unload arrives. sendPendingData locks
     * on it and clears its unloader when done.
     */
    private UnloadState adminModule;
    /**
     * Insertion-ordered and free of duplicates, so handlers are called in the order they were
     * added and each one only once per pass.
     */
    private Set<OperationsHandler> listeners;
    /**
     * Reset at the start of sendPendingData and incremented by handleSendResult for each rejected
     * send in that pass.
     */
    private int rejectCount;//счетчик отказов при передаче
    /**
     * Running total of rejects over consecutive passes that each had at least one reject. A pass
     * without rejects sets it back to 0.
     */
    private int rejectStreak;
    /**
     * Sleep applied when the streak passes REJECT_LIMIT. It doubles on each such pass starting
     * from 15 s, is capped at 20 minutes, and returns to 15 s after a pass under the limit.
     */
    private long retryDelayMillis = 15 * 1000;

    /**
     * Registers this object with the connector as the observer of remote status and of the
     * reference version, so update and accept can be called before run starts. commandStore is not
     * checked here and is used only when references carry commands.
     */
    public ServerSyncTask(QueueStore queue, CommandStore commandStore, AbstractConnector serverInterface) {
        super();
        // queue and serverInterface are required. A null for either one throws
        // IllegalArgumentException before anything is registered.
        if (queue == null) {
            throw new IllegalArgumentException("Нуждаюсь в Queue");
        }
        if (serverInterface == null) {
            throw new IllegalArgumentException("Нуждаюсь в ServerInterface");
        }
        this.queue = queue;
        this.commandStore = commandStore;
        this.serverInterface = serverInterface;
        serverInterface.addRemoteStatusObserver(this);
        serverInterface.addRefVersionObserver(this);
        logger = Logger.getLogger("net");
        // The net logger writes only to its own appenders, not to those of the root logger.
        logger.setAdditivity(false);
        this.adminModule = UnloadState.getInstance();
        // Starting this clock at construction means the stale-contact refetch in syncReferences
        // measures from construction until the first status arrives.
        this.lastRemoteStatusTime = System.currentTimeMillis();
        this.listeners = new LinkedHashSet<OperationsHandler>();
    }

    /**
     * Receives a status bit set from the connector and stamps the contact time used by
     * syncReferences. It also mirrors the online bit into the queue's remote lock. For example,
     * status 9 sets the lock and, because its 8 bit is set, makes run sync and upload. Status 1
     * sets the lock and makes run take the long sleep.
     */
    @Override
    public final void update(int status) {
        this.remoteStatus = status;
        this.lastRemoteStatusTime = System.currentTimeMillis();
        logger.debug("Получен новый удаленный статус: " + status + ", обновлено время последнего доступа");
        queue.setRemoteLock((status & ONLINE_FLAG) != 0);
    }

    /**
     * Records the reference version the server reports. syncReferences compares it with the local
     * version at its next check.
     */
    @Override
    public final void accept(long version) {
        logger.debug("Получена версия: " + version);
        this.remoteRefVersion = version;
    }

    /**
     * Main loop, which runs until the thread is interrupted and closes the queue on exit. The
     * first 15 s delay comes before any work. An interrupt during that delay sets the flag, so the
     * loop body never runs.
     */
    @Override
    public final void run() {
        logger.info("Start thread");
        try {
            Thread.sleep(15000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Set after a pass fails with a Throwable, so that the next pass pings the server first.
        // It is cleared only after a pass reaches the end of its final sleep.
        boolean needPing = false;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Point options are re-read each pass, so changes brought by a reference sync take
                // effect on the next loop. A ReferenceException leaves the previous values in
                // place.
                ReferenceManager rm = ReferenceManager.getInstance();
                if (null != rm.getPointOptions()) {
                    queueScanTimeout = ReferenceManager.getInstance().getPointOptions().getQueueScanTimeout();
                    maxPackageSize = ReferenceManager.getInstance().getPointOptions().getMaxPackageSize();
                    connectTimeout = ReferenceManager.getInstance().getPointOptions().getConnectTimeout();
                }
            } catch (ReferenceException ignored) {

            }
            try {
                // Listeners get the queued operations, group operations and money collections
                // before this pass uploads and may remove them. A failure here is logged and does
                // not stop the pass.
                Operation[] operations = queue.getOperations();
                GroupOperation[] gops = queue.getGroupOperations();
                MoneyCollection[] mcs = queue.getMoneyCollections();
                for (OperationsHandler listener : listeners) {
                    OperationsHandler handler = listener;
                    handler.handleOperations(operations, gops, mcs);
                }
            } catch (Exception ex) {
                logger.error(ex, ex);
            }
            try {
                //синхронизация времени с сервером
                syncClock();
                if (needPing) {
                    logger.info("Пингую сервер");
                    try {
                        serverInterface.ping();
                    } catch (ConnectorException ex) {
                        logger.error("Ошибка при выполнении пинга", ex);
                    }
                }
                // When the online bit is set and the 8 bit is clear, the pass only sleeps 7
                // minutes and pings, with no reference sync or upload. Any other status, offline
                // included, does a full sync and upload.
                if ((remoteStatus & ONLINE_FLAG) != 0) {
                    if ((remoteStatus & 8) == 0) { //нет очереди, можно спать подольше
                        Thread.sleep(7 * 60 * 1000);
                        try {
                            serverInterface.ping();
                        } catch (ConnectorException ex) {
                            logger.error("Ошибка при выполнении пинга", ex);
                        }
                    } else {
                        syncReferences();
                        sendPendingData();//выгружаем что осталось
                    }
                } else {
                    syncReferences();
                    sendPendingData();
                }
                // For example, queueScanTimeout 0 gives 10 s and 30 gives 30 s. The long factor
                // keeps the product out of int overflow for large values.
                Thread.sleep((queueScanTimeout <= 0 ? 10 : queueScanTimeout) * 1000L);
                needPing = false;
            } catch (InterruptedException e1) {
                Thread.currentThread().interrupt();
            } catch (Throwable ex) {
                needPing = true;
                logger.error(ex, ex);
                ThreadUtil.sleep(30 * 1000);
            }
        }
        // The queue is closed once, after the loop has ended on interrupt.
        queue.close();
        logger.info("Stop thread");
    }

    /**
     * Null is ignored, and adding the same handler again does not add a second call because
     * listeners is a set. run iterates the listeners on its own thread.
     */
    public final void addListener(OperationsHandler listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Fetches references at most once per three minutes and copies each non-null section into
     * ReferenceManager, then stores the new version. A fetch happens in three cases: the remote
     * version is known (above 0) and differs from the local one, the local version is 0, or no
     * status has arrived for longer than getSyncIntervalMinutes.
     */
    private void syncReferences() {
        //синхронизируем справочники
        if (lastCheckTime == 0 || ((System.currentTimeMillis() - lastCheckTime) > 3 * 60 * 1000)) {//три минуты
            ReferenceManager refMan = null;
            try {
                refMan = ReferenceManager.getInstance();
            } catch (ReferenceException ex) {
                logger.error(ex, ex);
            }
            if (refMan != null) {
                boolean flag = false;
                // && binds tighter than ||, so a local version of 0 forces a fetch even while the
                // remote version is unknown. For example, local 5 and remote 0 give no fetch from
                // this test, while local 5 and remote 6 do.
                if ((refMan.getVersion() != remoteRefVersion) && remoteRefVersion > 0 || refMan.getVersion() == 0) {
                    //на сервере версия справочнико не совпадает с нашей
                    logger.info("Изменилась версия справочников на сервере: local=" + refMan.getVersion() + " remote=" + remoteRefVersion);
                    flag = true;
                } else if (System.currentTimeMillis() - lastRemoteStatusTime > getSyncIntervalMinutes(refMan.getPointOptions().isUseNightMode()) * 60 * 1000) {
                    logger.info("Не соединялись с сервером более " + getSyncIntervalMinutes(refMan.getPointOptions().isUseNightMode()) + " минут");
                    flag = true;
                }
                if (flag) {
                    References references = null;
                    try {
                        // A ConnectorException leaves references null, so nothing is applied.
                        // lastCheckTime is still stamped, so after the one-minute pause the next
                        // attempt waits three minutes.
                        references = serverInterface.getReferences();
                    } catch (ConnectorException ex) {
                        logger.info("Добавляем событие: " + ex.getMessage());
                        // Only the exact message Sign error also queues a SoftwareFault event. Any
                        // other connector error is only logged.
                        if ("Sign error".equals(ex.getMessage())) {
                            logger.info("Добавляем событие");
                            queue.addEvent(new Event(EventType.SoftwareFault, "references sign error"));
                        }
                        logger.error("Ошибка при запросе справочников", ex);
                        pauseOnServerError();
                    }
                    // Each section is applied only when the server sent it. Null sections keep the
                    // local data as it was.
                    if (references != null) {
                        if (references.getDealer() != null) {
                            refMan.setDealer(references.getDealer());
                            logger.info("Получена новая информация о дилере: " + references.getDealer());
                        }
                        if (references.getMenuItemStates() != null) {
                            refMan.setMenuItemStates(references.getMenuItemStates());
                            logger.info("Получены новые состояния кнопок меню");
                        }
                        if (references.getMenu() != null) {
                            refMan.setMenu(references.getMenu());
                            logger.info("Получено новое меню: " + references.getMenu());
                        }
                        if (references.getPoint() != null) {
                            refMan.setPoint(references.getPoint());
                            //установка таймзоны, если она задана
                            if (references.getPoint().getTimeZone() != null && AppDefaults.getInstance().getBooleanProperty("timezone.update.enable", false)) {//при наличии такого параметра
                                try {
                                    // The OS receives whole hours taken from the raw offset. For
                                    // example, +3 h is 10800000 ms, giving 3, and a +5:30 zone
                                    // gives 19800000 / 3600000 = 5 by integer division. The JVM
                                    // default zone is then set from the point just stored in
                                    // ReferenceManager. Any failure here is only logged.
                                    logger.info("Результат установки часового пояса: " + ru.torteza.system.util.os.OsController.getInstance().setTimeZone(TimeZone.getTimeZone(references.getPoint().getTimeZone()).getRawOffset() / (60 * 60 * 1000)));//передается дельта в часах
                                    TimeZone.setDefault(TimeZone.getTimeZone(ReferenceManager.getInstance().getPoint().getTimeZone()));
                                } catch (Throwable t) {
                                    logger.error(t, t);
                                }
                            }
                            logger.info("Получена новое информация о точке: " + references.getPoint());
                        }
                        if (references.getPointOptions() != null) {
                            refMan.setPointOptions(references.getPointOptions());
                            logger.info("Получены новые параметры точки");
                        }
                        if (references.getServiceOptions() != null) {
                            refMan.setServiceOptions(references.getServiceOptions());
                            logger.info("Получены опции по предзакупке карт");
                        }
                        if (references.getPersonalNumbers() != null) {
                            refMan.setPersonalNumbers(references.getPersonalNumbers());
                            logger.info("Получены персональные номера");
                        }
                        if (references.getBanners() != null) {
                            refMan.setBanners(references.getBanners());
                            logger.info("Получены рекламные баннеры: " + Arrays.toString(references.getBanners()));
                        }
                        if (references.getMovies() != null) {
                            refMan.setMovies(references.getMovies());
                            logger.info("Получены рекламные ролики: " + Arrays.toString(references.getMovies()));
                        }
                        if (references.getCheckAdvs() != null) {
                            refMan.setCheckAdvs(references.getCheckAdvs());
                            logger.info("Получена реклама на чеках: " + Arrays.toString(references.getCheckAdvs()));
                        }
                        if (references.getAuth() != null) {
                            refMan.setAuth(references.getAuth());
                            logger.info("Получены данные почтового сервера");
                        }
                        if (references.getUpdateOptions() != null) {
                            refMan.setUpdateOptions(references.getUpdateOptions());
                            logger.info("Получены данные для системы обновлений");
                        }
                        if (references.getCommands() != null) {
                            // Commands go to the command store rather than to ReferenceManager.
                            // Their results come back through the queue and are confirmed in
                            // sendPendingData.
                            commandStore.addCommands(references.getCommands());
                        }
                        if (references.getPaymentSystem() != null) {
                            refMan.setPaymentSystem(references.getPaymentSystem());
                            logger.info("Получены данные по платежной системе");
                        }
                        if (references.getBank() != null) {
                            refMan.setBank(references.getBank());
                            logger.info("Получены данные по обслуживающему банку");
                        }
                        if (references.getServerAddresses() != null) {
                            refMan.setServerAddresses(references.getServerAddresses());
                            logger.info("Получены данные по адресам сервера");
                        }
                        if (references.getServerUsers() != null) {
                            refMan.setServerUsers(references.getServerUsers());
                            logger.info("Получены данные по доступу в секретное меню");
                        }
                        if (references.getPromos() != null) {
                            refMan.setPromos(references.getPromos());
                            logger.info("Получена информация по промо акциям");
                        }
                        if (references.getBonuses() != null) {
                            refMan.setBonuses(references.getBonuses());
                            logger.info("Получена информация по бонусам");
                        }
                        if (references.getCurrencyRates() != null) {
                            refMan.setCurrencyRates(references.getCurrencyRates());
                            logger.info("Получена инфомация по курсам валют: " + Arrays.asList(references.getCurrencyRates()));
                        }
                        if (references.getProviderCurrencyRates() != null) {
                            refMan.setProviderCurrencyRates(references.getProviderCurrencyRates());
                            logger.info("Получена инфомация по курсам валют провайдеров: " + Arrays.asList(references.getProviderCurrencyRates()));
                        }
                        if (references.getMenuItems() != null) {
                            refMan.updateChangedMenuItems(references.getMenuItems());
                            logger.info("Получена инфомация по измененным пунктам меню: " + Arrays.asList(references.getMenuItems()));
                        }
                        if (references.getWeather() != null) {
                            refMan.setWeather(references.getWeather());
                            logger.info("Получена инфомация о погоде: " + Arrays.asList(references.getWeather()));
                        }
                        BINList binList;
                        // The BIN list updates both ReferenceManager and the card module's PAN
                        // filter. When the card module throws, an info line is logged and the rest
                        // of the update continues.
                        if ((binList = references.getBinList()) != null) {
                            refMan.setBinList(binList);
                            logger.info("Получен PAN-фильтр: " + Arrays.asList(binList));
                            try {
                                CardModuleStore.getInstance().updatePanFilter(binList);
                            } catch (Throwable t) {
                                logger.info("BankCard module is not available");
                            }
                        }
                        if (references.getFraudControlRules() != null) {
                            refMan.setFraudControlRules(references.getFraudControlRules());
                            logger.info("Получена инфомация о правилах обнаружения мошенничества: " + Arrays.asList(references.getFraudControlRules()));
                        }
                        // Server-side encashments are added to EncashmentStorage, and a
                        // RemoteCollection event is queued so that it is uploaded by
                        // sendPendingData.
                        if (references.getEncashments() != null) {
                            EncashmentStorage.getInstance().addEncashments(references.getEncashments());
                            logger.info("Получены серверные инкассации. Добавляю событие.");
                            queue.addEvent(new Event(EventType.RemoteCollection));
                        }
                        logger.info("Новая версия справочников: " + references.getVersion());
                        // The version is stored last. If a setter above throws, the local version
                        // stays old and lastCheckTime is not stamped, so the next pass fetches
                        // again.
                        refMan.setVersion(references.getVersion());
                    }
                } else {
                    // No refetch is needed. Returning here skips the lastCheckTime stamp, so the
                    // tests are repeated on every pass until one of them calls for a fetch.
                    return;
                }
            }
            // Reached after a fetch attempt, whether it succeeded or not, and also when
            // ReferenceManager could not be obtained.
            lastCheckTime = System.currentTimeMillis();
        }
    }

    /**
     * Выгружает неотправленные данные
     */
    private void sendPendingData() {
        //выгружаем сохраненные операции
        rejectCount = 0;//обнуление
        // The admin unload runs under a lock on the shared UnloadState, so no other thread that
        // locks it can change the unloader or the result mid-unload. The finally block clears the
        // unloader, so each request is served once.
        synchronized (adminModule) {
            if (adminModule.getUnloader() != null) {
                logger.info("Выгрузка неотправленных платежей");
                try {
                    List<Operation> ops = new LinkedList<Operation>();
                    // A null array means there is nothing to unload, and the admin side is told so
                    // by a null result.
                    Operation[] operations = queue.getFinancialOperations();
                    if (operations != null) {
                        ops.addAll(Arrays.asList(operations));
                        logger.info("Всего неотправленных платежей в очереди: " + ops.size());
                        // The unloader returns the operations it unloaded, and only those are
                        // taken out of the queue. Null entries and group operations go through
                        // removeGroupOperations, and the rest through removeOperations.
                        Operation[] remOp = adminModule.getUnloader().unload(ops.toArray(new Operation[ops.size()]));
                        logger.info("Выгружено платежей: " + remOp.length + ", удаляю из очереди");
                        // The count of unloaded operations is reported back. On an IOException the
                        // exception itself becomes the result.
                        adminModule.setResult(Integer.valueOf(remOp.length));
                        ops.clear();
                        List<Operation> gops = new LinkedList<Operation>();
                        for (Operation o : remOp) {
                            if (o == null || o instanceof GroupOperation) {
                                gops.add(o);
                            } else {
                                ops.add(o);
                            }
                        }
                        queue.removeOperations(ops.toArray(new Operation[ops.size()]));
                        queue.removeGroupOperations(gops.toArray(new GroupOperation[gops.size()]));
                    } else {//платежей у нас нету, пишем об этом
                        logger.info("Нет платежей для выгрузки");
                        adminModule.setResult(null);
                        adminModule.setUnloader(null);
                    }
                } catch (IOException ex) {
                    logger.error(ex, ex);
                    adminModule.setResult(ex);
                } finally {
                    adminModule.setUnloader(null);
                }
            }
        }
        // Sends each category of queued data in a fixed order. For each category the queued array
        // is sent, and that same array is removed only if the server accepts it, so records queued
        // in the meantime stay. A rejected send keeps the data for the next pass and adds to the
        // reject count. A ConnectorException ends the pass at the category that failed.
        try {
            //сначала пакеты с информацией о системе
            SystemInfo si;
            // SystemInfo is a single queued value, and accepting it clears it from the queue.
            if ((si = queue.getSystemInfo()) != null) {
                logger.info("Посылаю SystemInfo");
                if (handleSendResult(
                        serverInterface.sendSystemInfo(new SystemInfo[]{
                                si})//пока один
                )) {
                    queue.setSystemInfo(null);
                }
            }
            //среда
            EnvRiskFactors erf;
            if ((erf = queue.getEnvRiskFactors()) != null) {
                logger.info("Send EnvRiskFactors");
                if (handleSendResult(
                        serverInterface.sendEnvRiskFactors(erf))) {
                    queue.setEnvRiskFactors(null);
                }
            }
            //события
            Event[] events;
            if ((events = queue.getEvents()) != null) {
                if (events.length > 0) {
                    logger.info("Всего событий в очереди: " + events.length);
                    if (handleSendResult(
                            serverInterface.sendEvents(events))) {
                        queue.removeEvents(events);
                    }
                }
            }
            //z-отчеты
            ZReportInfo[] zReportInfos;
            if ((zReportInfos = queue.getZReportInfos()) != null) {
                // An Exception while sending z-reports is logged here, so the later categories
                // still get sent.
                try {
                    if (zReportInfos.length > 0) {
                        logger.info("Всего z-отчетов в очереди: " + zReportInfos.length);
                        if (handleSendResult(
                                serverInterface.sendZReportInfos(zReportInfos))) {
                            queue.removeZReportInfos(zReportInfos);
                        }
                    }
                } catch (Exception ex) {
                    logger.error(ex, ex);
                }
            }
            //информация об устройствах
            DeviceInfo[] infos;
            if ((infos = queue.getDeviceInfos()) != null) {
                if (infos.length > 0) {
                    logger.info("Всего информации об устройствах: " + infos.length);
                    logger.info("Проверяем серийники у устройств. Если есть пустые при заданных в ручную, проставляем");
                    // Blank serials are filled from the manually entered numbers before the send.
                    fillSerialNumbers(infos);
                    if (handleSendResult(
                            serverInterface.sendDeviceInfo(infos))) {
                        queue.removeDeviceInfos(infos);
                    }
                }
            }
            //статус устройств
            DeviceStatus[] statuses;
            if ((statuses = queue.getDeviceStatuses()) != null) {
                if (statuses.length > 0) {
                    logger.info("Всего статусов в очереди: " + statuses.length);
                    if (handleSendResult(
                            serverInterface.sendStatuses(statuses))) {
                        queue.removeDeviceStatuses(statuses);
                    }
                }
            }
            //бокс
            BoxInfo[] boxInfos;
            if ((boxInfos = queue.getBoxInfos()) != null) {
                if (boxInfos.length > 0) {
                    logger.info("Всего информации о боксах в очереди: " + boxInfos.length);
                    if (handleSendResult(
                            serverInterface.sendBoxInfos(boxInfos))) {
                        queue.removeBoxInfos(boxInfos);
                    }
                }
            }
            //статусы боксов
            BoxStatus[] boxStatuses;
            if ((boxStatuses = queue.getBoxStatuses()) != null) {
                if (boxStatuses.length > 0) {
                    logger.info("Всего статусов боксов в очереди: " + boxStatuses.length);
                    if (handleSendResult(
                            serverInterface.sendBoxStatuses(boxStatuses))) {
                        queue.removeBoxStatuses(boxStatuses);
                    }
                }
            }
            //данные боксов
            BoxAmount[] boxAmounts;
            if ((boxAmounts = queue.getBoxAmounts()) != null) {
                if (boxAmounts.length > 0) {
                    logger.info("Всего информации о заполненности боксов в очереди: " + boxAmounts.length);
                    if (handleSendResult(
                            serverInterface.sendBoxAmounts(boxAmounts))) {
                        queue.removeBoxAmounts(boxAmounts);
                    }
                }
            }
            //операции
            Operation[] operations;
            // Operations go through processWithResult, which returns a state for each operation
            // rather than one accept flag. So they bypass handleSendResult and never add to the
            // reject count.
            if ((operations = queue.getOperations()) != null) {
                if (operations.length > 0) {
                    logger.info("Всего операций в очереди: " + operations.length + " фильтруем подходящие");
                    List<Operation> fl = new LinkedList<Operation>();
                    long now = System.currentTimeMillis();
                    for (Operation op : operations) {
                        // An operation is eligible when it was never processed, was processed more
                        // than 7 minutes ago, or carries a stamp in the future, which lets it
                        // through after the clock has moved back. For example, an operation
                        // stamped 3 minutes ago is skipped and one stamped 8 minutes ago is sent.
                        if (op.getLastProcess() == 0
                                || now - op.getLastProcess() > 7 * 60 * 1000
                                || op.getLastProcess() > now) { //обрабатываем те, которые не обрабатывали последние 7 минут
                            fl.add(op);
                        }
                    }
                    if (!fl.isEmpty()) {
                        operations = fl.toArray(new Operation[fl.size()]);
                        // For example, 10 eligible operations with maxPackageSize 3 send the first
                        // 3, and the rest wait for later passes. A size of 0 or less sends all
                        // eligible operations.
                        if (maxPackageSize > 0) {
                            if (operations.length > maxPackageSize) {//можно задавать разбиение платежей на пакеты
                                logger.info("Ограничение на размер пакета платежей: " + maxPackageSize);
                                operations = Arrays.copyOf(operations, maxPackageSize);
                            }
                        }
                        OperationState[] states = serverInterface.processWithResult(operations);
                        logger.info("Result: " + Arrays.toString(states));
                        List<Operation> remOp = new LinkedList<Operation>();
                        now = System.currentTimeMillis();
                        // States are matched to the sent operations by index. A state counts only
                        // when its check number and operation id agree with the operation. On a
                        // mismatch the operation stays queued without a new stamp.
                        for (int i = 0; i < states.length; i++) {
                            OperationState os = states[i];
                            Operation op = operations[i];
                            logger.info("Op: " + op + "->" + os);
                            if (os.getCheck() == op.getCheckNumber() && os.getIdOperation() == op.getIdOperation()) {
                                // Error 0 and error 0x06 both remove the operation from the queue.
                                if (os.getError() == 0) {
                                    logger.info("Success state, remove");
                                    remOp.add(op);
                                } else if (os.getError() == 0x06) {
                                    logger.info("Error in cash units, remove");
                                    remOp.add(op);
                                } else {
                                    //любая другая ошибка
                                    logger.info("Other error, operation will send later");
                                    // Any other error stamps the operation, so the filter above
                                    // holds it back for 7 minutes.
                                    op.setLastProcess(now);
                                }
                            } else {
                                logger.error("Wrong result metrics");
                            }
                        }
                        if (remOp.size() > 0) {
                            logger.info("Delete " + remOp.size() + " operations");
                            queue.removeOperations(remOp.toArray(new Operation[remOp.size()]));
                        } else {
                            logger.info("Nothing to delete");
                        }
                    }
                }
            }
            //групповые операции
            GroupOperation[] groupOperations;
            if ((groupOperations = queue.getGroupOperations()) != null) {
                if (groupOperations.length > 0) {
                    logger.info("Всего групповых операций в очереди: " + groupOperations.length);
                    // Group operations are sent all at once, with no age filter and no size cap.
                    if (handleSendResult(
                            serverInterface.processGroup(groupOperations))) {
                        queue.removeGroupOperations(groupOperations);
                    }
                }
            }
            //инкассации
            MoneyCollection[] moneyCollections;
            if ((moneyCollections = queue.getMoneyCollections()) != null) {
                if (moneyCollections.length > 0) {
                    logger.info("Всего инкассаций в очереди: " + moneyCollections.length);
                    if (handleSendResult(
                            serverInterface.sendMoneyCollection(moneyCollections))) {
                        queue.removeMoneyCollections(moneyCollections);
                    }
                }
            }
            //статистика валидатора
            Statistics[] stats;
            if ((stats = queue.getStatistics()) != null) {
                if (stats.length > 0) {
                    logger.info("Всего записей статистики в очереди: " + stats.length);
                    if (handleSendResult(
                            serverInterface.sendStatistics(stats))) {
                        queue.removeStatistics(stats);
                    }
                }
            }
            // рекламная статистика
            AdvStatistic[] advStats;
            if ((advStats = queue.getAdvStatistics()) != null) {
                if (advStats.length > 0) {
                    logger.info("Всего записей adv статистики в очереди: " + advStats.length);
                    if (handleSendResult(
                            serverInterface.sendAdvStatistics(advStats))) {
                        queue.removeAdvStatistics(advStats);
                    }
                }
            }
            //подтверждения продаж
            SaleConfirm[] confirms;
            if ((confirms = queue.getSaleConfirms()) != null) {
                if (confirms.length > 0) {
                    logger.info("Всего подтверждений продаж: " + confirms.length);
                    //отправляем
                    if (handleSendResult(
                            serverInterface.registerSales(confirms))) {
                        queue.removeSaleConfirms(confirms);
                    }
                }
            }
            //данные по модему
            ModemState state;
            // For single values such as the modem state, fiscal controller state and fiscal
            // registrar info, the same object that was sent is the one removed.
            if ((state = queue.getModemState()) != null) {
                logger.info("Отправляю данные по модему: " + state);
                if (handleSendResult(
                        serverInterface.sendModemState(state))) {
                    queue.removeModemState(state);
                }
            }
            //данные по фискальному контроллеру
            FiscalControllerState fstate;
            if ((fstate = queue.getFiscalControllerState()) != null) {
                logger.info("Отправляю данные по фискальному контроллеру: " + fstate);
                if (handleSendResult(
                        serverInterface.sendFiscalControllerState(fstate))) {
                    queue.removeFiscalControllerState(fstate);
                }
            }
            //данные по фискальному регистратору
            FiscalInfo fiscalInfoState;
            if ((fiscalInfoState = queue.getFiscalInfo()) != null) {
                logger.info("Отправляю данные по фискальному регистратору: " + fiscalInfoState);
                if (handleSendResult(
                        serverInterface.sendFiscalInfoState(fiscalInfoState))) {
                    queue.removeFiscalInfo(fiscalInfoState);
                }
            }
            //данные по сетевым интерфейсам
            NetworkDevice[] devices;
            if ((devices = queue.getNetworkDevices()) != null) {
                if (devices.length > 0) {
                    logger.info("Отправляю данные по сетевым интерфейсам");
                    if (handleSendResult(
                            serverInterface.sendNetworkDevices(devices))) {
                        queue.removeNetworkDevices(devices);
                    }
                }
            }
            //выполненные команды
            CommandResult[] commandResults;
            // Command results older than 10 days are replaced in the queue by Timeout results with
            // the same id. The queue is then read again, so the replacements go out in this same
            // send. For example, a result created 11 days ago is sent as Timeout, while one from 9
            // days ago is sent as it is.
            if ((commandResults = queue.getCommandResults()) != null) {
                if (commandResults.length > 0) {
                    //ищем результаты, старше 10 дней
                    List<CommandResult> toRemove = new ArrayList<CommandResult>();
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -10);
                    Date threshold = cal.getTime();
                    for (CommandResult cr : commandResults) {
                        if (cr.getCreateDate().before(threshold)) {
                            toRemove.add(cr);
                        }
                    }
                    if (!toRemove.isEmpty()) {
                        logger.info("Удаляю из очереди устаревшие подтверждения исполнения команд: " + toRemove);
                        queue.removeCommandResults(toRemove.toArray(new CommandResult[toRemove.size()]));
                        for (CommandResult cr : toRemove) {//вместо удаленных добавляем результат Timeout
                            queue.addCommandResult(new CommandResult(cr.getId(), CommandResultType.Timeout));
                        }
                    }
                    //обновляем
                    commandResults = queue.getCommandResults();
                    logger.info("Отправляю подтверждения исполнения комманд");
                    if (handleSendResult(
                            serverInterface.commandConfirm(commandResults))) {
                        queue.removeCommandResults(commandResults);
                    }
                }
            }
            //результаты серверной инкассации
            EncashmentResult[] encashmentResults;
            if ((encashmentResults = queue.getEncashmentResults()) != null) {
                if (encashmentResults.length != 0) {
                    logger.info("Отправляю результаты серверной инкассации");
                    // Encashment results are sent one at a time. A rejection leaves only that
                    // result queued, and each rejection adds to rejectCount.
                    for (EncashmentResult res : encashmentResults) {
                        if (handleSendResult(
                                serverInterface.sendEncashmentResult(res))) {
                            queue.removeEncashmentResult(res);
                        }
                    }
                }
            }
            //свободное место на диске
            if (queue.getSpace() != null) {
                logger.info("Отправляю свободное место на диске на сервер: " + queue.getSpace() + " Mb");
                if (handleSendResult(
                        serverInterface.sendSpace(queue.getSpace()))) {
                    queue.setSpace(null);
                }
            }
            //информация о зажевывании купюр
            JammInfo[] jis;
            if ((jis = queue.getJammInfos()) != null) {
                if (jis.length > 0) {
                    logger.info("Отправляю информацию о зажевывании");
                    if (handleSendResult(
                            serverInterface.sendJamm(jis))) {
                        queue.removeJammInfos(jis);
                    }
                }
            }
            //статистика сетевых соединений
            NetworkStatistics[] nses;
            if ((nses = queue.getNetworkStatistics()) != null) {
                if (nses.length > 0) {
                    logger.info("Отправляю статистику сетевых соединений");
                    if (handleSendResult(
                            serverInterface.sendNetworkStatistics(nses))) {
                        queue.removeNetworkStatistics(nses);
                    }
                }
            }
            //статусы гашения карт сдачи
            CbcStatus[] csrs;
            // CBC statuses are held back while their sendTimeout is in the future. Those with a
            // null or past timeout are sent, and only those sent are removed.
            if ((csrs = queue.getCbcStates()) != null) {
                List<CbcStatus> list = new LinkedList<CbcStatus>();
                for (CbcStatus cs : csrs) {
                    if (cs.getSendTimeout() == null || cs.getSendTimeout() < System.currentTimeMillis()) {
                        list.add(cs);
                    }
                }
                csrs = list.toArray(new CbcStatus[list.size()]);
                if (csrs.length > 0) {
                    logger.info("Отправляю результат гашения карты сдачи");
                    if (handleSendResult(
                            serverInterface.sendActivateStatus(csrs))) {
                        queue.removeCbcStatuses(csrs);
                    }
                }
            }
            //информация о состоянии обновлений
            UpdateState[] updateStates;
            if ((updateStates = queue.getUpdateStates()) != null) {
                if (updateStates.length > 0) {
                    logger.info("Отправляю статус обновления: " + Arrays.toString(updateStates));
                    // Update states are sent one at a time, so a rejected one stays queued while
                    // accepted ones are removed.
                    for (UpdateState status : updateStates) {
                        if (handleSendResult(
                                serverInterface.sendUpdateState(status))) {
                            queue.removeUpdateState(status);
                        }
                    }
                }
            }
            //запросы
            Demand[] demands;
            if ((demands = queue.getDemands()) != null) {
                if (demands.length > 0) {
                    logger.info("Отправляю запросы: " + Arrays.toString(demands));
                    if (handleSendResult(
                            serverInterface.demand(demands))) {
                        queue.removeDemands(demands);
                    }
                }
            }
            //отчеты о закрытии дня
            CloseDayReport[] closeDayReports;
            if ((closeDayReports = queue.getCloseDayReports()).length > 0) {
                logger.info("Отправляю отчеты о закрытии дня: " + Arrays.toString(closeDayReports));
                if (handleSendResult(
                        serverInterface.sendCloseDayReports(closeDayReports))) {
                    queue.removeCloseDayReports(closeDayReports);
                }
            }
            //сохраняем количество отказов
            rejectStreak = rejectCount > 0 ? rejectStreak + rejectCount : 0;
            if (rejectStreak > REJECT_LIMIT) {
                retryDelayMillis = retryDelayMillis << 1;
                if (retryDelayMillis > 20 * 60 * 1000) {
                    retryDelayMillis = 20 * 60 * 1000;//не более 20 минут
                }
                logger.info("Too many rejects, sleep " + retryDelayMillis / 1000 + " sec");
                ThreadUtil.sleep(retryDelayMillis);
            } else {
                retryDelayMillis = 15 * 1000;
            }
        } catch (ConnectorException ex) {
            logger.error("Сбой при отсылке пакетов", ex);
            pauseOnServerError();
        }
    }

    /**
     * Passes the server's accept flag through unchanged and counts each false in rejectCount,
     * which feeds the backoff at the end of sendPendingData.
     */
    private boolean handleSendResult(boolean res) {
        if (res) {
            logger.info("Done, remove from queue");
        } else {
            logger.error("Request rejected");
            rejectCount++;
        }
        return res;
    }

    private void applyBackoff() {
        rejectStreak = rejectCount > 0 ? rejectStreak + rejectCount : 0;
        if (rejectStreak > REJECT_LIMIT) {
            retryDelayMillis = retryDelayMillis << 1;//пока лезем вверх, увеличиваем время спячки
            if (retryDelayMillis > 20 * 60 * 1000) {//более 20 минут не спим
                retryDelayMillis = 20 * 60 * 1000;
            }
            logger.info("Too many rejects, sleep " + retryDelayMillis / 1000 + " sec");
            ThreadUtil.sleep(retryDelayMillis);
        } else {
            retryDelayMillis = 15 * 1000;//обнуляем спячку
        }
    }

    /**
     * Fills blank serials on validator, modem and printer devices from the manually entered
     * SerialNumbersStore, changing the DeviceInfo objects in place. Devices that already have a
     * serial, other device classes and blank manual values are left as they are. When the store
     * has no numbers at all, nothing is touched.
     */
    private static void fillSerialNumbers(DeviceInfo[] infos) {
        SerialNumbersStore store = SerialNumbersStorage.getInstance().getStore();
        if (store.getNumbers() == null) {
            return;
        }
        for (DeviceInfo info : infos) {
            short deviceClass = info.getDeviceClass();
            String serial = info.getSerial();
            if (deviceClass == DeviceClass.CashAcceptor.getCode() && (serial == null || serial.isEmpty())) {
                String serialManual = store.getSerial(SerialNumbersStore.Type.VALIDATOR);
                if (!(serialManual == null || serialManual.isEmpty())) {
                    info.setSerial(serialManual);
                }
            } else if (deviceClass == DeviceClass.Modem.getCode() && (serial == null || serial.isEmpty())) {
                String serialManual = store.getSerial(SerialNumbersStore.Type.MODEM);
                if (!(serialManual == null || serialManual.isEmpty())) {
                    info.setSerial(serialManual);
                }
            } else if ((deviceClass == DeviceClass.PosPrinter.getCode() || deviceClass == DeviceClass.IppPrinter.getCode() || deviceClass == DeviceClass.FiscalPrinter.getCode()) && (serial == null || serial.isEmpty())) {
                String serialManual = store.getSerial(SerialNumbersStore.Type.PRINTER);
                if (!(serialManual == null || serialManual.isEmpty())) {
                    info.setSerial(serialManual);
                }
            }
        }
    }

    /**
     * Fixed one-minute sleep after a server error. The reference fetch, the upload and the clock
     * sync all use it.
     */
    private void pauseOnServerError() {
        logger.error("Произошла ошибка при взаимодействии с сервером. Спим 1 минуты");
        ThreadUtil.sleep(60 * 1000);//спим при ошибках на сервере
    }

    /**
     * @param useNightMode Ночной режим работы
     * @return Интервал соединения с сервером в минутах
     */
    private int getSyncIntervalMinutes(boolean useNightMode) {
        // The hour comes from the JVM's default time zone.
        GregorianCalendar calendar = new GregorianCalendar();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        // The day runs from 07:00 to 22:59. For example, at 14:00 with connectTimeout 15 the
        // result is 15, and with connectTimeout 30 or 0 it is 20. At 03:00 the result is 60 with
        // night mode on and follows the daytime rule with it off.
        if ((hourOfDay >= 7 && hourOfDay <= 22) || !useNightMode) {//дневной период или ночной режим выключен
            if (connectTimeout > 0 && connectTimeout < 25) {
                return connectTimeout;
            } else {
                return DEFAULT_CONNECT_TIMEOUT;
            }
        } else {
            return NIGHT_CONNECT_TIMEOUT;
        }
    }

    /**
     * Pings the server for its time and sets the OS clock when the two clocks differ by more than
     * 5 minutes. A shift of more than 30 minutes that really moved the clock restarts the software
     * through SafeReboot. A ConnectorException pauses one minute and leaves timeSynced false, so
     * the next pass tries again. Other failures are only logged.
     */
    private void syncClock() {
        if (!timeSynced) {//синхронизация времени
            logger.info("Пробую синхронизировать время");
            try {
                Date date = serverInterface.ping();
                // The task is marked synced as soon as the ping returns. That holds even when no
                // date comes back or the OS time cannot be set, so neither case is retried.
                timeSynced = true;
                // From this point the printer queue is allowed to correct time, provided it
                // exists.
                if (ru.torteza.app.AppServices.getPrinterQueue() != null) {
                    ru.torteza.app.AppServices.getPrinterQueue().allowTimeCorrection(true);
                }
                if (date != null) {
                    Date now = new Date();
                    logger.info("Время сервера: " + date + ", время автомата: " + now);
                    // For example, a server time of 12:40 against a local 12:00 gives 40 minutes,
                    // which is above 5, so the clock is set.
                    if (Math.abs(now.getTime() - date.getTime()) > 5 * 60 * 1000) {//больше 5 минут
                        logger.info("Время отличается более чем на 5 минут. Синхронизирую");
                        int res = ru.torteza.system.util.os.OsController.getInstance().setTime(date);
                        // A nonzero result from setTime is logged with its code, and no restart is
                        // considered.
                        if (res == 0) {
                            logger.info("Время успешно установлено, новое время: " + (new Date()));
                            // This test uses the difference measured before setting. Continuing
                            // the example, 40 minutes exceeds 30, and a fresh reading about 40
                            // minutes after the old one shows the clock moved, so the software
                            // restarts. A fresh reading within 10 s of the old one means setTime
                            // returned 0 yet the clock did not move, and nothing more is done.
                            if (Math.abs(now.getTime() - date.getTime()) > 30 * 60 * 1000) {//больше 30 минут
                                Date now2 = new Date();
                                if (Math.abs(now2.getTime() - now.getTime()) > 10000) {
                                    //часы действительно переведены, нужен перезапуск
                                    logger.info("Время сильно отличается от локального. Перезапускаю ПО");
                                    SafeReboot.getInstance().restart(0);
                                } else {
                                    logger.error("Проблема с часовыми поясами. Ничего не делаю");
                                }
                            }
                        } else {
                            logger.info("Время НЕ установлено, текущее время: " + (new Date()) + ", ошибка=" + res);
                        }
                    }
                } else {
                    logger.info("Нет доступа к серверу");
                }
            } catch (ConnectorException ex) {
                logger.error("Ошибка при запросе времени", ex);
                pauseOnServerError();
            } catch (Throwable t) {
                logger.error("Сбой при синхронизации", t);
            }
        }
    }
}
