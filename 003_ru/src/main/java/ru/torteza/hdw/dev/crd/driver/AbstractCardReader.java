/*
 * Base class for card reader drivers built around a small card-state machine. The constructors
 * create, but do not start, a driver thread that runs this object and a second thread for a
 * TaskWorker. run executes the subclass's runLoop and closes the port when the loop ends. Every
 * state change goes through the synchronized applyUnstableFlag, which logs it, queues a
 * CardStateNotifier on the task bus through pauseRandom, and drives states 3 and 5 back to 0.
 * setCardStateListener and initialize switch the running flag on and off, while getTrackReader and
 * beginSession both require state 2.
 */
package ru.torteza.hdw.dev.crd.driver;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.TaskWorker;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.dev.crd.ApduChannel;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.CardReaderIdentity;
import ru.torteza.hdw.dev.crd.CardReaderMessages;
import ru.torteza.hdw.dev.crd.CardReaderProvider;
import ru.torteza.hdw.dev.crd.CardStateListener;
import ru.torteza.hdw.dev.crd.TrackReader;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.SerialPortInfo;

public abstract class AbstractCardReader extends BaseDevice implements Runnable, CardReader, CardReaderProvider {

    private final DeviceId deviceId;
    /**
     * Exchanges with managed device (if any)
     */
    private final SerialPort port;
    /**
     * Runs the CardStateNotifier tasks that pauseRandom submits; it is the Runnable of the second
     * thread in threads.
     */
    private final TaskWorker taskBus;
    /**
     * Holds the driver thread first and the task-bus thread second. getThreads hands out this live
     * list.
     */
    private final List<Thread> threads;
    /**
     * The state of card
     */
    protected volatile int cardState = 0;
    /**
     * The manager's listener of a reader's events
     */
    protected CardStateListener cardStateListener;
    /**
     * Never assigned in this class. getTrackReader returns it only in state 2.
     */
    protected TrackReader cardData;
    protected ApduChannel cardInfo;
    /**
     * Are we currently running actively?
     */
    protected volatile boolean running;
    protected Logger log;
    private boolean closed;

    public AbstractCardReader(DeviceId deviceId, SerialPort port, String baseDrvVersion, Logger log) {
        super(deviceId, baseDrvVersion, log);
        this.deviceId = deviceId;
        this.port = port;
        this.log = log;
        threads = new LinkedList<Thread>();
        threads.add(new Thread(this, "drv(" + deviceId.getType() + ")"));
        taskBus = new TaskWorker(log);
        threads.add(new Thread(taskBus, "DriverTaskBus"));

    }

    public AbstractCardReader(DeviceId deviceId, String baseDrvVersion, Logger log) {
        super(deviceId, baseDrvVersion, log);
        this.deviceId = deviceId;
        this.port = null;
        this.log = log;
        threads = new LinkedList<Thread>();
        threads.add(new Thread(this, "drv(" + deviceId.getType() + ")"));
        taskBus = new TaskWorker(log);
        threads.add(new Thread(taskBus, "DriverTaskBus"));
        running = false;
    }

    /**
     * Takes the high nibble of atr[1]. If its 0x08 bit is clear, the result is 0. Otherwise the
     * index is one plus the number of set bits in the nibble, and the low nibble of that byte is
     * returned. For atr[1] = 0xB0 the nibble is 1011, three bits are set, the index is 4 and the
     * result is atr[4] & 0x0f. atr must reach that index, or an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    public static int readAtrHistoryNibble(byte[] atr) {
        int hT0 = (atr[1] & 0xff) >> 4;
        if ((hT0 & 0x08) != 0) {
            int count = 1;
            for (int i = 8; i > 0; i = i >> 1)
                if ((hT0 & i) > 0) count++;
            return (atr[count] & 0x0f);
        }
        return 0;
    }

    @Override
    public final TrackReader getTrackReader() {
        // Only state 2 allows this call; any other state throws IllegalStateException with the
        // text for the current state.
        if (cardState != 2) {
            throw new IllegalStateException("The operation is not allowed in the  " + CardReaderMessages.stateMessage(cardState));
        }
        return cardData;
    }

    @Override
    public final int getStatus() {
        return cardState;
    }

    /**
     * Включает устройство на прием. Начинает активное ожидание карт.
     *
     * @param cardStateListener - слушатель событий
     */
    @Override
    public final void setCardStateListener(CardStateListener cardStateListener) {
        log.info("Device is enable");
        // Calling this a second time without initialize in between throws.
        if (running) {
            throw new IllegalStateException("Device is already on");
        }
        this.cardStateListener = cardStateListener;
        running = true;
        // Queues a notification of the current state, so the new listener learns it without
        // waiting for a change.
        pauseRandom(cardState);
    }

    /**
     * Отключает до очередного включения.
     */
    @Override
    public final void initialize() {
        // Only clears running. The listener stays set, and applyUnstableFlag keeps notifying it of
        // state changes.
        if (!running) {
            throw new IllegalStateException("Device is already off");
        }
        running = false;
    }

