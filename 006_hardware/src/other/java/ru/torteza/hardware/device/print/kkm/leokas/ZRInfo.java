/*
 * Stores the result of the last Z-report attempt (an error code and a date) and a list of report
 * files, saved by Java serialization to data/kkm/zrinfo.obj under the terminal directory. readData
 * restores the saved object, or builds a fresh empty one when the file is missing, unreadable or
 * holds another class. update records a new result and then calls flush, which overwrites that
 * same file. Because the whole object is serialized, readData can only load old files while their
 * layout stays compatible with this class.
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

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;

public class ZRInfo implements Serializable {

    private Date lastZRDate;
    private int lastErrorCode;
        
    private final List<LeoFile> reports;
    
    public Date getLastZRDate() {
        return lastZRDate;
    }

    /**
     * Codes 0 and 0x104 both count as success; any other stored code is reported as an error.
     */
    public boolean isError() {
        return lastErrorCode != 0 && lastErrorCode != 0x104;
    }
    
    public List<LeoFile> getReports() {
        return reports;
    }        

    public ZRInfo() {
        reports = new ArrayList<>();
    }

    /**
     * Each call rewrites the file at once, so the saved state follows every update; a failed write
     * is only logged.
     */
    public void update(int errorCode, Date d) {
        this.lastErrorCode = errorCode;
        this.lastZRDate = d;        
        this.flush();
    }
    
    @Override
    public String toString() {
        return "ZRInfo{" +
                "lastZRDate=" + lastZRDate +
                ", lastErrorCode=" + lastErrorCode +
                ", reportCount=" + reports.size() +
                '}';
    }
    
    
    public static ZRInfo readData() {
        Logger l = Logger.getLogger("print");
        l.setAdditivity(false);
        l.info("*************** Начинаю чтение данных последнего снятия Z-отчета ***************");
        ZRInfo res = null;
        String path = SystemProp.getTerminalDir() + File.separator + "data" + File.separator + "kkm" + File.separator + "zrinfo.obj";
        try (ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(FileUtil.checkFile(path)))) {            
            Object o = inputStream.readObject();
            if(o instanceof ZRInfo) {
                res = (ZRInfo) o;
            }
        } catch (FileUtilException | IOException | ClassNotFoundException ex) {            
            l.error(ex, ex);
        }
        // Read and deserialization failures are logged and swallowed, so callers always get a
        // non-null ZRInfo.
        if (res == null) {
            res = new ZRInfo();
        }
        l.info("********************* Закончил чтение *********************");
        return res;
    }

    public void flush() {
        try (FileOutputStream fos = new FileOutputStream(FileUtil.checkFile(SystemProp.getTerminalDir() + File.separator + "data" 
                                                                            + File.separator + "kkm" + File.separator + "zrinfo.obj"));
                ObjectOutputStream outputStream = new ObjectOutputStream(fos)) {                                                 
            //Sync to disk
            fos.getChannel().force(true);
            outputStream.writeObject(this);
            fos.flush();
            fos.getFD().sync();
        } catch (Exception ex) {
            Logger l = Logger.getLogger("print");
            l.setAdditivity(false);
            l.error(ex, ex);
        }
    }

    /**
     * Kept fixed so that files written earlier still deserialize after compatible changes to the
     * class.
     */
    static final long serialVersionUID = 5722375100861848133L;
}
