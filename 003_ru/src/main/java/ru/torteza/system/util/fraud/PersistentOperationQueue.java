/*
 * Keeps a financial queue of operations, group operations and money collections in one QueueData
 * object. The object is loaded at construction and rewritten to a primary file and a .tmp backup
 * through ObjectStore after each change. Every public queue method is synchronized on the
 * instance, so they share that state under one lock. A failed open or save sets the failed flag,
 * and a failed save also calls the listener.
 */
package ru.torteza.system.util.fraud;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.queue.QueueAction;
import ru.torteza.srv.queue.QueueData;
import ru.torteza.srv.queue.QueueStatus;
import ru.torteza.system.util.ObjectStore;

/**
 * Финансовая очередь, сохраняемая в основной и резервный (.tmp) файлы.
 */
public final class PersistentOperationQueue {

    /**
     * Called through execute() after every failed save; may be null.
     */
    private QueueAction listener;
    private ObjectStore primaryStore;
    private ObjectStore backupStore;
    /**
     * Set when the stores cannot be opened or a save throws. Only the constructor clears it, so
     * after a failure it stays set for the life of the object.
     */
    private boolean failed;
    private Logger logger;
    /**
     * Never null once the constructor returns, because loadData falls back to a new empty
     * QueueData.
     */
    private QueueData data;

    public PersistentOperationQueue(String path, QueueAction listener) {
        this.listener = listener;
        logger = Logger.getLogger("net");
        // Events on the shared "net" logger no longer reach parent appenders, which affects every
        // user of that logger name.
        logger.setAdditivity(false);
        logFileStatus(path);
        logFileStatus(path + ".tmp");
        // If opening throws, any store not yet assigned stays null. Reading or writing a null
        // store then throws inside the catch blocks of loadData and save, so construction still
        // completes.
        try {
            primaryStore = new ObjectStore(path);
            backupStore = new ObjectStore(path + ".tmp");
            failed = false;
        } catch (Exception e) {
            logger.error("Ошибка при чтении хранилища", e);
            failed = true;
        }
        loadData();
    }

    private synchronized QueueStatus getState() {
        // Age goes from milliseconds to whole minutes by integer division, so 150000 ms gives 2.
        // The state is logged only when the queue has items or is at least a minute old.
        QueueStatus state = new QueueStatus(data.getAge() / 60000, data.getSize(), failed, data.isRemoteLock());
        if (state.getSize() > 0 || state.getTimeout() > 0) {
            logger.debug("Состояние очереди " + state);
        }
        return state;
    }

    /**
     * A null operation is ignored. The result is Ok either way; a failed save shows only through
     * the failed flag and the listener.
     */
    public final synchronized ProcessingResult addOperation(Operation operation) {
        if (operation != null) {
            logger.info("Добавлена операция: " + operation);
            data.getFinancialQueue().add(operation);
            save();
        }
        return new ProcessingResult(ProcessingResultType.Ok);
    }

    public final synchronized Operation[] getOperations() {
        List<Operation> operations = null;
        if (!data.getFinancialQueue().isEmpty()) {
            operations = new LinkedList<Operation>();
            Iterator iterator = data.getFinancialQueue().iterator();
            Object object;
            // Collects only the leading run of plain operations: the loop stops at the first
            // element that is not an Operation or is a GroupOperation. A queue [op1, op2, group1,
            // op3] yields [op1, op2], and a queue headed by a group yields null.
            while (iterator.hasNext() && ((object = iterator.next()) instanceof Operation && !(object instanceof GroupOperation))) {
                operations.add((Operation) object);
            }
        }
        if (operations != null && !operations.isEmpty()) {
            return operations.toArray(new Operation[operations.size()]);
        }
        return null;
    }

    public final synchronized void removeOperations(Operation[] operations) {
        if (operations != null) {
            for (Operation operation : operations) {
                // Each remove takes out one element by equals. Elements not found are logged and
                // skipped, and the files are rewritten once after the whole batch.
                if (data.getFinancialQueue().remove(operation)) {
                    logger.info("Удалена операция из финансовой очереди " + operation);
                } else {
                    logger.error("Ошибка при удалении операции из очереди " + operation);
                }
            }
            save();
        }
    }

    public final synchronized ProcessingResult addGroupOperation(GroupOperation g) {
        if (g != null) {
            logger.info("Добавлена операция: " + g);
            data.getFinancialQueue().add(g);
            save();
        }
        return new ProcessingResult(ProcessingResultType.Ok);
    }

