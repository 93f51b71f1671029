/*
 * Keeps a list of Encashment objects in memory and mirrors it to a Java-serialised file under the
 * app home. The single instance loads the file when it is first requested. After that, every add,
 * remove or update rewrites the whole file, so the disk copy follows each change. The mutators and
 * the getter share the instance lock.
 */
package ru.torteza.encashment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ru.torteza.srv.connector.ws.stub.Encashment;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;
import ru.torteza.system.util.PathUtils;

public class EncashmentStore {

    private final String file = PathUtils.getAppHome() + "/data/encashments.obj";

    private static EncashmentStore instance;

    private final Logger log = Logger.getLogger("app");
    private List<Encashment> encashments;


    private EncashmentStore() {
        // With additivity off, log4j sends this logger's events only to its own appenders and not
        // to parent loggers.
        log.setAdditivity(false);
        // Loading happens inside the constructor, so a file that fails FileUtil.checkFile makes
        // getInstance throw IllegalArgumentException.
        readData(file);
    }

    public static EncashmentStore getInstance() {
        if (instance == null) {
            instance = new EncashmentStore();
        }
        return instance;
    }

    /**
     * Returns a new array, so callers can iterate it while the store changes.
     */
    public synchronized Encashment[] getEncashments() {

        return encashments.toArray(new Encashment[encashments.size()]);
    }

    /**
     * The element is matched with Encashment's equals. If nothing matches, the list stays as it
     * was, but the file is still rewritten.
     */
    public synchronized void remove(Encashment encashment) {
        encashments.remove(encashment);
        saveData();
    }

    public synchronized void add(List<Encashment> encashments) {
        this.encashments.addAll(encashments);
        saveData();
    }

    /**
     * Replaces the stored element that equals the argument at the same position, so the list order
     * is kept.
     */
    public synchronized void update(Encashment element) {
        int index = encashments.indexOf(element);
        if (index < 0) {
            throw new IllegalArgumentException("Element did'not found in storage");
        }
        encashments.set(index, element);
        saveData();
    }

    private void readData(String file) {
        File f;
        try {
            f = FileUtil.checkFile(file);

        } catch (FileUtilException ex) {
            throw new IllegalArgumentException("Ошибка при чтении серверных инкассаций", ex);
        }

        // Any failure to open or deserialise the file, or content that is not a List, leaves the
        // store with an empty list rather than failing.
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(f));
            Object obj = ois.readObject();
            if (obj instanceof List) {
                encashments = (List<Encashment>) obj;
            }
        } catch (Exception e) {
        } finally {
            IOUtils.closeQuietly(ois);
        }

        if (encashments == null) {
            encashments = new ArrayList<Encashment>();
        }

    }

    /**
     * A failed write is only logged: the change stays in memory and the file keeps its earlier
     * content, or a partly written one.
     */
    private void saveData() {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(encashments);
        } catch (Exception ex) {
            log.error("Ошибка при записи серверных инкассаций на диск", ex);
        } finally {
            IOUtils.closeQuietly(oos);
        }
    }

}
