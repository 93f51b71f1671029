/*
 * Lazily created single store of server encashments, kept as a list in memory and serialized as a
 * whole to encashments.obj under the application's data folder. The list is read once when the
 * instance is built. Every add or replace rewrites the file, and readers get array copies.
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

public final class EncashmentStorage {

    private final String filePath = PathUtils.getAppHome() + "/data/encashments.obj";
    private static EncashmentStorage instance = null;

    private final Logger logger = Logger.getLogger("app");
    private List<Encashment> encashments;

    private EncashmentStorage() {
        logger.setAdditivity(false);
        loadFile(filePath);
    }

    public static EncashmentStorage getInstance() {
        if (instance == null) {
            instance = new EncashmentStorage();
        }
        return instance;
    }

    /**
     * Returns a new array, so callers cannot change the stored list through it, though the
     * elements themselves are shared.
     */
    public final synchronized Encashment[] getEncashments() {
        return encashments.toArray(new Encashment[encashments.size()]);
    }

    private synchronized void removeEncashment(Encashment encashment) {
        encashments.remove(encashment);
        save();
    }

    public final synchronized void addEncashments(List<Encashment> newEncashments) {
        encashments.addAll(newEncashments);
        save();
    }

    public final synchronized void replaceEncashment(Encashment element) {
        // indexOf matches by equals, so the passed element takes the place of the first stored
        // element equal to it; if none is equal, the method throws and writes nothing.
        int index = encashments.indexOf(element);
        if (index < 0) {
            throw new IllegalArgumentException("Element did'not found in storage");
        }
        encashments.set(index, element);
        save();
    }

    private void loadFile(String filePath) {
        File file;
        try {
            file = FileUtil.ensureFile(filePath);
        } catch (FileUtilException ex) {
            // A path that cannot be ensured makes construction, and so getInstance, fail.
            throw new IllegalArgumentException("Ошибка при чтении серверных инкассаций", ex);
        }

        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            Object obj = ois.readObject();
            // Any read failure, or a file holding something other than a list, is swallowed and
            // leaves the list null, so storage starts empty.
            if (obj instanceof List) {
                encashments = (List<Encashment>) obj;
            }
        } catch (Exception ex) {
            //ok
        } finally {
            IOUtils.closeQuietly(ois);
        }

        if (encashments == null) {
            encashments = new ArrayList<>();
        }
    }

    private void save() {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(filePath));
            oos.writeObject(encashments);
        } catch (Exception ex) {
            // Write errors are only logged; the in-memory list keeps the change even if the file
            // does not.
            logger.error("Ошибка при записи серверных инкассаций на диск", ex);
        } finally {
            IOUtils.closeQuietly(oos);
        }
    }

}
