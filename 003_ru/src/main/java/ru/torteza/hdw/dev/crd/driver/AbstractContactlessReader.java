/*
 * Skeleton of a contactless reader driver. The constructor builds a driver thread that runs this
 * object and a task-bus thread over a TaskWorker, and the owner obtains both through getThreads.
 * The driver thread logs its setup, runs the subclass's runLoop until it returns or is
 * interrupted, and then closes the serial port. setCardStateListener and disable toggle the
 * enabled flag. release clears the listener and marks the object released, after which those
 * methods and isEnabled throw IllegalStateException.
 */
package ru.torteza.hdw.dev.crd.driver;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.TaskWorker;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.dev.crd.contactless.CardReaderDriver;
import ru.torteza.hdw.dev.crd.contactless.CardReaderHandle;
import ru.torteza.hdw.dev.crd.contactless.CardStateListener;
import ru.torteza.hdw.dev.crd.contactless.ContactlessCard;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.SerialPortInfo;

/**
 * Класс представляет скелет драйвера для бесконтактных устройств.
 * <p/>
 * В конструкторе создаются два потока - поток драйвера и шина задач.
 */
public abstract class AbstractContactlessReader
        extends BaseDevice
        implements Runnable, CardReaderDriver, CardReaderHandle {
    private static int CAP_NONE = 0;
    private static int CAP_READ = 0x8;
    private static int CAP_WRITE = 0x18;

    private final DeviceId deviceId;
    /**
     * Обмен с устройством.
     */
    private final SerialPort port;
    private final TaskWorker taskBus;
    private final List<Thread> threads;
    /**
     * Включен ли.
     */
    private volatile boolean enabled;
    private volatile int cardState = 3;
    /**
     * Слушатель событий карты.
     */
    protected CardStateListener cardStateListener;
    private Logger log;
    /**
     * Устройство было освобождено.
     */
    private boolean released;

    protected AbstractContactlessReader(DeviceId deviceId, SerialPort port, String baseDrvVersion, Logger log) {
        super(deviceId, baseDrvVersion, log);
        this.deviceId = deviceId;
        this.port = port;
        this.log = log;

        threads = new LinkedList<Thread>();
        // The threads are only created here; nothing in this class starts them.
        threads.add(new Thread(this, "drv(" + deviceId.getType() + ")"));
        taskBus = new TaskWorker(log);
        threads.add(new Thread(taskBus, "DriverTaskBus"));
    }

    @Override
    public final CardReaderDriver getDriver() {
        return this;
    }

    @Override
    public final List<Thread> getThreads() {
        return threads;
    }

    @Override
    public final void setCardStateListener(CardStateListener cardStateListener) {
        checkNotReleased();

        // Enabling twice without disable in between throws. The listener is stored before the
        // volatile enabled write, so a thread that reads enabled as true also sees the new
        // listener.
        if (enabled) {
            throw new IllegalStateException("Device is already on");
        }
        this.cardStateListener = cardStateListener;
        enabled = true;
    }

    @Override
    public final void disable() {
        checkNotReleased();

        // Disabling an already disabled reader throws. The listener is kept and is cleared only by
        // release.
        if (!enabled) {
            throw new IllegalStateException("Device is already off");
        }
        enabled = false;
    }

    @Override
    public final boolean isEnabled() {
        checkNotReleased();
        return enabled;
    }

    @Override
    public final void release() {
        // A second release also throws, because checkNotReleased runs first. The enabled flag is
        // left as it was.
        checkNotReleased();
        cardStateListener = null;
        released = true;
    }

    @Override
    public void run() {
        log.info("Start cardreader driver");
        if (port != null) {
            log.info("Port: " + SerialPortInfo.describe(port));
        }
        log.info("Driver: " + deviceId.getType() + ", number: " + deviceId.getNumber());

        // An interrupt ends runLoop. The interrupt flag is restored so that code checking the
        // thread can still see it, and the port is closed either way.
        try {
            runLoop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        if (port != null) {
            port.close();
        }
        log.info("Stop thread");
    }

    protected abstract void runLoop() throws InterruptedException;

    private DeviceInfo createDeviceInfo() {
        DeviceInfo di = new DeviceInfo(deviceId.getDeviceClass(), deviceId.getType());
        // The port description is added only when the reader has a port.
        if (port != null) {
            di.setPort(SerialPortInfo.describe(port));
        }
        return di;
    }

    /**
     * Выполняет оповещение слушателей о найденной и активированной карте.
     *
     * @param card присутствующая в поле карта
     */
    private void notifyCardActivated(ContactlessCard card) {
        CardActivationNotifier cardActivateNotifier = new CardActivationNotifier(card);
        taskBus.submit(cardActivateNotifier);
    }

    /**
     * Генерация исключения при вызове методов после выполнения метода release.
     */
    private void checkNotReleased() {
        // Guards every public state method, so each one fails fast once release has run.
        if (released) {
            throw new IllegalStateException("Device was released");
        }
    }

    final class CardActivationNotifier implements Runnable {
        private final ContactlessCard card;
        private AbstractContactlessReader driver;

        public CardActivationNotifier(ContactlessCard card) {
            this.driver = AbstractContactlessReader.this;
            this.card = card;
        }

        @Override
        public final void run() {
        }

        @Override
        public final String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("CardStateNotifier{");
            sb.append("state=").append(card);
            sb.append('}');
            return sb.toString();
        }
    }
}
