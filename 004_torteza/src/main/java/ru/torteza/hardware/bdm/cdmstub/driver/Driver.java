package ru.torteza.hardware.bdm.cdmstub.driver;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cashdisp.CashDispenserDescriptor;
import ru.torteza.hdw.dev.cashdisp.boxed.BoxDispense;
import ru.torteza.hdw.dev.cashdisp.impl.v2.BoxedNoteDispenserDriver;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

/**
 * Dispenser stub: connection and error handling do nothing, the state is always working, every box
 * reports as working, and each box gives all that is asked of it.
 */
public class Driver extends BoxedNoteDispenserDriver
{
    public Driver(String type, SerialPort port, Serializator storage, CashDispenserDescriptor descriptor, Logger log)
    {
        super(new DeviceId((short)16, type, (short)0), port, storage, descriptor, log);
    }

    @Override
    protected void checkConnection() throws IOException
    {
        // emty
    }

    @Override
    protected void checkState() throws IOException
    {
        setStateCode(0);
    }

    @Override
    protected void processConnectionError()
    {
        // emty
    }

    @Override
    protected BoxDispense[] makeDispense(int[] sumPerBox) throws IOException
    {
        BoxDispense[] res = new BoxDispense[sumPerBox.length];
        for (int i = 0; i < sumPerBox.length; i++)
            res[i] = new BoxDispense(sumPerBox[i], sumPerBox[i], 0, 0);
        return res;
    }

    @Override
    protected boolean isBoxWorkingProperly(short boxId)
    {
        return true;
    }
}
