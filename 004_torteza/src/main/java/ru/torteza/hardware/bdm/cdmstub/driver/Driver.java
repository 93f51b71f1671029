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
 * Dispenser stub: connection, state and error handling do nothing, every box reports as working,
 * and a dispense request yields no box dispenses.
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
        // emty
    }

    @Override
    protected void processConnectionError()
    {
        // emty
    }

    @Override
    protected BoxDispense[] makeDispense(int[] sumPerBox) throws IOException
    {
        // Always an empty array, never null, whatever sums are requested.
        return new BoxDispense[0];
    }

    @Override
    protected boolean isBoxWorkingProperly(short boxId)
    {
        return true;
    }
}
