/*
 * A created dispenser device: it exposes its CashDispenser, lets DeviceListener instances
 * subscribe and unsubscribe, and lists the threads it runs.
 */
package ru.torteza.hdw.dev.cashdisp;

import java.util.List;

import ru.torteza.hdw.base.Device;
import ru.torteza.hdw.dev.cpd.CashDispenser;

public interface CashDispenserDevice extends Device
{

    CashDispenser getCpdDevice();

    void addListener(DeviceListener listener);

    void removeListener(DeviceListener listener);

    List<Thread> getThreads();

}