    /**
     * Ejects the card.
     */
    @Override
    public synchronized void beginSession() throws CardReaderException {
        // Only state 2 may continue. The state then moves to 4, where applyUnstableFlag ignores a
        // request for 1 and turns a request for 0 into 5 followed by 0.
        if (cardState != 2) {
            throw new IllegalStateException("The card can not be ejected from the " + CardReaderMessages.stateMessage(cardState));
        }
        applyUnstableFlag(4);
    }

    @Override
    public final CardReader getCardReader() {
        return this;
    }

    @Override
    public final List<Thread> getThreads() {
        return threads;
    }

    @Override
    public void release() {
        log.info("Device release");
        // Unlike initialize, this never throws. Clearing the listener also silences notifications
        // that are still queued, because CardStateNotifier reads the listener only when it runs.
        running = false;
        cardStateListener = null;
    }

    @Override
    public final boolean isReady() {
        return running;
    }

    /**
     * General code of driver's thread
     */
    @Override
    public final void run() {
        log.info("Start cardreader driver");
        log.info("Thread ID: " + Thread.currentThread().getId());
        if (port != null) {
            log.info("Port: " + SerialPortInfo.describe(port));
        }
        log.info("Driver: " + deviceId.getType() + ", number: " + deviceId.getNumber());
        try {
            // The thread ends when runLoop returns or is interrupted. The interrupt flag is then
            // restored, and the port, if there is one, is closed.
            runLoop();
        } catch (InterruptedException e1) {
            Thread.currentThread().interrupt();
        }
        if (port != null) port.close();
        log.info("Stop thread");
    }

    protected abstract void runLoop() throws InterruptedException;

    /**
     * Adds a thread to the driver's thread list.
     *
     * @param thread the thread to add
     */
    private void addThread(Thread thread) {
        if (thread == null) {
            throw new NullPointerException("Thread is null");
        }
        threads.add(thread);
    }

    /**
     * Sets the state of card. Thread safe.
     *
     * @param state the state of card
     */
    protected final synchronized void applyUnstableFlag(int state) {
        // While in state 4, a request for 1 is dropped without a notification.
        if (cardState == 4 && state == 1) {
            return;
        }
        // While in state 4, a request for 0 goes through 5, so the listener sees 5 and then 0
        // rather than a direct 0.
        if (cardState == 4 && state == 0) {
            applyUnstableFlag(5);
            return;
        }
        // A request for the current state does nothing and sends no notification. For example, 2
        // then 3 logs 2->3 and queues 3, and the recursive call then logs 3->0 and queues 0. The
        // monitor is reentrant, so these recursive calls do not block.
        if (cardState != state) {
            log.info("CARD STATE IS CHANGE: " + CardReaderMessages.stateMessage(cardState) + "->" + CardReaderMessages.stateMessage(state));
            cardState = state;
            // Generate the notification about reader on changing state
            pauseRandom(cardState);
            // States 3 and 5 are transient: return to the initial state
            if (cardState == 3 || cardState == 5) {
                applyUnstableFlag(0);
            }
        }
    }

    /**
     * Queues a notification of the listener about the card state.
     *
     * @param state the state of card
     */
    private void pauseRandom(int state) {
        // Each call queues a new task that holds its own copy of the given state, so a later
        // change to cardState does not alter what that task reports.
        CardStateNotifier cardNotifier;
        cardNotifier = new CardStateNotifier(state);
        taskBus.submit(cardNotifier);
    }

    protected final DeviceInfo createDeviceInfo() {
        DeviceInfo di = new DeviceInfo(deviceId.getDeviceClass(), deviceId.getType());
        // The port description is added only for readers built with a port.
        if (port != null) {
            di.setPort(SerialPortInfo.describe(port));
        }
        return di;
    }

    @Override
    public final CardReaderIdentity getIdentity() {
        return null;
    }

    /**
     * Task run by taskBus. It reads the outer reader's listener at run time, so a listener cleared
     * or replaced in the meantime decides who, if anyone, is called.
     */
    final class CardStateNotifier implements Runnable {

        private final int state;
        private AbstractCardReader driver;

        public CardStateNotifier(int state) {
            this.driver = AbstractCardReader.this;
            this.state = state;
            log.info("Create notification task");
        }

        @Override
        public final void run() {
            driver.log.info("Execute notification task.");
            driver.log.info("  State: " + CardReaderMessages.stateMessage(state));
            driver.log.info("  tCardStateListener: " + (driver.cardStateListener != null));
            if (driver.cardStateListener != null) {
                driver.cardStateListener.onCardState(state);
            }
        }

        @Override
        public final String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("CardStateNotifier{");
            sb.append("state=").append(state);
            sb.append('}');
            return sb.toString();
        }
    }

}
