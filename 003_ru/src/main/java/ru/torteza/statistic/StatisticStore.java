/*
 * Keeps one PromoStatistic in memory and persists it as a Java-serialized file. getInstance builds
 * the single store: its constructor ensures the file exists and tries to read a stored
 * PromoStatistic from it. save replaces the in-memory value and rewrites the whole file.
 * getStatistic and save share the instance lock, so a reader sees either the value before a save
 * or the value after it.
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

public final class StatisticStore {
    private File file;
    private PromoStatistic statistic;
    private final Logger logger;

    /**
     * Created once; later getInstance calls return it whatever path they pass.
     */
    private static StatisticStore instance;

    private StatisticStore(String path) {
        try {
            file = FileUtil.ensureFile(path);
        } catch (FileUtilException ex) {
            throw new IllegalArgumentException("Ошибка при создании StatisticStore", ex);
        }
        ObjectInputStream ois = null;
        try {
            // A freshly created empty file makes ObjectInputStream fail for lack of a stream
            // header. The exception is swallowed and statistic stays null, so getStatistic can
            // return null.
            ois = new ObjectInputStream(new FileInputStream(file));
            Object o = ois.readObject();
            // Any other object type in the file is ignored, which also leaves statistic null.
            if (o instanceof PromoStatistic) {
                statistic = (PromoStatistic) o;
            }
        } catch (Exception ex) {
            //do nothing
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception ex) {
                    //do nothing
                }
            }
        }
        // Disabling additivity changes the shared "app" logger for the whole process: its events
        // no longer reach parent appenders.
        logger = Logger.getLogger("app");
        logger.setAdditivity(false);
    }

    public static synchronized StatisticStore getInstance(String path) {
        if (instance == null) {
            instance = new StatisticStore(path);
        }
        return instance;
    }

    public synchronized PromoStatistic getStatistic() {
        return statistic;
    }

    public synchronized void save(PromoStatistic data) {
        logger.info("Сохраняю промо-статистику: " + data);
        // Memory is updated before the write, so after a write error getStatistic returns the new
        // data while the file holds old or partial content.
        statistic = data;
        ObjectOutputStream os = null;
        try {
            // FileOutputStream truncates the file on open, so after a successful write the file
            // holds exactly this one object.
            os = new ObjectOutputStream(new FileOutputStream(file));
            os.writeObject(statistic);
        } catch (Exception ex) {
            logger.error("Ошибка при записи промостатистики на диск", ex);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ex) {
                    //do nothing
                }
            }
        }
    }

    /**
     * Repeats the constructor's read for the given path and replaces the file field; it takes no
     * lock.
     */
    private void load(String path) {
        try {
            file = FileUtil.ensureFile(path);
        } catch (FileUtilException ex) {
            throw new IllegalArgumentException("Ошибка при создании StatisticStore", ex);
        }
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            Object o = ois.readObject();
            if (o instanceof PromoStatistic) {
                statistic = (PromoStatistic) o;
            }
        } catch (Exception ex) {
            //do nothing
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception ex) {
                    //do nothing
                }
            }
        }
    }

    /**
     * Same write as in save, but it neither changes statistic nor logs the data, and it takes no
     * lock.
     */
    private void writeToFile() {
        ObjectOutputStream os = null;
        try {
            os = new ObjectOutputStream(new FileOutputStream(file));
            os.writeObject(statistic);
        } catch (Exception ex) {
            logger.error("Ошибка при записи промостатистики на диск", ex);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ex) {
                    //do nothing
                }
            }
        }
    }
}
