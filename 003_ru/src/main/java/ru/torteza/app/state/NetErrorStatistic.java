/*
 * Keeps the network error count and the time of the earliest error, saving them to a file with
 * Java serialization. The constructor reads a saved instance, copies its two fields, and falls
 * back to zero count and null time if the read fails. Each setter writes the whole object back to
 * the file straight away, so the values survive a restart.
 */
package ru.torteza.app.state;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.system.util.FileUtil;

@SuppressWarnings("LoggerInitializedWithForeignClass")
class NetErrorStatistic implements Serializable {
    private static final long serialVersionUID = 5038805951073129562L;
    /**
     * Static, so it is not part of the serialized form.
     */
    private static final transient String FILE = SystemProperties.getTerminalDir() + File.separator + "data" + File.separator + "neterrors.obj";

    //Статистика
    private Long networkErrorTime; //время самой ранней ошибки связи
    private long networkErrorCount; //счетчик ошибок связи

    /**
     * Transient, so an instance read back from disk has no logger; the loaded copy is used only
     * through its getters.
     */
    private final transient Logger log = Logger.getLogger("locker");

    @SuppressWarnings({"UnnecessaryLocalVariable", "TryFinallyCanBeTryWithResources"})
    public NetErrorStatistic() {
        boolean loaded = true;

        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(FileUtil.ensureFile(FILE)))) {
            Object obj;
            // A readable object of any other type is treated like a failed read.
            if ((obj = ois.readObject()) instanceof NetErrorStatistic) {
                NetErrorStatistic stat = (NetErrorStatistic) obj;
                networkErrorTime = stat.getNetworkErrorTime();
                networkErrorCount = stat.getNetworkErrorCount();
            } else loaded = false;
        } catch (Exception e) {
            loaded = false;
            log.error("Ошибка при чтении статистики сетевых ошибок с диска. Создаю нулевую статистику", e);
        }

        if (!loaded) {
            networkErrorCount = 0;
            networkErrorTime = null;
        }
    }

    public Long getNetworkErrorTime() {
        return networkErrorTime;
    }

    public void setNetworkErrorTime(Long networkErrorTime) {
        this.networkErrorTime = networkErrorTime;
        // Saving is immediate, so one caller that changes both fields writes the file twice.
        saveData();
    }

    public long getNetworkErrorCount() {
        return networkErrorCount;
    }

    public void setNetworkErrorCount(long networkErrorCount) {
        this.networkErrorCount = networkErrorCount;
        saveData();
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void saveData() {
        // A failed write is only logged; the value in memory stays changed and can differ from the
        // file until the next successful write.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(FILE))) {
            oos.writeObject(this);
        } catch (Exception e) {
            log.error("Ошибка при записи статистики сетевых ошибок на диск", e);
        }
    }
}
