package ru.torteza.hdw.dev.cpd.driver;

import org.slf4j.Logger;

import ru.ralriro.model.hardware.DeviceId;
import ru.torteza.hdw.dev.cpd.CashBoxSource;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.cash.CashBox;
import ru.torteza.storage.cash.CashStorage;
import ru.torteza.storage.cash.DefaultCashStore;
import ru.torteza.storage.io.StorageIo;

public abstract class MultiBoxSerialDriver extends SerialCashInDriver
        implements CashBoxSource
{
    private final Logger logger3;

    public MultiBoxSerialDriver(DeviceId deviceId, SerialPort port,
                                StorageIo io, Logger logger)
    {
        super(deviceId, port, io, logger);
        this.logger3 = logger;
    }

    /**
     * Box 0 is always the base box from createBox, and boxes from createBoxes follow from index 1.
     * Box ids given to stackDenomination must count that offset. This runs inside the superclass
     * constructor, before logger3 is set.
     */
    @Override
    protected final DefaultCashStore createStore(StorageIo in)
    {
        String title = getDeviceId().toString();
        CashStorage store = new CashStorage(in, title);

        CashBox[] inner = createBoxes(store);
        CashBox[] boxes = new CashBox[1 + inner.length];
        boxes[0] = createBox(store);
        for (int i = 0; i < inner.length; i++) {
            boxes[i + 1] = inner[i];
        }
        return new DefaultCashStore(title, boxes, store);
    }

    protected abstract CashBox[] createBoxes(CashStorage store);

    public int getBoxCapacity()
    {
        // A fixed capacity for each box.
        return 20;
    }
}
