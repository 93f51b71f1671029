/*
 * Buffers outgoing records, such as financial entries, events, reports, statistics and device
 * states, until a consumer fetches them with a getter and then removes those same objects with the
 * matching delete method. Records held in the QueueData object are loaded at construction from the
 * main file, or from the ".tmp" file when the main one yields nothing, and most methods that
 * change QueueData rewrite both files through saveData, signing the data when a key store was
 * loaded. Device statuses and infos, dispenser box data, update states, network devices, system
 * info, risk factors and disk space live only in fields and start empty or unset after each
 * construction. Most public methods synchronize on the instance, so an array returned by a getter
 * is a consistent snapshot while later puts go to the live lists.
 */
package ru.torteza.srv.queue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.security.KeyStore;
import java.security.SignedObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.statistics.Statistics;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.reference.pos.CloseDayReport;
import ru.torteza.srv.api.card.SaleConfirm;
import ru.torteza.srv.api.cbc.CbcStatus;
import ru.torteza.srv.api.command.CommandResult;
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
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.srv.connector.ws.stub.BoxStatus;
import ru.torteza.srv.connector.ws.stub.EncashmentResult;
import ru.torteza.system.util.ObjectReadWriteStream;

/**
 * The financial queue in QueueData is one mixed list holding operations, group operations, money
 * collections and encashment results. The typed getters pick entries out of it by class, while
 * every other record kind has a list of its own.
 */
public class Queue {

    /**
     * Only stored and returned, never persisted, and read and written without synchronization.
     */
    private Integer diskSpace;
    /**
     * In memory only: unlike the QueueData lists, this list and the ones declared with it are not
     * written by saveData, so their contents are lost when the process restarts.
     */
    private List<DeviceStatus> deviceStatuses;
    private List<DeviceInfo> deviceInfos;
    private List<BoxStatus> dispenserBoxStatuses;
    private List<BoxInfo> dispenserBoxInfos;
    private List<BoxAmount> dispenserBoxAmounts;
    /**
     * Holds the caller's array reference as given; deleteNetworkDevices clears it only when handed
     * that same reference.
     */
    private NetworkDevice networkDevices[];
    private List<UpdateState> updateStates;
    private SystemInfo systemInfo;
    private EnvRiskFactors envRiskFactors;
    /**
     * Never null once the constructor returns, because readData falls back to a fresh QueueData
     * when neither file yields one.
     */
    private QueueData queueData;
    private Logger log;
    /**
     * Set to true when the streams cannot be opened or when any save fails. After the constructor
     * it is never set back to false, so getStatus keeps reporting the disk error from then on.
     */
    private boolean diskError;
    /**
     * If opening either stream throws, both stay unset. Reads and writes through them then throw,
     * and those exceptions are caught in readData and saveData.
     */
    private ObjectReadWriteStream mainFile, tmpFile;
    /**
     * May be null; saveData checks it before calling onDiskError.
     */
    private DiskErrorListener listener;
    /**
     * Used by QueueUtils to sign on save and to verify on load. It is null when getKeyStore
     * failed.
     */
    private KeyStore keyStore;

    public Queue(String fileName, DiskErrorListener listener) {
        this.listener = listener;
        // With additivity switched off, log4j does not pass these messages on to the appenders of
        // parent loggers, so they only reach appenders attached to the "net" logger itself.
        log = Logger.getLogger("net");
        log.setAdditivity(false);
        // Logs the sizes of both files before they are opened or rewritten, recording what was on
        // disk at startup.
        printFileSize(fileName);
        printFileSize(fileName + ".tmp");
        // The key store must be loaded before readData runs, because readQueueFromFile verifies
        // signed data with it.
        keyStore = getKeyStore();
        // A failure here does not stop construction. The queue still works in memory with
        // diskError set, and readData then falls back to an empty QueueData.
        try {
            mainFile = new ObjectReadWriteStream(fileName);
            tmpFile = new ObjectReadWriteStream(fileName + ".tmp");
            diskError = false;
        } catch (Exception ex) {
            log.error("Ошибка при чтении хранилища", ex);
            diskError = true;
        }
        // The in-memory lists start empty on every construction; only QueueData content survives a
        // restart.
        deviceStatuses = new LinkedList<DeviceStatus>();
        deviceInfos = new LinkedList<DeviceInfo>();
        dispenserBoxStatuses = new LinkedList<BoxStatus>();
        dispenserBoxInfos = new LinkedList<BoxInfo>();
        dispenserBoxAmounts = new LinkedList<BoxAmount>();
        updateStates = new LinkedList<UpdateState>();
        // Must run last because it needs the logger, both streams and the key store. It may call
        // putEvent, which saves at once.
        readData();
    }

    /**
     * Возвращает статус очереди
     */
    public synchronized QueueStatus getStatus() {
        // The age is divided by 60000, the number of milliseconds in a minute, before it becomes
        // the status timeout; for example, an age of 180000 gives 3.
        QueueStatus qs = new QueueStatus(queueData.getAge() / 60000, queueData.getSize(), diskError, queueData.isRemoteLock());
        // Logging is skipped when the queue is empty and the timeout is zero.
        if (qs.getSize() > 0 || qs.getTimeout() > 0) {
            log.debug("Состояние очереди " + qs);
        }
        return qs;
    }

