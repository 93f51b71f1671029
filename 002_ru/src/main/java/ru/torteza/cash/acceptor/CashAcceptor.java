/*
 * Contract for a payment acceptor: enable it with allowed bill and coin units, disable it, cap the
 * sum, update firmware and expose a DriverControl.
 */
package ru.torteza.cash.acceptor;

import java.io.File;
import java.util.Set;

import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashUnit;

public interface CashAcceptor {
	public void enable(Set<CashUnit> bills, Set<CashUnit> coins);
	public void disable();
	public void setMaxSum(Sum sum);	
    public int getExtraTimeout();
    public void updateFirmware(File updateFolder, String model, UpdateFirmwareListener listener);
    public DriverControl getDriverControl();    
}
