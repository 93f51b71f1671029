/*
 * Drives a note dispenser (class 0x10) on the boxed payout loop. createStores sets up the
 * dispensing boxes followed by one reject box and one jam box, and processReject and processJamm
 * move notes from a dispensing box into those two. Before each dispense, beforeDispense gathers
 * the note dimensions of each valid box through DimensionVisitor. It passes them to
 * updateDimensions only when they have changed since the last time.
 */
package ru.torteza.hdw.dev.cashdisp.impl.v2;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.Dimensions2;
import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cashdisp.CashDispenserDescriptor;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.cash.BaseBox;
import ru.torteza.storage.cash.BaseStore;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.BoxInfo;
import ru.torteza.storage.cash.InternalStorage;
import ru.torteza.storage.cash.Store;
import ru.torteza.storage.cash.Transfer;
import ru.torteza.storage.io.Serializator;

public abstract class BoxedNoteDispenserDriver extends BoxedCashDispenserDriver {

    private final Logger log;
    private Store mainStore;
    private Box rejectBox;
    private Box jammBox;
    private InternalStorage storage;
    /**
     * Holds the dimensions last passed to updateDimensions; it is null until the first dispense.
     */
    private Dimensions2[] prev;

    public BoxedNoteDispenserDriver(final DeviceId deviceId, final SerialPort port, final Serializator serializator,
                                    final CashDispenserDescriptor descriptor, final Logger log) {
        super(deviceId, port, serializator, descriptor, log);

        this.log = log;

        short dc = deviceId.getDeviceClass();
        if (dc != 0x10)
            throw new IllegalArgumentException("Wrong device class " + dc);

        createStores();
    }

    private void createStores() {
        DeviceId did = getDeviceId();
        CashDispenserDescriptor descriptor = getDescriptor();
        storage = createStorage();
        // Two extra slots hold the reject and jam boxes: with 4 dispensing boxes, ids 0-3
        // dispense, 4 is reject and 5 is jam.
        Box[] boxes = new Box[descriptor.getBoxCount() + 2];
        // Dispensing boxes are type 3; the reject (type 4) and jam (type 5) boxes have no physical
        // box, and ValidBoxVisitor skips them.
        for (short i = 0; i < descriptor.getBoxCount(); i++)
            boxes[i] = new BaseBox(i, new BoxInfo(3,
                    descriptor.getBoxCapacity(), 3), storage, new SimplePhysicalBox(this, i, getDescriptor().getBoxDispenseCount()));
        boxes[boxes.length - 2] = rejectBox = new BaseBox((short) (boxes.length - 2), new BoxInfo(4, descriptor.getRejectBoxCapacity(), 13), storage);
        boxes[boxes.length - 1] = jammBox = new BaseBox((short) (boxes.length - 1), new BoxInfo(5, 10, 1), storage);
        mainStore = new BaseStore("CashDispenser." + did.getNumber(), boxes, storage);
    }

    @Override
    public final Store getStore() {
        return mainStore;
    }

    @Override
    protected final InternalStorage getStorage() {
        return storage;
    }

    @Override
    protected final Transfer processReject(short boxId, Denomination denomination, int rejectCount) {
        // The moved count is capped at what storage holds for that box and denomination: with 2
        // stored and 3 rejected, a problem is reported and the transfer carries 2.
        int max = storage.getCount(boxId, denomination);
        log.info("Make transferTo to reject, exist: " + max + ", requested: " + rejectCount);
        if (max < rejectCount)
            notifyProblem("Wrong counts on transferTo to REJECT, exist: " + max + ", requested: " + rejectCount);
        return new Transfer(boxId, rejectBox.getId(), new DenominationSet(denomination, Math.min(rejectCount, max)));
    }

    @Override
    protected final Transfer processJamm(short boxId, Denomination denomination, int jammCount) {
        // The same cap applies as for rejects, but the target is the jam box.
        int max = storage.getCount(boxId, denomination);
        log.info("Make transferTo to jamm, exist: " + max + ", requested: " + jammCount);
        if (max < jammCount)
            notifyProblem("Wrong counts on transferTo to JAMM, exist: " + max + ", requested: " + jammCount);
        return new Transfer(boxId, jammBox.getId(), new DenominationSet(denomination, Math.min(jammCount, max)));
    }

    /**
     * Sends note dimensions only when they differ from the last set sent. prev starts null, so the
     * first call always sends. Boxes without a single valid denomination get Dimensions2.STANDARD.
     */
    @Override
    protected final void beforeDispense() throws IOException {
        DimensionVisitor dimensionVisitor = new DimensionVisitor(this, log);
        // The whole store is visited, including the reject and jam boxes, which the visitor
        // ignores by type; dims covers only the dispensing boxes.
        for (Box box : mainStore) dimensionVisitor.visit(box);
        Dimensions2[] dims = new Dimensions2[getDescriptor().getBoxCount()];
        for (short i = 0; i < dims.length; i++) {
            Dimensions2 dimensions = dimensionVisitor.getResult().get(i);
            dims[i] = dimensions != null ? dimensions : Dimensions2.STANDARD;
        }
        if (!Arrays.equals(dims, prev)) {
            log.info("Update note dimensions: " + Arrays.toString(dims));
            updateDimensions(dims);
            // prev changes only after updateDimensions returns, so if it throws, the same
            // dimensions are sent again on the next dispense.
            prev = dims;
        }
    }

    /**
     * Hook for passing the dimensions on; the default does nothing, and an IOException thrown from
     * it reaches run()'s connection-error path.
     */
    protected void updateDimensions(Dimensions2[] dims) throws IOException {

    }

}
