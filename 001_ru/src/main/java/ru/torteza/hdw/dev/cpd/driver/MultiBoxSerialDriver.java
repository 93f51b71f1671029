package ru.torteza.hdw.dev.cpd.driver;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cpd.CashBoxSource;
import ru.torteza.hdw.dev.cpd.cashin.CashAcceptorDriver;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.BoxGroup;
import ru.torteza.storage.cash.BoxStorage;
import ru.torteza.storage.io.Serializator;

public abstract class MultiBoxSerialDriver extends CashAcceptorDriver
        implements CashBoxSource
{
    private final Logger logger;

    public MultiBoxSerialDriver(DeviceId deviceId, SerialPort port,
                                Serializator io, Logger logger)
    {
        super(deviceId, port, io, logger);
        this.logger = logger;
    }

    /**
     * Box 0 is always the base box from createBox, and boxes from createBoxes follow from index 1.
     * Box ids given to stackDenomination must count that offset. This runs inside the superclass
     * constructor, before logger is set.
     */
    @Override
    protected final BoxGroup createCashStore(Serializator in)
    {
        String title = getDeviceId().toString();
        BoxStorage store = new BoxStorage(in, title);

        Box[] inner = createBoxes(store);
        Box[] boxes = new Box[1 + inner.length];
        boxes[0] = createBox(store);
        for (int i = 0; i < inner.length; i++) {
            boxes[i + 1] = inner[i];
        }
        return new BoxGroup(title, boxes, store);
    }

    protected abstract Box[] createBoxes(BoxStorage store);

    public int getBoxCapacity()
    {
        // A fixed capacity for each box.
        return 20;
    }
}