    /**
     * Добавляет операцию в очередь и сохраняет очередь на диск
     */
    public synchronized boolean putOperation(Operation operation) {
        // A null operation is ignored and reported as success. Otherwise the result is that of
        // saveData, and the operation stays in the in-memory queue even when the disk write fails
        // and false is returned.
        if (operation != null) {
            log.info("Добавлена операция: " + operation);
            queueData.getFinancialQueue().add(operation);
            return saveData();
        }
        return true;
    }

    /**
     * Возвращает операции из очереди
     */
    public synchronized Operation[] getOperations() {
        // Matches the exact runtime class through getFirstEntries, so subclass instances are not
        // returned here. getAllOperations is the method that uses instanceof.
        return getFirstEntries(Operation.class);
    }

    /**
     * Удаляет одну или несколько операций из очереди
     */
    public synchronized void deleteOperations(Operation[] opers) {
        // List.remove uses equals and removes only the first match, so a duplicate entry survives
        // one delete. Entries that are not found are only logged. The queue is saved once after
        // the loop, even if nothing was removed.
        if (opers != null) {
            for (Operation op : opers) {
                if (queueData.getFinancialQueue().remove(op)) {
                    log.info("Удалена операция из финансовой очереди " + op);
                } else {
                    log.error("Ошибка при удалении операции из очереди " + op);
                }
            }
            saveData();
        }
    }

    /**
     * Добавляет групповую операцию в очередь и сохраняет очередь на диск
     */
    public synchronized boolean putGroupOperation(GroupOperation operation) {
        // Group operations share the financial queue with plain operations, so their order
        // relative to other financial entries is kept in one list.
        if (operation != null) {
            log.info("Добавлена операция: " + operation);
            queueData.getFinancialQueue().add(operation);
            return saveData();
        }
        return true;
    }

    /**
     * Возвращает групповые операции из очереди
     */
    public synchronized GroupOperation[] getGroupOperations() {
        // Like getOperations, this filters the shared financial queue by exact class.
        return getFirstEntries(GroupOperation.class);
    }

    /**
     * Удаляет одну или несколько групповых операций из очереди
     */
    public synchronized void deleteGroupOperations(GroupOperation[] opers) {
        if (opers != null) {
            for (GroupOperation op : opers) {
                if (queueData.getFinancialQueue().remove(op)) {
                    log.info("Удалена операция из финансовой очереди " + op);
                } else {
                    log.error("Ошибка при удалении операции из очереди " + op);
                }
            }
            saveData();
        }
    }

    /**
     * Возвращает все операции из очереди
     */
    public synchronized Operation[] getAllOperations() {
        // Unlike getFirstEntries, the instanceof check also picks up subclasses of Operation. The
        // method returns null, not an empty array, when nothing matches.
        List<Operation> op = null;
        if (!queueData.getFinancialQueue().isEmpty()) {
            op = new LinkedList<Operation>();
            for (Serializable obj : queueData.getFinancialQueue()) {
                if (obj instanceof Operation) {
                    op.add((Operation) obj);
                }
            }
        }
        return op != null && !op.isEmpty() ? op.toArray(new Operation[op.
                size()]) : null;
    }

    /**
     * Добавляет статус устройства, удаляет устаревший статус для этого класса
     * устройств
     */
    public synchronized boolean putDeviceStatus(
            DeviceStatus deviceStatus) {
        // Before appending, every queued status whose device class compares == to the new one is
        // dropped. For example, with statuses for classes A and B queued, a new A status leaves B
        // followed by the new A. This list is in memory only, and true is returned in both
        // branches.
        if (deviceStatus != null) {
            Iterator<DeviceStatus> i = deviceStatuses.iterator();
            while (i.hasNext()) {
                DeviceStatus ds = i.next();
                if (ds.getDeviceClass() == deviceStatus.getDeviceClass()) {
                    log.info("Удален неактуальный статус: " + ds);
                    i.remove();
                }
            }
            log.info("Новый актуальный статус: " + deviceStatus);
            deviceStatuses.add(deviceStatus);
            return true;
        }
        return true;
    }

    /**
     * Выдает накопившиеся статусы устройств
     */
    public synchronized DeviceStatus[] getDeviceStatuses() {
        // Returns null rather than an empty array when no status is queued, so callers must check
        // for null.
        if (!deviceStatuses.isEmpty()) {
            return deviceStatuses.toArray(new DeviceStatus[deviceStatuses.size()]);
        }
        return null;
    }

    /**
     * Удаляет статусы устройств из очереди
     */
    public synchronized void deleteDeviceStatuses(DeviceStatus[] statuses) {
        // Nothing is saved because the list is not persisted. If putDeviceStatus replaced a status
        // after it was fetched, removing the old object fails and is logged as an error.
        if (statuses != null) {
            for (DeviceStatus ds : statuses) {
                if (deviceStatuses.remove(ds)) {
                    log.info("Удален статус из очереди: " + ds);
                } else {
                    log.error("Ошибка при удалении статуса из очереди " + ds);
                }
            }
        }
    }

    /**
     * Помещает в очередь событие
     */
    public synchronized boolean putEvent(Event event) {
        if (event != null) {
            log.info("Добавлено новое событие: " + event);
            if (event.getComment() != null) {
                // \p{C} matches Unicode "other" characters such as control and format characters,
                // and each one becomes '?'; for example, "a\nb" becomes "a?b". This changes the
                // caller's Event object in place, after the log line above was written.
                event.setComment(event.getComment().replaceAll("\\p{C}", "?"));
            }
            queueData.getEvents().add(event);
            // Events are persisted, so the result reports whether both files were written.
            return saveData();
        }
        return true;
    }

