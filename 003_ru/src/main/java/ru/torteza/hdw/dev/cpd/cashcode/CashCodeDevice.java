/*
 * Accepts callbacks for denominations, device state and device info, turns each into a small task
 * on a blocking queue, and runs the tasks one at a time on the thread that executes runLoop.
 * Within this class, processDenomination, setStateCode and updateInfo are reached only from task
 * execute methods. They therefore run on that loop thread in the order the events were queued. The
 * callbacks only enqueue, so they return at once on whatever thread delivers them.
 */
package ru.torteza.hdw.dev.cpd.cashcode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cpd.DenominationListener;
import ru.torteza.hdw.dev.cpd.SimpleCashInfo;
import ru.torteza.hdw.dev.cpd.cashin.CashAcceptorDriver;
import ru.torteza.hdw.handling.CashInfo;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;
import ru.torteza.storage.io.Serializator;

/**
 * Драйвер cashcode: события устройства обрабатываются по очереди в рабочем цикле
 */
public final class CashCodeDevice extends CashAcceptorDriver implements DenominationListener, DeviceInfoListener, DeviceStateListener {
    private final Logger logger;

    /**
     * Shared by the callback threads, which add, and the runLoop thread, which polls; the default
     * capacity is Integer.MAX_VALUE, so add does not block, and the deque is thread-safe without
     * extra locking.
     */
    private BlockingQueue<Task2> taskQueue = new LinkedBlockingDeque<Task2>();

    public CashCodeDevice(Serializator serializator, Logger log) {
        super(new DeviceId((short) 0x4, "cashcode"),null, serializator, log);
        logger = log;
    }

    @Override
    protected final int getBoxNumber() {
        return 1000;
    }

    @Override
    protected final void runLoop() throws InterruptedException {
        // The interrupt flag is checked on each pass. poll also throws InterruptedException if the
        // thread is interrupted while waiting, which leaves through the declared throws clause.
        while (!Thread.currentThread().isInterrupted()) {
            Task2 task;
            // Waits at most 10 seconds so an idle queue still returns to the interrupt check; null
            // only means nothing arrived in time.
            if ((task = this.taskQueue.poll(10, TimeUnit.SECONDS)) != null) {
                // The log text comes from each task's toString.
                logger.info("Process " + task);
                task.execute();
            }
        }
    }

    @Override
    public final void onDenomination(Denomination denomination) {
        this.taskQueue.add(new DenominationTask(denomination));
    }

    @Override
    public final void onState(DeviceState state) {
        // The state is reduced to two codes, 0 when isOk and -7 otherwise; no other detail of
        // DeviceState reaches setStateCode.
        if (state.isOk()) {
            this.taskQueue.add(new StateTask(0));
        } else {
            this.taskQueue.add(new StateTask(-7));
        }
    }

    @Override
    public final void onDeviceInfo(DeviceInfo info) {
        SimpleCashInfo simpleCashInfo = new SimpleCashInfo();
        CashInfo cashInfo;
        // A null CashInfo or a null denomination list leaves simpleCashInfo empty instead of
        // failing.
        if (((cashInfo = info.getCashInfo()) != null) && (cashInfo.getDenominations() != null)) {
            for (final Denomination denomination : cashInfo.getDenominations()) {
                // Only denominations whose getType() is 1 are reported; all others are dropped.
                if (denomination.getType() == 1) {
                    simpleCashInfo.addDenomination(denomination);
                }
            }
        }

        // The three leading strings are constants, so the incoming info contributes only the
        // filtered denominations.
        DeviceInfo deviceInfo = buildDeviceInfo("Example Vendor", "virtual", "1.0.0", simpleCashInfo);
        this.taskQueue.add(new DeviceInfoTask(deviceInfo));
    }

    /**
     * Defers processDenomination to the loop thread.
     */
    final class DenominationTask implements Task2 {
        private CashCodeDevice owner;
        private Denomination denomination;

        public DenominationTask(Denomination denomination) {
            this.owner = CashCodeDevice.this;
            this.denomination = denomination;
        }

        @Override
        public final void execute() {
            owner.processDenomination(this.denomination);
        }

        @Override
        public final String toString() {
            return "DenominationTask{denomination=" + this.denomination + '}';
        }
    }

    /**
     * Defers setStateCode with the 0 or -7 code chosen in onState.
     */
    final class StateTask implements Task2 {
        private final int state;
        private CashCodeDevice owner;

        public StateTask(int state) {
            this.owner = CashCodeDevice.this;
            this.state = state;
        }

        @Override
        public final void execute() {
            owner.setStateCode(this.state);
        }

        @Override
        public final String toString() {
            return "StateTask{state=" + this.state + '}';
        }
    }

    /**
     * Carries a DeviceInfo already built on the callback thread, so only updateInfo runs on the
     * loop thread.
     */
    final class DeviceInfoTask implements Task2 {
        private final DeviceInfo deviceInfo;
        private CashCodeDevice owner;

        public DeviceInfoTask(DeviceInfo deviceInfo) {
            this.owner = CashCodeDevice.this;
            this.deviceInfo = deviceInfo;
        }

        @Override
        public final void execute() {
            owner.updateInfo(this.deviceInfo);
        }

        @Override
        public final String toString() {
            return "DeviceInfoTask{deviceInfo=" + this.deviceInfo + '}';
        }
    }

    /**
     * Unit of work held in taskQueue; in this class execute is called only from runLoop.
     */
    interface Task2 {
        void execute();
    }
}
