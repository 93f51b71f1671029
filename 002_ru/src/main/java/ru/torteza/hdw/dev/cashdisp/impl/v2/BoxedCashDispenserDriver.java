/*
 * Runs queued payouts for a device whose cash sits in numbered boxes. payout() checks a request on
 * the caller's thread and queues it. run() is the driver thread's loop: it takes one operation at
 * a time and asks CountsVisitor how many each box should give. It then calls beforeDispense and
 * makeDispense, and turns the per-box answer into storage removals, a result for the listener, and
 * reject or jam transfers. Subclasses supply the storage, the device I/O and the handling of
 * rejected or jammed notes; when no operation is waiting, the loop calls checkState instead.
 */
package ru.torteza.hdw.dev.cashdisp.impl.v2;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cashdisp.CashDispenserDescriptor;
import ru.torteza.hdw.dev.cashdisp.OperationDispenseResult;
import ru.torteza.hdw.dev.cashdisp.PayoutBySetOperation;
import ru.torteza.hdw.dev.cashdisp.PayoutException;
import ru.torteza.hdw.dev.cashdisp.boxed.BoxDispense;
import ru.torteza.hdw.dev.cashdisp.boxed.BoxedOperation;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.cash.BoxId;
import ru.torteza.storage.cash.InternalStorage;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.Transfer;
import ru.torteza.storage.io.Serializator;

public abstract class BoxedCashDispenserDriver extends BaseCashDispenserDriver {

    /**
     * payout() fills the operations queue from any calling thread, and only run() drains it;
     * because the deque is unbounded, add() returns at once without blocking.
     */
    private final SerialPort port;
    private final BlockingQueue<BoxedOperation> operations;

    @Override
    public void payout(final PayoutBySetOperation payout) throws PayoutException {
        if (payout == null) throw new NullPointerException("PayoutBySetOperation is null");
        checkAlive();
        // A set over the limit is refused before anything is queued, so the driver thread never
        // sees it.
        checkDispensingSet(payout.getCounts());

        log.info("========================================================");
        log.info("Begin payout by set, requested counts: " + payout.getCounts());

        // Only the first currency of the set goes into the queued operation; the listener is
        // called later from run(), not here.
        String[] currencies = payout.getCounts().getCurrencies();
        operations.add(new BoxedOperation(2, payout.getCounts().getCounts(), currencies[0], payout.getListener()));
    }

    private void checkDispensingSet(DenominationSet dispensingSet) throws PayoutException {
        if (dispensingSet == null) throw new NullPointerException("Dispensing set is null");
        // The limit applies to the total count across all denominations: 3 of one and 4 of another
        // make 7, which is refused if the box dispense count is 5.
        if (dispensingSet.getTotalCount() > getMaxDispensePerOperation())
            throw new PayoutException("Maximum number bills/coins for dispensing has been exceeded");
    }

    private final Logger log;

    public BoxedCashDispenserDriver(final DeviceId deviceId, final SerialPort port, final Serializator serializator,
                                    final CashDispenserDescriptor descriptor, final Logger log) {
        super(deviceId, port, serializator, descriptor, log);

        // Only class 0x10 (note subclass) and 0x12 (coin subclass) pass here; each subclass then
        // narrows this to its own class.
        short dc = deviceId.getDeviceClass();
        if (dc != 0x10 && dc != 0x12)
            throw new IllegalArgumentException("Allowable classes 16 18");
        this.port = port;
        this.log = log;

        operations = new LinkedBlockingDeque<>();
    }

    /**
     * A box gives at most the descriptor's dispense count in one operation.
     */
    @Override
    public int getMaxDispensePerOperation() {
        return getDescriptor().getBoxDispenseCount();
    }

    /**
     * The result of a payout is reported once, when the device has answered.
     */
    @Override
    public boolean canNotifyProgress() {
        return false;
    }

    protected abstract InternalStorage getStorage();

    /**
     * This and processJamm turn a box's rejected or jammed count into a transfer, which run()
     * applies to storage after the listener has its result.
     */
    protected abstract Transfer processReject(short boxId, Denomination denomination, int rejectCount);

    protected abstract Transfer processJamm(short boxId, Denomination denomination, int jammCount);

    /**
     * Used by ValidBoxVisitor and SimplePhysicalBox to leave a faulty box out of payouts.
     */
    protected abstract boolean isBoxWorkingProperly(short id);

    /**
     * Called at the start of every loop pass, with or without an operation; an IOException here
     * sends the loop into its connection-error path.
     */
    protected abstract void checkConnection() throws IOException;

    protected abstract void beforeDispense() throws IOException;

    /**
     * Receives counts indexed by box id and must return one BoxDispense per box, which run() reads
     * by the same index.
     */
    protected abstract BoxDispense[] makeDispense(int[] disp) throws IOException, InterruptedException;

    protected abstract void processConnectionError();

    /**
     * Called only on passes where no operation was waiting.
     */
    protected abstract void checkState() throws IOException;

