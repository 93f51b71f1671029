/*
 * Turns the acceptor into a recycler that can also pay out: its store keeps the acceptor box at
 * index 0, followed by the subclass's recycler boxes. Payout requests are checked against the
 * store's total and then queued on eventQueue for the driver. A request fails with PayoutException
 * when isOk reports the device inoperable or the stock cannot cover the requested counts.
 */
package ru.torteza.hdw.dev.cpd.cashin;

import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cashdisp.PayoutBySetOperation;
import ru.torteza.hdw.dev.cashdisp.PayoutException;
import ru.torteza.hdw.dev.cpd.CashDispenser;
import ru.torteza.hdw.dev.cpd.OperationHolder;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.BoxStorage;
import ru.torteza.storage.cash.BoxGroup;
import ru.torteza.storage.io.Serializator;

public abstract class PayoutCashAcceptor extends CashAcceptorDriver implements
        CashDispenser {

    private final org.slf4j.Logger log;

    protected PayoutCashAcceptor(DeviceId deviceId, SerialPort port,
            Serializator serializator, org.slf4j.Logger log) {
        super(deviceId, port, serializator, log);
        this.log = log;
    }

    @Override
    protected final BoxGroup createCashStore(Serializator serializator) {
        String title = getDeviceId().toString();
        BoxStorage storage = new BoxStorage(serializator, title);
        Box[] rbs = getRecyclerBoxes();
        Box[] boxes = new Box[1 + rbs.length];
        boxes[0] = createBox(storage);
        for (int i = 0; i < rbs.length; i++) {
            boxes[i + 1] = rbs[i];
        }
        return new BoxGroup(title, boxes, storage);
    }

    protected abstract Box[] getRecyclerBoxes();

    @Override
    public final void addListener(PayoutBySetOperation payoutBySetOperation)
            throws PayoutException {
        // Operability is checked before stock, so an inoperable device fails even when enough
        // notes are present.
        if (!isOk()) {
            throw new PayoutException("Device is not operable");
        }
        // The store total across all boxes is compared with the requested counts; on shortfall
        // both sets are logged and the request is not queued.
        DenominationSet availability = getCashBoxes().getTotal();
        if (!availability.enough(payoutBySetOperation.getCounts())) {
            this.log.error("Insufficient amount");
            this.log.error("    available: "
                    + availability.getCounts());
            this.log.error("    requested: " + payoutBySetOperation
                    .getCounts().getCounts());
            throw new PayoutException("Insufficient amount");
        }
        this.eventQueue.add(new OperationHolder(payoutBySetOperation));
    }

    @Override
    public final CashDispenser getPayout() {
        return this;
    }

    @Override
    public final boolean isBusy() {
        return false;
    }

    @Override
    public final int getCapacity() {
        return 0;
    }

    @Override
    public final int getDispenserState() {
        return 10;
    }
}
