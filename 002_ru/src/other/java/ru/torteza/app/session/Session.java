/*
 * Holds the terminal's session state as a lazily created singleton and stores it with Java
 * serialization in data/session.obj under the terminal directory. getInstance loads the file once
 * through readData and falls back to a new default Session if the file cannot be read. Some
 * setters call flush, which rewrites the whole object, so values from the setters that do not
 * flush reach the file only with the next flushing call. getInstance is synchronized, but the
 * setters and flush are not.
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

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.state.PaymentTemplateState;
import ru.torteza.cash.Keeper;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.FileUtil;

/**
 * Класс для хранения сессионных данных
 */
public class Session implements Serializable {

    /**
     * Static, so it is not part of the serialized state.
     */
    private static final Logger log = Logger.getLogger("app");
    /**
     * Current currency(Identity) for current terminal
     */
    private String currency;
    /**
     * Current payment template state
     */
    private PaymentTemplateState paymentTemplateState;
    /**
     * Online payment start or no
     */
    private boolean onlinePaymentStart;
    /**
     * Флаг добавления очередного платежа либо счета в очередь принтера
     */
    private boolean paymentAddedToQueue;
    /**
     * Пак с коррекцией
     */
    private Pack correctPack;
    /**
     * Текущий последний пак
     */
    private Pack lastPack;
    /**
     * Дата смены
     */
    private Date changeDate;
    /**
     * Транзакция последнего обработанного платежа для печати чека
     */
    private Operation lastPayment;
    private Keeper currentKeeper;
    /**
     * Текущий пак с суммами
     */
    private Pack pack = new Pack();
    /**
     * Экземпляр этого класса
     */
    private static Session instance;
    /**
     * Changing this value makes the stored session.obj unreadable, and readData then returns a
     * fresh default Session.
     */
    static final long serialVersionUID = -4495148522818657247L;

    /**
     * Фабричный метод
     *
     * @return обьект хранилища данных сессии
     */
    public static synchronized Session getInstance() {
        // The file is read only on the first call; later calls return the same object.
        if (instance == null) {
            instance = readData();
        }
        return instance;
    }

    public Pack getPack() {
        return pack;
    }

    public void setPack(Pack pack) {
        // A null pack is rejected before assignment, so neither the field nor the file is changed
        // in that case.
        if (pack == null) {
            throw new IllegalArgumentException("Pack cant be null");
        }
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
     * Does not flush, so the value is lost on restart unless a flushing setter runs afterwards;
     * the same holds for setChangeDate, setLastPack and setOnlinePaymentStart.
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

    public PaymentTemplateState getPaymentTemplateState() {
        // The default state is created on first access and flushed at once, so it is stored from
        // then on.
        if (paymentTemplateState == null) {
            paymentTemplateState = new PaymentTemplateState();
            flush();
        }
        return paymentTemplateState;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
        flush();
    }

    /**
     * Читает данные из файла и возвращает обьект этой сессии, либо
     * инициализирует его по умолчанию
     *
     * @return объект с прочитанными данными из сессии и при ошибке пустой
     */
    private static Session readData() {
        // Keeps these log events from also reaching the parent loggers' appenders.
        log.setAdditivity(false);
        log.info("*************** Начинаю чтение сессионных данных ***************");
        Session s = null;
        try {
            // This is the same file path that flush writes.
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(FileUtil.checkFile(SystemProp.getTerminalDir() + File.separator + "data" + File.separator + "session.obj")))) {
                Object obj = ois.readObject();
                // A stream holding some other type leaves s null and leads to the default Session.
                if (obj instanceof Session) {
                    s = (Session) obj;
                }
            }

        } catch (Exception ex) {
            // A missing file, a corrupt stream or a class mismatch all end here and fall through
            // to the default.
            log.error(ex, ex);
        }

        // The default Session is not written here; the file is created only by the next flush.
        if (s == null) {
            s = new Session();
            // Данных в сессии нет или ошибка чтения сесии создаем дефолтную версию
        }
        log.info("********************* Закончил чтение *********************");
        return s;
    }

    /**
     * Записывает в файл состояние этого обьекта
     */
    public void flush() {
        try {
            // Opening the stream truncates the existing file, so each flush replaces the whole
            // stored object.
            try (FileOutputStream fos = new FileOutputStream(FileUtil.checkFile(SystemProp.getTerminalDir() + File.separator + "data" + File.separator + "session.obj"))) {
                try (ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                    fos.getChannel().force(true);
                    oos.writeObject(this);
                    fos.flush();
                    // The sync runs after writeObject and asks the OS to commit the file contents
                    // to the storage device.
                    fos.getFD().sync();
                }
            }
        } catch (Exception ex) {
            log.setAdditivity(false);
            log.error(ex, ex);
        }
    }

}