    /**
     * Возвращает события из очереди
     */
    public synchronized Event[] getEvents() {
        // Returns an array snapshot, or null when the list is empty.
        if (!queueData.getEvents().isEmpty()) {
            return queueData.getEvents().toArray(new Event[queueData.getEvents().
                    size()]);
        }
        return null;
    }

    /**
     * Удаляет события из очереди
     */
    public synchronized void deleteEvents(Event[] evts) {
        // Events are matched by equals. The save runs once after all removals.
        if (evts != null) {
            for (Event e : evts) {
                if (queueData.getEvents().remove(e)) {
                    log.info("Удалено событие " + e);
                } else {
                    log.error("Ошибка при удалении события " + e);
                }
            }
            saveData();
        }
    }

    /**
     * Добавляет в очередь Z-отчет
     */
    public synchronized boolean putZReportInfo(ZReportInfo info) {
        // Z-report infos are kept in their own persisted list, not in the financial queue.
        if (info != null) {
            log.info("Добавлен новый z-отчет: " + info);
            queueData.getZReportInfos().add(info);
            return saveData();
        }
        return true;
    }

    /**
     * Возвращает помещенные в очередь Z-отчеты
     */
    public synchronized ZReportInfo[] getZReportInfos() {
        if (!queueData.getZReportInfos().isEmpty()) {
            return queueData.getZReportInfos().toArray(new ZReportInfo[queueData.
                    getZReportInfos().size()]);
        }
        return null;
    }

    /**
     * Удаляет из очереди Z-отчет
     */
    public synchronized void deleteZReportInfo(ZReportInfo[] infos) {
        if (infos != null) {
            for (ZReportInfo e : infos) {
                if (queueData.getZReportInfos().remove(e)) {
                    log.info("Удален z-отчет " + e);
                } else {
                    log.error("Ошибка при удалении z-отчета " + e);
                }
            }
            saveData();
        }
    }

    /**
     * Добавляет инкассацию
     */
    public synchronized boolean putMoneyCollection(MoneyCollection mc) {
        // Money collections go into the same financial queue as operations. They are told apart
        // only by the class filter in getMoneyCollections.
        if (mc != null) {
            log.info("Добавлена инкассация: " + mc);
            queueData.getFinancialQueue().add(mc);
            return saveData();
        }
        return true;
    }

    /**
     * Возвращает помещенные в очередь инкассации
     */
    public synchronized MoneyCollection[] getMoneyCollections() {
        return getFirstEntries(MoneyCollection.class);
    }

    /**
     * Удаляет из очереди инкассации
     */
    public synchronized void deleteMoneyCollections(MoneyCollection[] mcs) {
        // Removal from the shared financial queue uses equals, so the objects passed in should be
        // those returned by getMoneyCollections.
        if (mcs != null) {
            for (MoneyCollection mc : mcs) {
                if (queueData.getFinancialQueue().remove(mc)) {
                    log.info("Удалена инкассация из финансовой очереди: " + mc);
                } else {
                    log.error("Ошибка при удалении инкассации: " + mc);
                }
            }
            saveData();
        }
    }

    /**
     * Помещает в очередь результат серверной инкассации
     */
    public synchronized boolean putEncashmentResult(EncashmentResult result) {
        // Encashment results also join the shared financial queue and are saved immediately.
        if (result != null) {
            log.info("Добавлен результат серверной инкассации: " + result);
            queueData.getFinancialQueue().add(result);
            return saveData();
        }
        return true;
    }

    /**
     * Unlike the array-based deletes, this takes a single result. It saves even when the result
     * was not found.
     */
    public synchronized void deleteEncashmentResult(EncashmentResult encashmentResult) {
        if (encashmentResult != null) {
            if (queueData.getFinancialQueue().remove(encashmentResult)) {
                log.info("Удален результат удаленной инкассации из финансовой очереди: " + encashmentResult);
            } else {
                log.error("Ошибка при удалении результат удаленной инкассации: " + encashmentResult);
            }
            saveData();
        }
    }

    /**
     * Возвращает помещенные в очередь результаты серверной инкассации
     */
    public synchronized EncashmentResult[] getEncashmentResults() {
        // Exact-class filter over the financial queue. The result is null when no encashment
        // result is queued.
        return getFirstEntries(EncashmentResult.class);
    }

    /**
     * Добавляет в очередь статистику
     */
    public synchronized boolean putStatistics(Statistics st) {
        // Statistics have their own persisted list; each call appends one entry and rewrites both
        // files.
        if (st != null) {
            log.info("Добавлено новая статистика: " + st);
            queueData.getStatistics().add(st);
            return saveData();
        }
        return true;
    }

    /**
     * Возвращает помещенные в очередь статистику
     */
    public synchronized Statistics[] getStatistics() {
        if (!queueData.getStatistics().isEmpty()) {
            return queueData.getStatistics().toArray(new Statistics[queueData.
                    getStatistics().size()]);
        }
        return null;
    }

