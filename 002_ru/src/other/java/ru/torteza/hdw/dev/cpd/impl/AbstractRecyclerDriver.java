/*
 * Adds payout to the acceptor driver. The store is built from the cash-in box at index 0 followed
 * by the recycle boxes the subclass supplies. Payout requests are checked against the store's
 * payout set and then only queued on the shared operations queue, not dispensed here.
 */
package ru.torteza.hdw.dev.cpd.impl;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cashdisp.PayoutBySetOperation;
import ru.torteza.hdw.dev.cashdisp.PayoutException;
import ru.torteza.hdw.dev.cpd.CashOutModule;
import ru.torteza.hdw.dev.cpd.CashProcessingOperation;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.cash.BaseStore;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.InternalStorage;
import ru.torteza.storage.io.Serializator;

public abstract class AbstractRecyclerDriver extends AbstractAcceptorDriver
    implements CashOutModule {
    
    private final Logger log;

    public AbstractRecyclerDriver(DeviceId deviceId, SerialPort port, Serializator serializator, Logger log) {
        super(deviceId, port, serializator, log);
        this.log = log;
    }

    @Override
    protected final BaseStore createStore(Serializator serializator) {
        String title = getDeviceId().toString();
        InternalStorage storage = new InternalStorage(serializator, title); 
        Box[] rbs = createRecycleBoxes(storage);
        // The cash-in box keeps index 0 and recycle boxes move up by one: two recycle boxes give
        // an array of three, with rbs[0] at index 1.
        Box[] boxes = new Box[1 + rbs.length];
        boxes[0] = createCashInBox(storage);
        for(int i=0; i<rbs.length; i++){
            boxes[i+1] = rbs[i];
        }
        return new BaseStore(title, boxes, storage);        
    }
    
    protected abstract Box[] createRecycleBoxes(InternalStorage storage);
    
    @Override
    public void payout(PayoutBySetOperation payoutBySetOperation) throws PayoutException {
        if(payoutBySetOperation == null){
            throw new NullPointerException("PayoutBySetOperation is null");
        }
        if(!isOperable()){
            throw new PayoutException("Device is not operable");
        }
        DenominationSet availability = getStore().getPayoutSet();
        // The whole requested set must be available; on any shortfall both sides are logged and
        // nothing is queued.
        if(! availability.enough(payoutBySetOperation.getCounts())){
            log.error("Insufficient amount");
            log.error("    available: " + availability.getCounts());
            log.error("    requested: " + payoutBySetOperation.getCounts().getCounts());
            throw new PayoutException("Insufficient amount");
        }
        
        // Queuing returns at once, so a successful return means only that the request was
        // accepted, not that it was paid out.
        operations.add(new CashProcessingOperation(payoutBySetOperation));
    }
    
    @Override
    public final CashOutModule getCashOutModule() {
        return this;
    }

    @Override
    public boolean canNotifyProgress() {
        return false;
    }
    
    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getMaxDispensePerOperation() {
        return 10;
    }

    
}
