/*
 * Keeps the KKM state, meaning the last error code, the date of the last Z-report and a list of
 * report files, and persists the whole object by Java serialization to one file under the terminal
 * directory. readData loads it at startup, and update changes the state and saves it at once
 * through flush. The list from getReports is the live internal list, so its changes are written
 * only on the next update or flush. Both methods use the same path, built the same way in each.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;

/**
 * информация о текущем состоянии сессии для ККМ. Сериализуется в файл для
 * хранения.
 */
public class ZRInfo implements Serializable {

    static final long serialVersionUID = 5722375100861848133L;

    private int lastErrorCode;

    private Date lastZRDate;

    /**
     * Final and created with the object, so getReports never returns null, including after
     * deserialization.
     */
    private final List<LeoFile> reports = new ArrayList<>();

    public Date getLastZRDate() {
        return lastZRDate;
    }

    public boolean isError() {
        // Zero and 260 both count as no error; any other code is an error.
        return !(lastErrorCode == 0 || lastErrorCode == 260); //код 260 ошибкой не считается
    }

    public List<LeoFile> getReports() {
        return reports;
    }

    public void update(int errorCode, Date zrDate) {
        lastErrorCode = errorCode;
        lastZRDate = zrDate;
        // Saves immediately, so the stored file always holds the last code and date passed here,
        // unless the write fails.
        flush();
    }

    @Override
    public String toString() {
        return "ZRInfo{" + "lastZRDate=" + lastZRDate + ", lastErrorCode=" + lastErrorCode + ", reportCount=" + reports.size() + '}';
    }

    /**
     * прочитать данные о последней смене из файла
     *
     * @return
     */
    public static ZRInfo readData() {
        Logger log = Logger.getLogger("print");
        log.setAdditivity(false);
        log.info("*************** Начинаю чтение данных последнего снятия Z-отчета ***************");
        ZRInfo info = null;
        final String filePath = SystemProperties.getTerminalDir() + File.separator + "data" + File.separator + "kkm" + File.separator + "zrinfo.obj";
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(FileUtil.ensureFile(filePath)))) {
            Object stored;
            // A stored object of another type, or null, leaves info null and falls through to a
            // fresh instance.
            if ((stored = ois.readObject()) instanceof ZRInfo) {
                info = (ZRInfo) stored;
            }
        } catch (FileUtilException | IOException | ClassNotFoundException ex) {
            log.error(ex, ex);
        }
        // readData therefore never returns null; on any failure the caller gets an empty state
        // with error code 0 and no date.
        if (info == null) {
            info = new ZRInfo();
        }
        log.info("********************* Закончил чтение *********************");
        return info;
    }

    /**
     * сохранение данных о последней показанной смене
     */
    public void flush() {
        try {
            try (FileOutputStream fos = new FileOutputStream(FileUtil.ensureFile(SystemProperties.getTerminalDir() + File.separator + "data" + File.separator + "kkm" + File.separator + "zrinfo.obj"))) {
                try (ObjectOutputStream out = new ObjectOutputStream(fos)) {
                    fos.getChannel().force(true);
                    out.writeObject(this);
                    fos.flush();
                    // Syncing the descriptor after the flush pushes the serialized bytes to the
                    // storage device before the streams close.
                    fos.getFD().sync();
                }
            }
        } catch (Exception ex) {
            Logger log = Logger.getLogger("print");
            log.setAdditivity(false);
            log.error(ex, ex);
        }
    }
}