    /**
     * Удаляет из очереди статистику
     */
    public synchronized void deleteStatistics(Statistics[] stats) {
        if (stats != null) {
            for (Statistics s : stats) {
                if (queueData.getStatistics().remove(s)) {
                    log.info("Удалено статистика " + s);
                } else {
                    log.error("Ошибка при удалении статистики " + s);
                }
            }
            saveData();
        }
    }

    /**
     * Добавляет в очередь adv статистику
     */
    public synchronized boolean putAdvStatistics(List<AdvStatistic> st) {
        // addAll appends every element in list order. An empty list still causes a full save.
        if (st != null) {
            log.info("Добавлено новая adv статистика: " + st);
            queueData.getAdvStatistics().addAll(st);
            return saveData();
        }
        return true;
    }

    /**
     * Возвращает помещенные в очередь adv статистику
     */
    public synchronized AdvStatistic[] getAdvStatistics() {
        // Returns the adv statistics as an array in insertion order, or null when there are none.
        if (!queueData.getAdvStatistics().isEmpty()) {
            return queueData.getAdvStatistics().toArray(
                    new AdvStatistic[queueData.getAdvStatistics().size()]);
        }
        return null;
    }

    /**
     * Удаляет из очереди adv статистику
     */
    public synchronized void deleteAdvStatistics(AdvStatistic[] stats) {
        if (stats != null) {
            for (AdvStatistic s : stats) {
                if (queueData.getAdvStatistics().remove(s)) {
                    log.info("Удалено adv статистика " + s);
                } else {
                    log.error("Ошибка при удалении adv статистики " + s);
                }
            }
            saveData();
        }
    }

    /**
     * Добавляет в очередь подтверждение продажи
     */
    public synchronized boolean putSaleConfirm(SaleConfirm sc) {
        // Sale confirmations are persisted; the returned flag is the result of saveData.
        if (sc != null) {
            log.info("Добавлено новое подтвержение продажи карты: " + sc);
            queueData.getSaleConfirms().add(sc);
            return saveData();
        }
        return true;
    }

    /**
     * Возвращает помещенные в очередь подтверждения продажи
     */
    public synchronized SaleConfirm[] getSaleConfirms() {
        if (!queueData.getSaleConfirms().isEmpty()) {
            return queueData.getSaleConfirms().toArray(new SaleConfirm[queueData.
                    getSaleConfirms().size()]);
        }
        return null;
    }

    /**
     * Удаляет из очереди подтверждения продажи
     */
    public synchronized void deleteSaleConfirms(SaleConfirm[] cnfs) {
        // Each confirmation is removed by equals, failures are logged, and the save happens once
        // at the end.
        if (cnfs != null) {
            for (SaleConfirm s : cnfs) {
                if (queueData.getSaleConfirms().remove(s)) {
                    log.info("Удалено подтверждение продажи " + s);
                } else {
                    log.error("Ошибка при удалении подтвержения продажи " + s);
                }
            }
            saveData();
        }
    }

    /**
     * Добавляет в очередь информацию об оборудовании
     */
    public synchronized boolean putDeviceInfo(DeviceInfo di) {
        // Each of the six string fields must be non-null, because replaceAll is called on every
        // one of them. Control and format characters become '?'. The info is kept in memory only
        // and is not saved.
        if (di != null) {
            di.setFirmware(di.getFirmware().replaceAll("\\p{C}", "?"));
            di.setFirmware1(di.getFirmware1().replaceAll("\\p{C}", "?"));
            di.setFirmware2(di.getFirmware2().replaceAll("\\p{C}", "?"));
            di.setInfo(di.getInfo().replaceAll("\\p{C}", "?"));
            di.setModel(di.getModel().replaceAll("\\p{C}", "?"));
            di.setSerial(di.getSerial().replaceAll("\\p{C}", "?"));
            log.info("Добавлена новая информация об оборудовании: " + di);
            deviceInfos.add(di);
        }
        return true;
    }

    /**
     * Возвращает помещенные в очередь информацию об оборудовании
     */
    public synchronized DeviceInfo[] getDeviceInfo() {
        if (!deviceInfos.isEmpty()) {
            return deviceInfos.toArray(new DeviceInfo[deviceInfos.size()]);
        }
        return null;
    }

    /**
     * Удаляет из очереди информацию об оборудовании
     */
    public synchronized void deleteDeviceInfos(DeviceInfo[] devin) {
        if (devin != null) {
            for (DeviceInfo d : devin) {
                if (deviceInfos.remove(d)) {
                    log.info("Удален информация об оборудовании " + d);
                } else {
                    log.error("Ошибка при удалении информации об оборудовании " + d);
                }
            }
        }
    }

    /**
     * Добавляет в очередь информацию о боксах диспенсера
     */
    public synchronized boolean putDispenserBoxInfo(BoxInfo bi) {
        // No deduplication: adding the same box info twice queues it twice. The list is in memory
        // only.
        if (bi != null) {
            log.info("Добавлена новая информация о боксах диспенсера: " + bi);
            dispenserBoxInfos.add(bi);
        }
        return true;
    }

    /**
     * Возвращает накопленную информацию о боксах диспенсера
     */
    public synchronized BoxInfo[] getDispenserBoxInfos() {
        if (!dispenserBoxInfos.isEmpty()) {
            return dispenserBoxInfos.toArray(new BoxInfo[dispenserBoxInfos.size()]);
        }
        return null;
    }

