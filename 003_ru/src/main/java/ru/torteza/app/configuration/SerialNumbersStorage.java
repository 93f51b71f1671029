/*
 * Keeps a SerialNumbersStore in serialnumbers.store under the application home, using Java object
 * serialization. The single instance loads the file when the class is initialised. Callers take
 * the live store from getStore, change it, and call save to write the whole object back. Loading
 * never throws to the caller, while save passes write errors on.
 */
package ru.torteza.app.configuration;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;
import ru.torteza.system.util.PathUtils;

public final class SerialNumbersStorage {
    private static SerialNumbersStorage instance = new SerialNumbersStorage();
    private SerialNumbersStore store;
    private String storePath;

    private SerialNumbersStorage() {
        // If the home directory cannot be ensured, baseDir stays empty and the path becomes
        // "/serialnumbers.store" at the filesystem root.
        String baseDir = "";
        try {
            baseDir = FileUtil.ensureDirectory(PathUtils.getAppHome()).getAbsolutePath();
        } catch (FileUtilException ignored) {
        }
        this.storePath = baseDir + "/serialnumbers.store";
        this.load();
    }

    public static SerialNumbersStorage getInstance() {
        return instance;
    }

    public final SerialNumbersStore getStore() {
        return this.store;
    }

    private void load() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(this.storePath);
            ois = new ObjectInputStream(fis);
            Object deviceSerialNumbers = ois.readObject();
            // A file holding any other type is ignored without logging, and the finally block then
            // installs an empty store.
            if (deviceSerialNumbers instanceof SerialNumbersStore) {
                this.store = (SerialNumbersStore)deviceSerialNumbers;
            }
        } catch (FileNotFoundException fex) {
            Logger.getLogger("start").error("File not found: " + this.storePath);
        } catch (Exception ex) {
            Logger.getLogger("start").error(ex, ex);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ignored) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
            // This runs in every case, so getStore never returns null; a missing, unreadable or
            // foreign file leaves a fresh empty store.
            if (this.store == null) {
                this.store = new SerialNumbersStore();
            }
        }
    }

    public final void save() throws IOException {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(this.storePath);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(this.store);
            oos.flush();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException ignored) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
