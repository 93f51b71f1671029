/*
 * Holds the terminal's in-progress payment state as one lazily loaded object, saved with Java
 * serialization to session.obj in the terminal data directory: current and last pack, correction
 * pack, current keeper, last payment, change date, queue and online flags, and template state.
 * getInstance loads it once. After that, some setters rewrite the whole file at once, while others
 * change only memory, so their values reach disk only when a flushing setter or flush runs next.
 */
package ru.torteza.app.session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.app.state.PaymentTemplateState;
import ru.torteza.cash.Keeper;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.FileUtil;

public class Session implements Serializable {
    static final long serialVersionUID = -4495148522818657247L;

    /**
     * Created only through readData, either from the file or with the private constructor when
     * reading fails.
     */
    private static Session instance;

    /**
     * Starts as a new Pack, and setPack rejects null.
     */
    private Pack pack = new Pack();

    private Keeper currentKeeper;

    private Operation lastPayment;

    private Date changeDate;

    private Pack lastPack;

    private Pack correctPack;

    private boolean paymentAddedToQueue;

    private boolean onlinePaymentStart;

    private PaymentTemplateState paymentTemplateState;

    private static final Logger log = Logger.getLogger("app");

    private Session() {
    }

    public static synchronized Session getInstance() {
        if (instance == null)
            instance = readData();
        return instance;
    }

    public Pack getPack() {
        return pack;
    }

    /**
     * Rejects null and writes the session immediately.
     */
    public void setPack(Pack pack)
    {
        if(pack == null)
            throw new IllegalArgumentException("Pack cant be null");
        this.pack = pack;
        flush();
    }

    public Pack getCorrectPack() {
        return correctPack;
    }

    public void setCorrectPack(Pack correctPack) {
        this.correctPack = correctPack;
        flush();
    }

    public Keeper getCurrentKeeper() {
        return currentKeeper;
    }

    public void setCurrentKeeper(Keeper currentKeeper) {
        this.currentKeeper = currentKeeper;
        flush();
    }

    public Operation getLastPayment() {
        return lastPayment;
    }

    /**
     * Unlike setPack, this setter and those for changeDate, lastPack and onlinePaymentStart do not
     * flush; their values are lost on restart unless a later call writes the file.
     */
    public void setLastPayment(Operation lastPayment) {
        this.lastPayment = lastPayment;
    }

    public Date getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(Date changeDate) {
        this.changeDate = changeDate;
    }

    public Pack getLastPack() {
        return lastPack;
    }

    public void setLastPack(Pack lastPack) {
        this.lastPack = lastPack;
    }

    public boolean isPaymentAddedToQueue() {
        return paymentAddedToQueue;
    }

    public void setPaymentAddedToQueue(boolean paymentAddedToQueue) {
        this.paymentAddedToQueue = paymentAddedToQueue;
        flush();
    }

    public boolean isOnlinePaymentStart() {
        return onlinePaymentStart;
    }

    public void setOnlinePaymentStart(boolean onlinePaymentStart) {
        this.onlinePaymentStart = onlinePaymentStart;
    }

    /**
     * Creates the template state on first access and writes the session so that it survives a
     * restart.
     */
    public PaymentTemplateState getPaymentTemplateState() {
        if (paymentTemplateState == null) {
            paymentTemplateState = new PaymentTemplateState();
            flush();
        }
        return paymentTemplateState;
    }

    /**
     * Any exception, or an object of another type in the file, yields a new empty session; unlike
     * the report storage, it is not written until the first flush.
     */
    private static Session readData() {
        log.setAdditivity(false);
        log.info("*************** Начинаю чтение сессионных данных ***************");
        Session s = null;
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(FileUtil.ensureFile(SystemProperties.getTerminalDir() + File.separator + "data" + File.separator + "session.obj")))) {
            Object obj;
            if ((obj = ois.readObject()) instanceof Session) s = (Session) obj;
        } catch (Exception ex) {
            log.error(ex, ex);
        }
        if (s == null)
            s = new Session();
        log.info("********************* Закончил чтение *********************");
        return s;
    }

    /**
     * Truncates session.obj, rewrites the whole object graph and syncs the descriptor so the bytes
     * reach the device; errors are logged and not rethrown.
     */
    public void flush() {
        try (FileOutputStream fos = new FileOutputStream(FileUtil.ensureFile(SystemProperties.getTerminalDir() + File.separator + "data" + File.separator + "session.obj"));
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            fos.getChannel().force(true);
            oos.writeObject(this);
            fos.flush();
            fos.getFD().sync();
        } catch (Exception ex) {
            log.setAdditivity(false);
            log.error(ex, ex);
        }
    }

}