    /**
     * No save follows, since dispenser box infos are never persisted.
     */
    public synchronized void deleteDispenserBoxInfos(BoxInfo[] devin) {
        if (devin != null) {
            for (BoxInfo d : devin) {
                if (dispenserBoxInfos.remove(d)) {
                    log.info("Удалена информация о боксе диспенсера " + d);
                } else {
                    log.error("Ошибка при удалении о боксе диспенсера " + d);
                }
            }
        }
    }

    /**
     * Добавляет в очередь статус бокса диспенсера
     */
    public synchronized boolean putDispenserBoxStatus(BoxStatus bs) {
        // Statuses accumulate in arrival order. Unlike putDeviceStatus, older statuses for the
        // same box are not replaced.
        if (bs != null) {
            log.info("Добавлен новый статус бокса диспенсера: " + bs);
            dispenserBoxStatuses.add(bs);
        }
        return true;
    }

    /**
     * Возвращает накопленные статусы боксов диспенсера
     */
    public synchronized BoxStatus[] getDispenserBoxStatuses() {
        if (!dispenserBoxStatuses.isEmpty()) {
            return dispenserBoxStatuses.toArray(new BoxStatus[dispenserBoxStatuses.size()]);
        }
        return null;
    }

    /**
     * Removal uses equals on each element and logs the objects it cannot find.
     */
    public synchronized void deleteDispenserBoxStatuses(BoxStatus[] devin) {
        if (devin != null) {
            for (BoxStatus d : devin) {
                if (dispenserBoxStatuses.remove(d)) {
                    log.info("Удалена информация о статусе бокса диспенсера " + d);
                } else {
                    log.error("Ошибка при удалении о статусе бокса диспенсера " + d);
                }
            }
        }
    }

    /**
     * Добавляет в очередь информацию о заполненности бокса диспенсера
     */
    public synchronized boolean putDispenserBoxAmount(BoxAmount ba) {
        // Box amounts are held in memory only and returned by getDispenserBoxAmounts in insertion
        // order.
        if (ba != null) {
            log.info("Добавлена новая информация о заполненности бокса диспенсера: " + ba);
            dispenserBoxAmounts.add(ba);
        }
        return true;
    }

    /**
     * Возвращает накопленную информацию о заполненности боксов диспенсера
     */
    public synchronized BoxAmount[] getDispenserBoxAmounts() {
        if (!dispenserBoxAmounts.isEmpty()) {
            return dispenserBoxAmounts.toArray(new BoxAmount[dispenserBoxAmounts.size()]);
        }
        return null;
    }

    /**
     * In-memory removal with no save, matching how box amounts are stored.
     */
    public synchronized void deleteDispenserBoxAmounts(BoxAmount[] devin) {
        if (devin != null) {
            for (BoxAmount d : devin) {
                if (dispenserBoxAmounts.remove(d)) {
                    log.info("Удалена информация о статусе бокса диспенсера " + d);
                } else {
                    log.error("Ошибка при удалении о статусе бокса диспенсера " + d);
                }
            }
        }
    }

    /**
     * Update states are kept in memory; a null argument is ignored and true is still returned.
     */
    public synchronized boolean putUpdateStatus(UpdateState updateStatus) {
        if (updateStatus != null) {
            log.info("Добавлен новый статус обновления: " + updateStatus);
            updateStates.add(updateStatus);
        }
        return true;
    }

    public synchronized UpdateState[] getUpdateStates() {
        if (!updateStates.isEmpty()) {
            return updateStates.toArray(new UpdateState[updateStates.size()]);
        }
        return null;
    }

    /**
     * Takes a single state and removes it silently, whether or not it was present.
     */
    public synchronized void deleteUpdateStatus(UpdateState updateStatus) {
        if (updateStatus != null) {
            updateStates.remove(updateStatus);
        }
    }

    /**
     * Keeps at most one modem state: clearing before adding makes each new state replace the
     * previous one, and the change is saved.
     */
    public synchronized boolean putModemState(ModemState modemState) {
        if (modemState != null) {
            log.info("Добавлен статус модема: " + modemState);
            queueData.getModemStates().clear();
            queueData.getModemStates().add(modemState);
            return saveData();
        }
        return true;
    }

    /**
     * Returns the only stored state, or null when none is queued.
     */
    public synchronized ModemState getModemState() {
        if (queueData.getModemStates().isEmpty()) {
            return null;
        }
        return queueData.getModemStates().get(0);
    }

    /**
     * There is no null check; remove then simply finds nothing to remove. If a newer, unequal
     * state replaced the fetched one, the newer state stays. The file is rewritten in either case.
     */
    public synchronized void deleteModemState(ModemState modemState) {
        queueData.getModemStates().remove(modemState);
        saveData();
    }

    /**
     * A single slot like the modem state, but neither this method nor deleteFiscalControllerState
     * calls saveData, so these changes are not written to disk here.
     */
    public synchronized boolean putFiscalControllerState(FiscalControllerState fiscalControllerState) {
        if (fiscalControllerState != null) {
            queueData.getFiscalControllerStates().clear();
            queueData.getFiscalControllerStates().add(fiscalControllerState);
        }
        return true;
    }

    /**
     * Returns the single stored fiscal controller state, or null.
     */
    public synchronized FiscalControllerState getFiscalControllerState() {
        if (queueData.getFiscalControllerStates().isEmpty()) {
            return null;
        }
        return queueData.getFiscalControllerStates().get(0);
    }

