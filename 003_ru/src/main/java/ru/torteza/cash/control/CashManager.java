/*
 * Abstract contract for the cash intake manager, with one process-wide instance kept in a static
 * field that setInstance replaces and getInstance returns, null until set. Callers register
 * acceptors, enable intake with limits and allowed units, then call disable to stop the devices
 * and take the filled Keeper.
 */
package ru.torteza.cash.control;

import java.io.File;
import java.util.Set;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.cash.callback.MessageListener;
import ru.torteza.cash.callback.ValueListener;
import ru.torteza.cash.device.CashDeviceBase;
import ru.torteza.cash.unit.CashUnit;

public abstract class CashManager {
	private static CashManager instance;
	
	public abstract int getRejectedCount();
	
	public static CashManager getInstance() {
		return instance;
	}

	public static void setInstance(CashManager defaultInstance) {
		instance = defaultInstance;
	}
	
	private static int FLAG_1 = 0x01;
	private static int FLAG_2 = 0x02;
	private static int FLAG_4 = 0x04;
	
	public abstract void setNotTakeBills(boolean notTakeBills);
	
	public abstract void updateFirmware(File updateFolder, String model,
			MessageListener messageListener);
	
	public abstract void addListener(ValueListener listener);
	public abstract void addAcceptor(CashDeviceBase acceptor);
	
	/**
	 * Short form of the enable below, without fraud settings, value listener or first-unit
	 * minimum.
	 */
	public abstract void enable(Keeper parent, Sum max, Set<CashUnit> cashUnits,
			Set<CashUnit> coinUnits, KeeperListener observer, int deviceMask, boolean notTakeBills);
	public abstract void enable(Keeper parent, Sum max, Set<CashUnit> cashUnits,
            Set<CashUnit> coinUnits, KeeperListener observer, int deviceMask,
            Integer fraudRejectKol, Integer fraudMinNominalNote, Integer fraudTimeout, Boolean fraudNoNeedMin, ValueListener listener, boolean notTakeBills,
            Sum firstMinNominal);
	
	/**
	 * Stops intake and returns the Keeper holding what was collected.
	 */
	public abstract Keeper disable();
	public abstract Keeper getKeeper();

	public abstract void removeListener(ValueListener listener);
}
