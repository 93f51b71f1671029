package ru.torteza.hardware.device.cashin;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.system.util.ObjectReadWriteStream;

/**
 * Cashbox is a repository of the accepted bills.
 * Its content is kept in a main and a secondary store file.
 *
 */

public class CashBox {

    /** Keeper itself */
    private Keeper keeper;
    /** Cashbox class (validator or coin) */
    private DeviceClass deviceClass;
    /** Disk error */
    private boolean diskError;
    /** Secondary store file */
    private ObjectReadWriteStream tmpFile;
    /** Main store file */
    private ObjectReadWriteStream mainFile;

    private Logger log = Logger.getLogger("app");

    /**
     * Constructor
     * @param fileName store file name (we will use main and secondary name)
     * @param deviceClass device class
     */
    public CashBox(String fileName, DeviceClass deviceClass) {
	log.setAdditivity(false);
	log.info("Создаю хранилище: " + fileName + ", class=" + deviceClass);
	try {
	    // If opening a store throws, diskError is set and that store and any not yet opened stay
	    // null; reads and saves skip null stores.
	    tmpFile = new ObjectReadWriteStream(fileName + ".tmp");
	    mainFile = new ObjectReadWriteStream(fileName);
	    diskError = false;
	}
	catch (Exception ex) {
	    diskError = true;
	    log.error("Невозможно открыть файл хранилища", ex);
	}

	if (deviceClass == null) {
	    throw new IllegalArgumentException("Нуждаюсь в DeviceClass");
	}

	// Only cash and coin acceptors may own a cashbox; any other class is rejected.
	if (deviceClass != DeviceClass.CashAcceptor
	    && deviceClass != DeviceClass.CoinAcceptor) {
	    throw new IllegalArgumentException("Неверно указан DeviceClass");
	}

	this.deviceClass = deviceClass;
	readData();
    }

    /**
     * Info on disk error
     * @return <code>true</code> if error
     */
    public boolean isDiskError() {
	return diskError;
    }

    /**
     * Adds banknote to the keeper
     * @param cu banknote to add
     */
    public synchronized void addCash(CashUnit cu) {
        if (cu != null) {
            keeper.addCash(cu);
            saveData();
        }
        else {
            throw new IllegalArgumentException("MoneyUnit должен быть непустой");
        }
    }

    /**
     * Adds bill and counter to the keeper
     * @param cu banknote to add
     * @param count amount of bills to add
     */
    public synchronized void addCash(CashUnit cu, int count) {
        if (cu != null) {
            keeper.addCash(cu, count);
            saveData();
        }
        else {
            throw new IllegalArgumentException("MoneyUnit должен быть непустой");
        }
    }

    /**
     * Removes bills from the keeper
     * @param cu banknote to remove
     */
    public synchronized void removeCash(CashUnit cu) {
        if (cu != null) {
            keeper.removeCash(cu);
            saveData();
        }
        else {
            throw new IllegalArgumentException("MoneyUnit должен быть непустой");
        }
    }

    /**
     * Subtraction one keeper from another
     * @param subKeeper subtracting keeper
     */
    public synchronized void sub(Keeper subKeeper) {
	if (subKeeper == null) {
	    throw new IllegalArgumentException("Keeper");
	}

	// Each unit with a positive count in subKeeper is removed with that count; zero or negative
	// counts are skipped, and the store is saved once after all removals.
	for (CashUnit cu: subKeeper.getCashUnits().keySet()) {
	    int cnt = subKeeper.getCashUnits().get(cu);
	    if (cnt > 0) {
		keeper.removeCash(cu, cnt);
	    }
	}
	saveData();
    }

    /**
     * Gets current keeper content
     * @return current keeper
     */
    public synchronized Keeper getKeeper() {
        return keeper;
    }

    /**
     * Collects all keeper's content.
     * Returns it and starts the empty one
     * @return full keeper
     */
    public synchronized Keeper collect() {
        // The old keeper goes to the caller and a new empty one replaces it, so later adds never
        // reach the returned object.
        Keeper result = keeper;
        keeper = new Keeper();
        saveData();
        return result;
    }

    /**
     * Collects one banknote type
     * @param cu bill to collect
     * @return a keeper with the banknote
     */
    public synchronized Keeper collect(CashUnit cu) {
        // A null unit collects the whole content.
        if (cu == null) {
            return collect();
        }
        else {
            //Выделение из keeper - a всех банкнот с указанным номиналом
            // и помещение его в result

            Integer count = keeper.getCashUnits().get(cu);
            Keeper result = new Keeper();
            // A unit absent from the keeper gives an empty result; the store is saved either way.
            if (count != null) {
                result.addCash(cu, count);
                keeper.removeCash(cu, count);
            }
            saveData();
            return result;
        }
    }

    /**
     * Returns value representing device class
     * @return device class
     */
    public DeviceClass getDeviceClass() {
        return deviceClass;
    }

    /**
     * Main store first, secondary only when main gives nothing. Any Throwable, a failed cast
     * included, is logged and taken as no data. If both give nothing, an empty keeper with a
     * cleared creation mark is used.
     */
    private void readData() {
	try {
	    log.info("Read main cashbox store");
	    if (mainFile != null) {
		keeper = (Keeper)mainFile.readObject();
	    }
	}
	catch (Throwable ex) {
	    log.error("Error on read main store: " + ex);
	}

	if (keeper == null) {
	    try {
		log.info("Read secondary cashbox store");
		if (tmpFile != null) {
		    keeper = (Keeper)tmpFile.readObject();
		}
	    }
	    catch (Throwable ex) {
		log.info("Error on read secondary store: " + ex);
	    }
	}

	if (keeper == null) {
	    keeper = new Keeper();
	    keeper.setCreated(null);
	}
	log.info("Cashbox contains: " + deviceClass + ": " + keeper);
    }

    /**
     * The secondary store is written before the main one, so if the main write fails the secondary
     * already holds the new content. path names the failed write in the log. A failure sets
     * diskError, which only the constructor resets.
     */
    private boolean saveData() {
	String path = "tmp";
	try {
	    if (tmpFile != null) {
		tmpFile.writeObject(keeper);
	    }

	    path = "main";
	    if (mainFile != null) {
		mainFile.writeObject(keeper);
	    }
	    return true;
	}
	catch (IOException ex) {
	    diskError = true;
	    log.error("Ошибка при сохранении данных(" + path + "): ", ex);
	    return false;
	}
    }

    /**
     * Closes all open files and frees all resources taken by the cashbox
     */
    public void close() {
	// Close errors are ignored, and each store is closed on its own, so a failure on main still
	// closes the secondary.
	if (mainFile != null)
	    try {
		mainFile.close();
	    }
	    catch (IOException ex) {};

	if (tmpFile != null)
	    try {
		tmpFile.close();
	    }
	    catch (IOException ex) {};
    }
}