    public synchronized void deleteFiscalControllerState(FiscalControllerState fiscalControllerState) {
        queueData.getFiscalControllerStates().remove(fiscalControllerState);
    }

    /**
     * Replaces any previous fiscal info with this one. Nothing is saved here.
     */
    public synchronized boolean putFiscalInfoState(FiscalInfo fiscalInfo) {
        if (fiscalInfo != null) {
            queueData.getFiscalInfos().clear();
            queueData.getFiscalInfos().add(fiscalInfo);
        }
        return true;
    }

    /**
     * Returns the single stored fiscal info, or null when the slot is empty.
     */
    public synchronized FiscalInfo getFiscalInfo() {
        if (queueData.getFiscalInfos().isEmpty()) {
            return null;
        }
        return queueData.getFiscalInfos().get(0);
    }

    public synchronized void deleteFiscalInfo(FiscalInfo fiscalInfo) {
        queueData.getFiscalInfos().remove(fiscalInfo);
    }

    /**
     * Replaces the whole array reference; a null argument leaves the previous devices in place.
     */
    public synchronized boolean putNetworkDevices(NetworkDevice[] networkDevices) {
        if (networkDevices != null) {
            log.info("Добавлены сетевые интерфейсы");
            this.networkDevices = networkDevices;
        }
        return true;
    }

    public synchronized NetworkDevice[] getNetworkDevices() {
        return this.networkDevices;
    }

    /**
     * Compares by reference, not by content. The devices are cleared only when the caller passes
     * the exact array that getNetworkDevices returned, so a newer array stored in between is kept.
     */
    public synchronized void deleteNetworkDevices(NetworkDevice[] networkDevices) {
        if (this.networkDevices == networkDevices) {
            this.networkDevices = null;
        }
    }

    /**
     * Command results are persisted, and each put rewrites both files.
     */
    public synchronized boolean putCommandResult(CommandResult commandResult) {
        if (commandResult != null) {
            log.info("Добавлен новый результат выполнения комманды: " + commandResult);
            queueData.getCommandResults().add(commandResult);
            return saveData();
        }
        return true;
    }

    public synchronized CommandResult[] getCommandResults() {
        if (!queueData.getCommandResults().isEmpty()) {
            return queueData.getCommandResults().toArray(new CommandResult[queueData.
                    getCommandResults().size()]);
        }
        return null;
    }

    /**
     * Removal is by equals, followed by one save after the loop.
     */
    public synchronized void deleteCommandResults(CommandResult[] commandResults) {
        if (commandResults != null) {
            for (CommandResult cr : commandResults) {
                if (queueData.getCommandResults().remove(cr)) {
                    log.info("Удалена информация об оборудовании " + cr);
                } else {
                    log.error("Ошибка при удалении информации об оборудовании " + cr);
                }
            }
            saveData();
        }
    }

    /**
     * Устанавливает информацию о свободном диске
     */
    public void setDiskSpace(Integer space) {
        this.diskSpace = space;
    }

    /**
     * Возвращает информацию о свободном диске
     */
    public Integer getDiskSpace() {
        return diskSpace;
    }

    /**
     * Jam information is appended to a persisted list and saved right away.
     */
    public synchronized boolean putJamm(JammInfo jammInfo) {
        if (jammInfo != null) {
            log.info("Добавлена информация о зажевывании: " + jammInfo);
            queueData.getJammInfos().add(jammInfo);
            return saveData();
        }
        return true;
    }

    public synchronized JammInfo[] getJamms() {
        if (!queueData.getJammInfos().isEmpty()) {
            return queueData.getJammInfos().toArray(new JammInfo[queueData.getJammInfos().size()]);
        }
        return null;
    }

    /**
     * Each entry is removed by equals, and both files are rewritten once all removals are done.
     */
    public synchronized void deleteJamm(JammInfo[] jammInfos) {
        if (jammInfos != null) {
            for (JammInfo jammInfo : jammInfos) {
                if (queueData.getJammInfos().remove(jammInfo)) {
                    log.info("Удалена операция из очереди " + jammInfo);
                } else {
                    log.error("Ошибка при удалении операции из очереди " + jammInfo);
                }
            }
            saveData();
        }
    }

    /**
     * Network statistics are persisted; false is returned if either file write fails.
     */
    public synchronized boolean putNetworkStatistics(NetworkStatistics ns) {
        if (ns != null) {
            log.info("Добавлена статистика работы сети " + ns);
            queueData.getNetworkStatistics().add(ns);
            return saveData();
        }
        return true;
    }

    public synchronized NetworkStatistics[] getNetworkStatistics() {
        if (!queueData.getNetworkStatistics().isEmpty()) {
            return queueData.getNetworkStatistics().toArray(
                    new NetworkStatistics[queueData.getNetworkStatistics().size()]);
        }
        return null;
    }

    public synchronized void deleteNetworkStatistics(NetworkStatistics[] networkStatistics) {
        if (networkStatistics != null) {
            for (NetworkStatistics ns : networkStatistics) {
                if (queueData.getNetworkStatistics().remove(ns)) {
                    log.info("Удалена статистика из очереди " + ns);
                } else {
                    log.error("Ошибка при удалении статистика из очереди " + ns);
                }
            }
            saveData();
        }
    }

