/*
 * Keeps one PromoStatistic in memory and in a file: the single instance loads the object from the
 * file when created, and each setPromoStatistic replaces it and rewrites the whole file with Java
 * serialization. Access to the value goes through synchronized methods on the shared instance.
 */
package ru.torteza.statistic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;

public class PromoStatisticStore {
    private File file;
    private PromoStatistic promoStatistic;
    private final Logger log;

    private static PromoStatisticStore store;

    private PromoStatisticStore(String fileName){
        readData(fileName);
        log = Logger.getLogger("app");
        log.setAdditivity(false);
    }

    /**
     * Only the first call's path is used; later calls return the existing store whatever path they
     * pass.
     */
    public static synchronized PromoStatisticStore getInstance(String path){
        if (store == null)
            store = new PromoStatisticStore(path);
        return store;
    }

    /**
     * May return null when the file was empty, unreadable or held another type; the returned
     * object is the stored one, so changes to it reach disk only on the next setPromoStatistic.
     */
    public synchronized PromoStatistic getPromoStatistic() {
        return promoStatistic;
    }

    public synchronized void setPromoStatistic(PromoStatistic statistic) {
        log.info("Сохраняю промо-статистику: " + statistic);
        this.promoStatistic = statistic;
        saveData();
    }

    private void readData(String fileName){
        try {
            file = FileUtil.checkFile(fileName);
        } catch (FileUtilException ex){
            throw new IllegalArgumentException("Ошибка при создании StatisticStore", ex);
        }
        ObjectInputStream ois = null;
        // Any read failure leaves promoStatistic unchanged and is not reported; only a
        // FileUtil.checkFile failure stops construction.
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            Object obj = ois.readObject();
            if (obj instanceof PromoStatistic) {
                promoStatistic = (PromoStatistic) obj;
            }
        } catch (Exception e) {
        } finally {
            if (ois != null)
                try {
                    ois.close();
                } catch (Exception e) {
                }
        }
    }

    private void saveData() {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(promoStatistic);
        } catch (Exception ex) {
            log.error("Ошибка при записи промостатистики на диск", ex);
        } finally {
            if (oos != null)
                try {
                    oos.close();
                } catch (Exception e) {
                }
        }
    }
}
