/*
 * Drives a simulated coin acceptor from events raised by other devices. The three listener
 * callbacks only enqueue tasks: a denomination to stack, a state code, or device info rebuilt with
 * just the type-1 denominations. _run, the driver's worker loop, takes the tasks off the shared
 * queue one at a time and applies them through the base class's stack, setStateCode and
 * updateInfo. Because of this queue, callers' threads never touch the driver state directly, and
 * the tasks are applied in arrival order.
 */
package ru.torteza.hdw.dev.cpd.vrt;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cpd.ExtraAcceptorListener;
import ru.torteza.hdw.dev.cpd.SimpleCashInfo;
import ru.torteza.hdw.dev.cpd.impl.AbstractAcceptorDriver;
import ru.torteza.hdw.handling.CashInfo;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;
import ru.torteza.storage.io.Serializator;

public class VirtualCoinDriver extends AbstractAcceptorDriver
    implements ExtraAcceptorListener, DeviceStateListener, DeviceInfoListener{

    private final Logger log;

    /**
     * Unbounded FIFO shared by the listener threads, which add to it, and the worker loop, which
     * drains it; add never blocks and never fails for lack of room.
     */
    private BlockingQueue<VirtualTask> queue = new LinkedBlockingDeque<>();

    public VirtualCoinDriver(Serializator serializator, Logger log) {
        // Fixed device id (short 4, "cashcode") with null for the second base-class argument.
        super(new DeviceId((short) 4, "cashcode"), null, serializator, log);
        this.log = log;
    }


    @Override
    protected int getCashInBoxCapacity() {
        // Constant box capacity handed to the base class; nothing here counts coins against it.
        return 1000;
    }

    @Override
    protected void _run() throws InterruptedException {
        // Polling with a 10-second timeout instead of take() lets the loop wake up and recheck the
        // interrupt flag even when no task arrives; an interrupt during the poll throws
        // InterruptedException out of _run.
        while (!Thread.currentThread().isInterrupted()) {
            VirtualTask vt = queue.poll(10, TimeUnit.SECONDS);
            if (vt != null) {
                log.info("Process " + vt);
                vt.process();
            }
        }
    }

    @Override
    public void onExtraDenomination(Denomination denomination) {
        queue.add(new DenominationTask(denomination));
    }

    @Override
    public void onState(DeviceState state) {
        // Collapses the source state to two codes: 0 when isOk() is true, -7 otherwise.
        if (state.isOk())
            queue.add(new StateTask(0));
        else
            queue.add(new StateTask(-7));
    }

    @Override
    public void onDeviceInfo(DeviceInfo info) {
        // A fresh SimpleCashInfo is built on each call, so a null source CashInfo or null
        // denomination list yields info with no denominations instead of an error.
        SimpleCashInfo ci = new SimpleCashInfo();
        CashInfo main = info.getCashInfo();
        if (main != null && main.getDenominations() != null) {
            for (Denomination den: main.getDenominations()) {
                // keep only coin denominations
                if (den.getType() == 1)
                    ci.addDenomination(den);
            }
        }

        DeviceInfo di = createDeviceInfo("Soft-logic", "virtual", "1.0.0", ci);
        queue.add(new DeviceInfoTask(di));
    }

    class DenominationTask implements VirtualTask {
        private Denomination denomination;

        public DenominationTask(Denomination denomination) {
            this.denomination = denomination;
        }

        @Override
        public void process() {
            stack(denomination);
        }

        @Override
        public String toString() {
            return "DenominationTask{" + "denomination=" + denomination + '}';
        }
    }

    class StateTask implements VirtualTask {
        private final int state;

        public StateTask(int state) {
            this.state = state;
        }

        @Override
        public void process() {
            setStateCode(state);
        }

        @Override
        public String toString() {
            return "StateTask{" + "state=" + state + '}';
        }
    }

    class DeviceInfoTask implements VirtualTask {
        private final DeviceInfo deviceInfo;

        public DeviceInfoTask(DeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        @Override
        public void process() {
            updateInfo(deviceInfo);
        }

        @Override
        public String toString() {
            return "DeviceInfoTask{" + "deviceInfo=" + deviceInfo + '}';
        }
    }

    /**
     * Unit of work run on the worker thread; process() calls back into the enclosing driver.
     */
    interface VirtualTask {
        void process();
    }
}