    /**
     * Appends the status to its own persisted list and saves immediately.
     */
    public synchronized boolean putCbcStatus(CbcStatus cbcStatus) {
        if (cbcStatus != null) {
            log.info("Добавлен результат гашения карты сдачи " + cbcStatus);
            queueData.getCbcStates().add(cbcStatus);
            return saveData();
        }
        return true;
    }

    public synchronized CbcStatus[] getCbcStates() {
        if (!queueData.getCbcStates().isEmpty()) {
            return queueData.getCbcStates().toArray(new CbcStatus[queueData.getCbcStates().size()]);
        }
        return null;
    }

    /**
     * Removal is by equals, followed by a single save.
     */
    public synchronized void deleteCbcStates(CbcStatus[] cbcStates) {
        if (cbcStates != null) {
            for (CbcStatus csr : cbcStates) {
                if (queueData.getCbcStates().remove(csr)) {
                    log.info("Удален результат гашения карты сдачи из очереди " + csr);
                } else {
                    log.error("Ошибка при удалении результата гашения карты сдачи из очереди " + csr);
                }
            }
            saveData();
        }
    }

    /**
     * Demands are persisted in their own list; a null argument is ignored.
     */
    public synchronized boolean putDemand(Demand demand) {
        if (demand != null) {
            log.info("Добавлен запрос " + demand);
            queueData.getDemandes().add(demand);
            return saveData();
        }
        return true;
    }

    public synchronized Demand[] getDemands() {
        if (!queueData.getDemandes().isEmpty()) {
            return queueData.getDemandes().toArray(new Demand[queueData.getDemandes().size()]);
        }
        return null;
    }

    public synchronized void deleteDemand(Demand[] demands) {
        if (demands != null) {
            for (Demand csr : demands) {
                if (queueData.getDemandes().remove(csr)) {
                    log.info("Удален запрос из очереди " + csr);
                } else {
                    log.error("Ошибка при удалении запроса из очереди " + csr);
                }
            }
            saveData();
        }
    }

    /**
     * Close-day reports are persisted and saved right away.
     */
    public synchronized boolean putCloseDayReport(CloseDayReport closeDayReport) {
        if (closeDayReport != null) {
            log.info("Добавлен отчет о закритие дня " + closeDayReport);
            queueData.getCloseDayReports().add(closeDayReport);
            return saveData();
        }
        return true;
    }

    /**
     * Unlike the other getters, this returns an empty array rather than null when nothing is
     * queued.
     */
    public synchronized CloseDayReport[] getCloseDayReports() {
        if (!queueData.getCloseDayReports().isEmpty()) {
            return queueData.getCloseDayReports().toArray(new CloseDayReport[queueData.getCloseDayReports().size()]);
        }
        return new CloseDayReport[0];
    }

    /**
     * Removes each report by equals and saves once afterwards.
     */
    public synchronized void deleteCloseDayReports(CloseDayReport[] closeDayReports) {
        if (closeDayReports != null) {
            for (CloseDayReport cdr : closeDayReports) {
                if (queueData.getCloseDayReports().remove(cdr)) {
                    log.info("Удален отчет о закрытие дня из очереди " + cdr);
                } else {
                    log.error("Ошибка при удалении запроса из очереди " + cdr);
                }
            }
            saveData();
        }
    }

    /**
     * Set and read under the instance lock, but only held in memory.
     */
    public synchronized SystemInfo getSystemInfo() {
        return systemInfo;
    }

    public synchronized void setSystemInfo(SystemInfo systemInfo) {
        log.info("set sysinfo: " + systemInfo);
        this.systemInfo = systemInfo;
    }

    public synchronized EnvRiskFactors getEnvRiskFactors() {
        return envRiskFactors;
    }

    /**
     * Held only in memory; the logged value is the new one being stored.
     */
    public synchronized void setEnvRiskFactors(EnvRiskFactors envRiskFactors) {
        log.info("set risk factors: " + envRiskFactors);
        this.envRiskFactors = envRiskFactors;
    }

    /**
     * Reads the flag straight from QueueData; getStatus reports it as well.
     */
    public boolean isRemoteLock() {
        return queueData.isRemoteLock();
    }

    /**
     * Persisted right away. Unlike the other accessors, isRemoteLock is not synchronized.
     */
    public synchronized void setRemoteLock(boolean remoteLock) {
        queueData.setRemoteLock(remoteLock);
        saveData();
    }

    /**
     * The secondary file is read only when the main file yields no QueueData. Exceptions from both
     * attempts are kept and turned into one software-fault event.
     */
    private void readData() {
        Exception ex1 = null, ex2 = null;
        try {
            log.info("Read main store");
            // A null result means the stream held something other than QueueData or SignedObject,
            // and this is treated the same as an empty store.
            queueData = readQueueFromFile(mainFile);
            if (queueData != null) {
                log.info("Success");
            } else {
                log.info("Store have no data");
            }
        } catch (Exception ex) {
            log.info("Error on read main store: " + ex.getMessage());
            ex1 = ex;
        }
        // Reached both after an exception and after an empty main store, so a good tmp copy can
        // stand in for either.
        if (queueData == null) {
            try {
                log.info("Read secondary store");
                queueData = readQueueFromFile(tmpFile);
                if (queueData != null) {
                    log.info("Success");
                } else {
                    log.info("Store have no data");
                }
            } catch (Exception ex) {
                log.info("Error on read secondary store: " + ex.getMessage());
                ex2 = ex;
            }
        }
        if (queueData == null) {
            // With neither file usable, the queue starts empty with QueueData's defaults.
            queueData = new QueueData();
        } else {
            log.info("===========================================================");
            log.info("Store contains: " + queueData);
            log.info("===========================================================");
        }
        // The event comment is the main-file error message followed by a space and the tmp-file
        // exception text, or just one of them. putEvent saves at once, so a queue recovered from
        // the tmp file after a main-file error is written back to both files here. After a merely
        // empty main file, no save happens until the next change.
        if (ex1 != null || ex2 != null) {
            putEvent(new Event(EventType.SoftwareFault, (ex1 == null ? ""
                    : ex1.getMessage()) + (ex2 == null ? "" : " " + ex2)));
        }
    }

