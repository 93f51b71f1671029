/*
 * Driver-side view of a dispenser: its cash-out module, subscription to box state changes, and the
 * threads that run it.
 */
package ru.torteza.hdw.dev.cashdisp;

import java.util.List;

import ru.torteza.hdw.base.Device;
import ru.torteza.hdw.dev.cpd.CashOutModule;

public interface CashDispenserDriver extends Device {

    CashOutModule getCashOutModule();

    void addBoxStateListener(BoxStateListener listener);

    void removeBoxStateListener(BoxStateListener listener);

    List<Thread> getThreads();

}
