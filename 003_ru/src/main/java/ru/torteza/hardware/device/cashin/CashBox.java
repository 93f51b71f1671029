/*
 * Keeps a running cash tally for one bill or coin acceptor in a Keeper and mirrors it to two
 * object-store files: a .tmp copy and a main file. The constructor opens both files, checks the
 * device class, then loads the tally through loadStore. Each synchronized method that changes the
 * tally updates the Keeper and then calls saveStore, so the files follow every change. A failed
 * open or write sets the failed flag instead of throwing, and close releases both files.
 */
package ru.torteza.hardware.device.cashin;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.system.util.ObjectStore;

public final class CashBox {
    /**
     * Current tally. takeKeeper replaces it wholesale, and getKeeper hands out this same object
     * rather than a copy.
     */
    private Keeper keeper;
    private DeviceClass deviceClass;
    /**
     * Set when either file could not be opened or a later save threw IOException. Once a save
     * error sets it, nothing in this class clears it.
     */
    private boolean failed;
    /**
     * The .tmp copy, written before mainFile on each save and read only when the main file yields
     * no Keeper.
     */
    private ObjectStore secondaryFile;
    private ObjectStore mainFile;

    private Logger logger;

    /**
     * Создание хранилища для указанного класса устройства.
     */
    public CashBox(final String fileName, final DeviceClass deviceClass) {
        logger = Logger.getLogger("app");
        // With additivity off, these messages go only to appenders attached to the "app" logger,
        // not to those of parent loggers.
        logger.setAdditivity(false);
        logger.info(new StringBuilder("Создаю хранилище: ").
                append(fileName).
                append(", class=").
                append(deviceClass).
                toString());
        // инициализация файла хранилища
        try {
            secondaryFile = new ObjectStore(fileName + ".tmp");
            mainFile = new ObjectStore(fileName);
            failed = false;
        } catch (Exception ex) {
            // Whichever store was not created stays null. loadStore and saveStore skip null
            // stores, so the box still works in memory.
            failed = true;
            logger.error("Невозможно открыть файл хранилища", ex);
        }

        // Only bill and coin acceptors are accepted; null or any other class ends construction
        // with IllegalArgumentException.
        if (deviceClass == null)
            throw new IllegalArgumentException("Нуждаюсь в DeviceClass");

        if (deviceClass == DeviceClass.CashAcceptor || deviceClass == DeviceClass.CoinAcceptor)
            this.deviceClass = deviceClass;
        else throw new IllegalArgumentException("Неверно указан DeviceClass");

        // загрузка данных из хранилища или создание нового хранилища
        loadStore();
    }

    public final boolean isFailed() {
        return failed;
    }

    public final synchronized void addCash(final CashUnit cu) {
        if (cu == null)
            throw new IllegalArgumentException("MoneyUnit должен быть непустой");

        // Counting is delegated to Keeper before persisting. A save failure only sets failed, so
        // the in-memory tally still changes.
        keeper.addCash(cu);
        saveStore();
    }

    public final synchronized void addCash(final CashUnit cu, final int count) {
        if (cu == null)
            throw new IllegalArgumentException("MoneyUnit должен быть непустой");

        keeper.addCash(cu, count);
        saveStore();
    }

    private synchronized void removeCash(final CashUnit cu) {
        if (cu == null)
            throw new IllegalArgumentException("MoneyUnit должен быть непустой");

        keeper.removeCash(cu);
        saveStore();
    }

    public final synchronized void removeKeeper(final Keeper subKeeper) {
        Integer cnt;
        // Subtracts each unit the sub-keeper holds with a positive count. For example, a
        // sub-keeper with {X:3, Y:0} removes three X and leaves Y untouched. The files are saved
        // once, after the whole loop.
        for (CashUnit cu : subKeeper.getCashUnits().keySet()) {
            cnt = subKeeper.getCashUnits().get(cu);
            if (cnt > 0) {
                keeper.removeCash(cu, cnt);
            }
        }
        saveStore();
    }

    public final synchronized Keeper getKeeper() {
        return keeper;
    }

    /**
     * Hands the whole tally to the caller and starts a new empty Keeper. That empty Keeper is
     * saved at once, so the files show the box as emptied.
     */
    public final synchronized Keeper takeKeeper() {
        final Keeper result = keeper;
        keeper = new Keeper();
        saveStore();
        return result;
    }

    public final synchronized Keeper takeCash(final CashUnit cu) {
        // A null unit means take everything, the same as takeKeeper.
        if (cu == null)
            return takeKeeper();

        final Integer count = keeper.getCashUnits().get(cu);
        final Keeper result = new Keeper();
        // If the box holds 5 of cu, the result gets 5 and the box drops by 5. A unit not in the
        // map gives an empty Keeper, yet the files are still rewritten.
        if (count != null) {
            result.addCash(cu, count);
            keeper.removeCash(cu, count);
        }
        saveStore();
        return result;
    }

    public final DeviceClass getDeviceClass() {
        return deviceClass;
    }

    /**
     * Внутренний метод, заполняющий хранилище данными из файлов.
     */
    private void loadStore()  {
        // The main file wins. Any Throwable while reading it, including a failed cast, is logged
        // and leaves keeper null, so the .tmp copy is tried next.
        try {
            logger.info("Read main cashbox store");
            if (mainFile != null) {
                keeper = (Keeper) mainFile.read();
            }
        } catch (Throwable ex) {
            logger.error(new StringBuilder("Error on read main store: ").append(ex).toString());
        }

        if (keeper == null) {
            try {
                logger.info("Read secondary cashbox store");
                if (secondaryFile != null) {
                    keeper = (Keeper) secondaryFile.read();
                }
            } catch (Throwable ex) {
                logger.info(new StringBuilder("Error on read secondary store: ").append(ex).toString());
            }
        }

        // With neither file readable, the box starts empty, with created set to null.
        if (keeper == null) {
            keeper = new Keeper();
            keeper.setCreated(null);
        }

        logger.info(new StringBuilder("Cashbox contains: ").
                append(deviceClass).
                append(": ").
                append(keeper).
                toString());
    }

    /**
     * Внутренний метод, сохраняющий данные хранилища в файлы.
     *
     * @return true если успешно, false если нет
     */
    private boolean saveStore() {
        // Tracks which write was in progress so the error log names the file that failed.
        String path = "tmp";
        try {
            // The .tmp copy is written first. If the main write then throws, the secondary file
            // already holds the new tally, and loadStore falls back to it whenever the main read
            // fails or returns null.
            if (secondaryFile != null) {
                secondaryFile.write(keeper);
            }
            path = "main";
            if (mainFile != null) {
                mainFile.write(keeper);
            }
            return true;
        } catch (IOException ex) {
            // Only IOException is caught here; any other exception from a write reaches the
            // calling method.
            failed = true;
            logger.error(new StringBuilder("Ошибка при сохранении данных(").
                    append(path).append("): ").
                    toString(), ex);
            return false;
        }
    }

    /**
     * Close errors are ignored so that a failure on the main file does not stop the secondary file
     * from being closed.
     */
    public final void close() {
        if (mainFile != null) {
            try {
                mainFile.close();
            } catch (IOException ignore) {
            }
        }
        if (secondaryFile != null) {
            try {
                secondaryFile.close();
            } catch (IOException ignore) {
            }
        }
    }
}
