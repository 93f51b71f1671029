/*
 * Drives a coin hopper device (class 0x12) on the boxed payout loop. createStores sets up one
 * dispensing box per descriptor box and no reject or jam boxes, so rejected or jammed coins have
 * nowhere to go and those hooks report a problem and throw. No dimension setup is needed before a
 * dispense.
 */
package ru.torteza.hdw.dev.cashdisp.impl.v2;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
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

public abstract class BoxedCoinDispenserDriver extends BoxedCashDispenserDriver {

    private final Logger log;
    /**
     * Both fields are filled by createStores and returned by getStore and getStorage, which run()
     * and the visitors use.
     */
    protected Store mainStore;
    protected InternalStorage storage;

    public BoxedCoinDispenserDriver(final DeviceId deviceId, final SerialPort port, final Serializator serializator,
                                    final CashDispenserDescriptor descriptor, final Logger log) {
        super(deviceId, port, serializator, descriptor, log);

        this.log = log;

        short dc = deviceId.getDeviceClass();
        if (dc != 0x12)
            throw new IllegalArgumentException("Wrong device class " + dc);

        // createStores runs inside this constructor, so an override of it runs before the
        // subclass's own fields are set.
        createStores();
    }

    protected void createStores() {
        DeviceId did = getDeviceId();
        CashDispenserDescriptor descriptor = getDescriptor();
        storage = createStorage();
        Box[] boxes = new Box[descriptor.getBoxCount()];
        // Every box is type 3, the type ValidBoxVisitor accepts for dispensing; box ids run from 0
        // to boxCount-1, matching the array indexes run() uses.
        for (short i = 0; i < descriptor.getBoxCount(); i++)
            boxes[i] = new BaseBox(i, new BoxInfo(3,
                    descriptor.getBoxCapacity(), 99), storage, new SimplePhysicalBox(this, i, getDescriptor().getBoxDispenseCount()));
        mainStore = new BaseStore("CashDispenser." + did.getNumber(), boxes, storage);
    }

    @Override
    public int getPriority() {
        return 2;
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
        // Any non-zero reject count from the device reaches this method and throws here instead of
        // yielding a transfer.
        notifyProblem("Can't process reject operation on coin hopper");
        throw new UnsupportedOperationException("Can't process reject");
    }

    @Override
    protected final Transfer processJamm(short boxId, Denomination denomination, int jammCount) {
        notifyProblem("Can't process jamm operation on coin hopper");
        throw new UnsupportedOperationException("Can't process jamm");
    }

    @Override
    protected void beforeDispense() {

    }

}
