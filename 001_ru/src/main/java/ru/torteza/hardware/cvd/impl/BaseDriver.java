/*
 * Base for card dispenser drivers: the constructor builds the device id, one driver thread named
 * after type and number, and three box specifications from the configuration. Callers hand
 * DispenseOperation objects to dispense, which queues them only while the device is OK and wakes
 * the driver. The thread runs run, which calls onStart, logs the configuration and hands control
 * to the subclass's dispenseLoop, which reports card movement through the notify methods and
 * builds card flows with prepareCard or prepareCardAt. Listeners are kept in insertion order
 * without duplicates and are called on whichever thread invokes a notify method.
 */
package ru.torteza.hardware.cvd.impl;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ralriro.model.hardware.BoxSpecificationDto;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.dev.cvd.BoxFlow;
import ru.torteza.hdw.dev.cvd.CardDispenser;
import ru.torteza.hdw.dev.cvd.CardDispenserDriver;
import ru.torteza.hdw.dev.cvd.CardFlow;
import ru.torteza.hdw.dev.cvd.CardFlowBuilder;
import ru.torteza.hdw.dev.cvd.CardFlowListener;
import ru.torteza.hdw.dev.cvd.CardType;
import ru.torteza.hdw.dev.cvd.DispenseException;
import ru.torteza.hdw.dev.cvd.DispenseOperation;
import ru.torteza.hdw.dev.cvd.DispenserConfiguration;

public abstract class BaseDriver extends BaseDevice implements Runnable, CardDispenser, CardDispenserDriver {
    /**
     * Same fixed logger name as the one handed to the base device.
     */
    protected final Logger logger = LoggerFactory.getLogger("ru.torteza.hardware.cvd.impl.BaseDriver");
    protected final DispenserConfiguration config;
    /**
     * Filled by dispense from caller threads and read by the subclass loop; the queue is
     * unbounded, so add never fails for capacity.
     */
    protected final BlockingQueue<DispenseOperation> operations = new LinkedBlockingQueue<>();
    /**
     * Holds the single thread created in the constructor; it is returned here, not started.
     */
    private final List<Thread> threads = new LinkedList<>();
    private final List<BoxSpecificationDto> boxSpecs = new LinkedList<>();
    /**
     * Notifications reach listeners in the order added, and adding the same listener twice has no
     * effect.
     */
    private final Set<CardFlowListener> cardFlowListeners = new LinkedHashSet<>();

    public BaseDriver(DispenserConfiguration config) {
        super(config.toDeviceId(), "4.1.0", LoggerFactory.getLogger("ru.torteza.hardware.cvd.impl.BaseDriver"));
        this.config = config;
        // Example: type X and number 2 give the thread name "drv(X.2)".
        threads.add(new Thread(this, "drv("+config.getType()+"."+config.getNumber()+")"));
        String cardType = config.getCardType().getType();
        // main box, reject box and the dispensing slot
        boxSpecs.add(new BoxSpecificationDto(0, 0, config.getCapacity().getMain(), cardType, true, true, true, false));
        boxSpecs.add(new BoxSpecificationDto(1, 1, config.getCapacity().getReject(), cardType, false, true, false, true));
        // The slot holds one card, hence capacity 1.
        boxSpecs.add(new BoxSpecificationDto(2, 2, 1, cardType, false, false, false, false));
    }

    @Override
    public CardType getCardType() {
        return config.getCardType();
    }

    @Override
    public List<BoxSpecificationDto> getBoxSpecifications() {
        // The internal list itself is returned, so changes by a caller affect this driver.
        return boxSpecs;
    }

    @Override
    public CardDispenser getDispenser() {
        return this;
    }

    @Override
    public void addListener(CardFlowListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Card flow listener is null");
        }
        logger.info("Add card flow listener");
        cardFlowListeners.add(listener);
    }

    @Override
    public void dispense(DispenseOperation operation) throws DispenseException {
        // Size plus one is logged because the operation is not queued yet.
        logger.info("Add new operation to {}: {}, queue size: {} ", getDeviceId(), operation, operations.size()+1);
        // Checked before queueing, so nothing is added for an inoperable device.
        if (!isOk()) {
            throw new DispenseException("The device is not operable");
        }
        operations.add(operation);
        // Waking after the add ensures the loop finds the new operation when it resumes.
        wakeUp();
    }

    @Override
    public List<Thread> getThreads() {
        return threads;
    }

    @Override
    public final void run() {
        onStart();
        logger.info("========================================================================================");
        logger.info("Start card dispenser driver");
        logger.info("Port: {}", config.getPort());
        logger.info("Driver: {}, number: {}", getDeviceId().getType(), getDeviceId().getNumber());
        logger.info("Card type: {}", config.getCardType());
        logger.info("Capacity: {}", config.getCapacity());
        logger.info("Dispensing: {}", config.getDispensing());
        logger.info("===");
        try {
            dispenseLoop();
        } catch (InterruptedException e) {
            logger.info("Interrupted");
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            logger.error("Unexpected driver stop", t);
            notifyProblem(t.getMessage());
            setStateCode(-7);
        }
        logger.info("Stop driver");
    }

    /**
     * Called on the driver thread before the dispense loop starts.
     */
    protected void onStart() {
    }

    /**
     * Runs on the driver thread after onStart; when it returns or throws, run logs the stop and
     * the thread ends.
     */
    protected abstract void dispenseLoop() throws InterruptedException;

    protected void notifyCardPrepare(CardFlow cardFlow) {
        logger.info("Notify card prepare: {}", cardFlow);
        // A listener that throws stops the remaining listeners and passes the exception to the
        // caller; the same holds for the other two notify methods.
        for (CardFlowListener listener : cardFlowListeners) {
            listener.onIssued(cardFlow);
        }
    }

    protected void notifyCardDispense(CardFlow cardFlow) {
        logger.info("Notify card dispense: {}", cardFlow);
        for (CardFlowListener listener : cardFlowListeners) {
            listener.onTaken(cardFlow);
        }
    }

    protected void notifyCardCapture(CardFlow cardFlow) {
        logger.info("Notify card capture: {}", cardFlow);
        for (CardFlowListener listener : cardFlowListeners) {
            listener.onCaptured(cardFlow);
        }
    }

    protected CardFlow prepareCard(DispenseOperation operation, Integer prepare, Integer dispense) {
        // Always uses position 1, a single card.
        return prepareCardAt(operation, prepare, dispense, 1);
    }

    // moves the given number of cards out of one box and into another
    protected CardFlow prepareCardAt(DispenseOperation operation, Integer prepare, Integer dispense, int position) {
        CardFlowBuilder cardFlowBuilder = new CardFlowBuilder(this, operation);
        // Example: prepare 0, dispense 2, position 1 builds BoxFlow(0, -1) and BoxFlow(2, +1); a
        // null side adds no flow, so only one movement is recorded.
        if (prepare != null) {
            cardFlowBuilder.addBoxFlow(new BoxFlow(prepare, -position));
        }
        if (dispense != null) {
            cardFlowBuilder.addBoxFlow(new BoxFlow(dispense, +position));
        }
        return cardFlowBuilder.build();
    }

}