    public final synchronized GroupOperation[] getGroupOperations() {
        List<GroupOperation> operations = null;
        if (!data.getFinancialQueue().isEmpty()) {
            operations = new LinkedList<GroupOperation>();
            Iterator iterator = data.getFinancialQueue().iterator();
            Object object;
            // Leading-run rule again: a queue headed by a plain operation returns null here even
            // if groups follow it.
            while (iterator.hasNext() && ((object = iterator.next()) instanceof GroupOperation)) {
                operations.add((GroupOperation) object);
            }
        }
        if (operations != null && !operations.isEmpty()) {
            return operations.toArray(new GroupOperation[operations.size()]);
        }
        return null;
    }

    public final synchronized void removeGroupOperations(GroupOperation[] operations) {
        if (operations != null) {
            for (GroupOperation operation : operations) {
                if (data.getFinancialQueue().remove(operation)) {
                    logger.info("Удалена операция из финансовой очереди " + operation);
                } else {
                    logger.error("Ошибка при удалении операции из очереди " + operation);
                }
            }
            save();
        }
    }

    /**
     * Unlike the other adders, this returns the save outcome, so the caller sees a failed write
     * directly.
     */
    public final synchronized boolean addMoneyCollection(MoneyCollection collection) {
        logger.info("Добавлена инкассация: " + collection);
        data.getFinancialQueue().add(collection);
        return save();
    }

    public final synchronized MoneyCollection[] getMoneyCollections() {
        List<MoneyCollection> collections = null;
        if (!data.getFinancialQueue().isEmpty()) {
            collections = new LinkedList<MoneyCollection>();
            Iterator iterator = data.getFinancialQueue().iterator();
            Object object;
            // Collections queued behind other items stay hidden until the items ahead of them are
            // removed.
            while (iterator.hasNext() && ((object = iterator.next()) instanceof MoneyCollection)) {
                collections.add((MoneyCollection) object);
            }
        }
        if (collections != null && !collections.isEmpty()) {
            return collections.toArray(new MoneyCollection[collections.size()]);
        }
        return null;
    }

    public final synchronized void removeMoneyCollections(MoneyCollection[] collections) {
        if (collections != null) {
            for (MoneyCollection collection : collections) {
                if (data.getFinancialQueue().remove(collection)) {
                    logger.info("Удалена инкассация из финансовой очереди: " + collection);
                } else {
                    logger.error("Ошибка при удалении инкассации: " + collection);
                }
            }
            save();
        }
    }

    private boolean isRemoteLock() {
        return data.isRemoteLock();
    }

    /**
     * The lock flag is persisted at once, through the same two-file save.
     */
    private void setRemoteLock(boolean flag) {
        data.setRemoteLock(flag);
        save();
    }

    /**
     * The backup is read only when the primary read throws or returns null. An empty QueueData is
     * created only when both give nothing.
     */
    private void loadData() {
        try {
            logger.info("Read main store");
            data = (QueueData) primaryStore.read();
            if (data != null) {
                logger.info("Success");
            } else {
                logger.info("Store have no data");
            }
        } catch (Exception e) {
            logger.info("Error on read main store: " + e.getMessage());
        }
        // При неудаче читаем резервную копию
        if (data == null) {
            try {
                logger.info("Read secondary store");
                data = (QueueData) backupStore.read();
                if (data != null) {
                    logger.info("Success");
                } else {
                    logger.info("Store have no data");
                }
            } catch (Exception e) {
                logger.info("Error on read secondary store: " + e.getMessage());
            }
        }
        if (data == null) {
            data = new QueueData();
        } else {
            logger.info("===========================================================");
            logger.info("Store contains: " + data);
            logger.info("===========================================================");
        }
    }

    private boolean save() {
        try {
            logger.info("Сохраняю предварительную копию");
            // The backup is written before the primary. If writing the primary then fails, the
            // backup already holds the new state for the fallback in loadData.
            backupStore.write(data);
            logger.info("Сохраняю основную копию");
            primaryStore.write(data);
            return true;
        } catch (Exception e) {
            // An exception from either write marks the queue failed and notifies the listener; the
            // in-memory data still keeps the change.
            failed = true;
            if (listener != null) {
                listener.execute();
            }
            logger.error("Ошибка при сохранении данных: ", e);
            return false;
        }
    }

    /**
     * Each store is closed separately, so an error closing the primary does not keep the backup
     * open. This method is not synchronized with the queue methods.
     */
    public final void close() {
        if (primaryStore != null) {
            try {
                primaryStore.close();
            } catch (IOException e) {
                // ошибка закрытия игнорируется
            }
        }
        if (backupStore != null) {
            try {
                backupStore.close();
            } catch (IOException e) {
                // ошибка закрытия игнорируется
            }
        }
    }

    /**
     * Records each file's absolute path with its size, or n/a when it cannot be read, before the
     * stores are opened.
     */
    private void logFileStatus(String path) {
        File f = new File(path);
        if (f.canRead()) {
            logger.info(f.getAbsolutePath() + ", size=" + f.length());
        } else {
            logger.info(f.getAbsolutePath() + ", n/a");

        }
    }
}