    /**
     * The queue is signed once, and the same SignedObject, or the plain QueueData when signing
     * returns null, goes to both files. readQueueFromFile accepts either form.
     */
    private boolean saveData() {
        try {
            log.info("Сохраняю предварительную копию");
            SignedObject sign = QueueUtils.signQueue(queueData, keyStore, log);
            if (sign != null) {
                // The tmp copy is written first. If writing the main copy then fails partway, the
                // complete tmp copy is what readData falls back to on the next start.
                tmpFile.writeObject(sign);
            } else {
                tmpFile.writeObject(queueData);
            }
            log.info("Сохраняю основную копию");
            if (sign != null) {
                mainFile.writeObject(sign);
            } else {
                mainFile.writeObject(queueData);
            }
            return true;
        } catch (Exception ex) {
            // Any failure in either write sets diskError permanently, notifies the listener each
            // time and makes the calling put method return false.
            diskError = true;
            if (listener != null) {
                listener.onDiskError();
            }
            log.error("Ошибка при сохранении данных: ", ex);
            return false;
        }
    }

    /**
     * Each stream is closed separately, so an IOException from the main file does not stop the tmp
     * file from being closed.
     */
    public void close() {
        if (mainFile != null) {
            try {
                mainFile.close();
            } catch (IOException e) {
            }
        }
        if (tmpFile != null) {
            try {
                tmpFile.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * canRead decides between logging the size and "n/a", so a file that exists but is unreadable
     * also shows "n/a".
     */
    private void printFileSize(String name) {
        File f = new File(name);
        if (f.canRead()) {
            log.info(f.getAbsolutePath() + ", size=" + f.length());
        } else {
            log.info(f.getAbsolutePath() + ", n/a");
        }
    }

    /**
     * Returns null when the stored object is neither QueueData nor SignedObject. readData treats
     * that as "no data" and moves on to the next file.
     */
    private QueueData readQueueFromFile(ObjectReadWriteStream orwStream) throws IOException, ClassNotFoundException {
        QueueData queue = null;
        Object readObject = orwStream.readObject();
        if (readObject instanceof QueueData) {
            log.info("Queue not signed");
            queue = (QueueData) readObject;
        } else if (readObject instanceof SignedObject) {
            log.info("Queue signed");
            SignedObject signed = (SignedObject) readObject;
            // The content is taken out before verification, so a queue that fails verification is
            // still loaded and used, with its operations flagged below.
            queue = (QueueData) signed.getObject();
            if (!QueueUtils.verifyQueue(signed, keyStore, log)) {
                log.info("Error verifying signature of queue");
                // operations from a queue with a bad signature get marked with flag 0x40
                for (Serializable obj : queue.getFinancialQueue()) {
                    if (obj instanceof Operation) {
                        Operation op = (Operation) obj;
                        int flag = op.getFlags();
                        // OR-ing keeps the existing bits; for example, flags 0x05 become 0x45.
                        // Entries that are not Operation instances are left unchanged.
                        op.setFlags(flag | 0x40);
                    }
                }
            } else {
                log.info("Queue signature verification is successful");
            }
        }
        return queue;
    }

    private KeyStore getKeyStore() {
        FileInputStream fis = null;
        try {
            // Loads a JCEKS key store from the resource "keystore.jks", which getResourceAsStream
            // resolves relative to this class's package. If the resource is missing, the stream is
            // null and KeyStore.load then creates an empty key store instead of failing. Any
            // exception makes the method return null.
            KeyStore ks = KeyStore.getInstance("JCEKS");
            InputStream in = getClass().getResourceAsStream("keystore.jks");
            ks.load(in, "<keystore-password>".toCharArray());
            log.info("Key store:" + ks);
            return ks;
        } catch (Exception ex) {
            log.info("KeyStore load error. Reason: " + ex.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Only entries whose runtime class equals clazz exactly are collected, in queue order. For
     * example, [Operation, MoneyCollection, Operation] with Operation.class gives an array of the
     * two operations. Array.newInstance builds an array of the real element type, so the cast to
     * T[] holds at run time. The result is null when nothing matches.
     */
    private <T> T[] getFirstEntries(Class<T> clazz) {
        List<T> mcs = null;
        if (!queueData.getFinancialQueue().isEmpty()) {
            mcs = new LinkedList<T>();
            for (Serializable obj : queueData.getFinancialQueue()) {
                if (obj.getClass().equals(clazz)) {
                    mcs.add((T) obj);
                }
            }
        }
        return mcs != null && !mcs.isEmpty() ? mcs.toArray((T[]) Array.
                newInstance(clazz, mcs.size())) : null;
    }
}