    @Override
    public void run() {
        log.info("Start thread");
        log.info("Device type: " + Thread.currentThread().getName());
        log.info("Serial: " + port.asStr());
        printDispenserInfo();
        try {

            while (!Thread.currentThread().isInterrupted()) {
                BoxedOperation op = null;
                try {
                    // The 500 ms timeout wakes the loop at least twice a second, so connection and
                    // state checks run even when idle. op is set before checkConnection, so a
                    // connection failure still ends a dequeued operation's listener.
                    op = operations.poll(500, TimeUnit.MILLISECONDS);
                    checkConnection();
                    if (op != null) {
                        log.info("Process payout operation");
                        //calculate counts
                        CountsVisitor countsVisitor = new CountsVisitor(op.getCounts(), getMaxDispensePerOperation(), this, log);
                        for (Box box : getStore()) countsVisitor.visit(box);

                        Map<Short, Dispense> reqDispense = countsVisitor.getCounts();
                        // No valid box held any requested denomination, so nothing is sent to the
                        // device and the loop goes on to the next pass.
                        if (reqDispense.isEmpty()) {
                            notifyProblem("Empty payout");
                            op.getListener().onBegin();
                            continue;
                        }
                        beforeDispense();
                        // Box ids match array indexes here, so unrequested boxes get 0: four boxes
                        // with only box 1 asked for 3 give [0, 3, 0, 0]. The Short.MAX_VALUE bound
                        // keeps the short index from overflowing.
                        int[] disp = new int[getDescriptor().getBoxCount()];
                        for (short i = 0; i < disp.length && i < Short.MAX_VALUE; i++)
                            disp[i] = reqDispense.get(i) != null ? reqDispense.get(i).getCount() : 0;
                        log.info("Start dispense...");
                        BoxDispense[] res = makeDispense(disp);

                        //process dispending result
                        Map<BoxId, DenominationSet> result = new TreeMap<>();
                        log.info("Result: ");
                        List<Transfer> transfers = new LinkedList<>();
                        for (short boxIndex = 0; boxIndex < res.length && boxIndex < Short.MAX_VALUE; boxIndex++) {
                            BoxDispense boxDispense = res[boxIndex];
                            log.info("    " + boxIndex + " required=" + disp[boxIndex] + "->" + boxDispense);
                            Dispense dispense = reqDispense.get(boxIndex);
                            // Boxes that were not in the request are only logged; their reported
                            // counts are not applied.
                            if (dispense != null) {
                                if (disp[boxIndex] < boxDispense.getLeaveCount())
                                    notifyProblem("Error on dispencing, box:" + boxIndex + " requested:" + disp[boxIndex] + ", result:" + boxDispense);

                                if (boxDispense.getGiveCount() > 0) {
                                    log.info("Remove give counts, box: " + boxIndex + ", den=" + dispense.getDenomination() + ", " + boxDispense.getGiveCount());
                                    // Only the count actually given leaves storage; the result is
                                    // keyed by a BoxId built from the device class, the device
                                    // number and the box index.
                                    getStorage().remove(boxIndex, dispense.getDenomination(), boxDispense.getGiveCount());
                                    if (boxDispense.getGiveCount() > 0)
                                        result.put(new BoxId(getDeviceId().getDeviceClass(), getDeviceId().getNumber(), boxIndex),
                                                new DenominationSet(dispense.getDenomination(), boxDispense.getGiveCount()));
                                }
                                if (boxDispense.getRejectCount() > 0)
                                    transfers.add(processReject(boxIndex, dispense.getDenomination(), boxDispense.getRejectCount()));

                                if (boxDispense.getJammCount() > 0)
                                    transfers.add(processJamm(boxIndex, dispense.getDenomination(), boxDispense.getJammCount()));
                            }
                        }
                        // The listener gets the result before the reject and jam transfers are
                        // applied to storage.
                        op.getListener().onResult(new OperationDispenseResult(result));
                        getStorage().transfer(transfers);
                    } else
                        checkState();
                    // Reached only when the pass ended without an exception.
                    onSuccess();
                } catch (IOException ex) {
                    // An IOException anywhere in the pass ends the current operation's listener.
                    // The subclass and the base then react to the error, and the loop pauses
                    // before its next pass.
                    if (op != null) {
                        log.info("Error, notify operation");
                        op.getListener().onEnd();
                    }
                    processConnectionError();
                    onError(ex);
                    pauseWithJitter(500, 500);
                } catch (IllegalStateException ex) {
                    if (op != null)
                        op.getListener().onEnd();
                }
            }
        } catch (InterruptedException ex) {
            // An InterruptedException from poll or makeDispense stops the loop; the flag is set
            // again so the thread's owner can still see it.
            Thread.currentThread().interrupt();
        }
        log.info("Stop thread");
    }

    private void checkAlive() throws PayoutException {
        if (!Thread.currentThread().isAlive()) {
            throw new PayoutException("Driver is malfunction, thread must be run");
        }
        // Refuses new payouts while the driver is not operable, naming its current state.
        if (!isOperable()) {
            throw new PayoutException("Driver is malfunction, wrong state: " + getState());
        }
    }

}
