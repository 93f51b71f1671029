/*
 * Maps the bill index that the validator reports for this currency to a banknote unit. The driver
 * looks up the index from a bill event and checks the returned CashUnit against cash storage
 * before it accepts the bill.
 */
package ru.torteza.hardware.device.cashin.validator.mdb;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.Sum;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_CRC implements BillTableProvider {
	/**
	 * Filled once in the constructor, and every call to getBillTable returns this same map
	 * instance.
	 */
	private final Map<Integer, CashUnit> table;
	public BillTableResource_CRC() {
		table = new HashMap<Integer, CashUnit>();

		// Indexes 0 to 5 rise with the denomination, from 1000 to 50000. The driver returns any
		// bill whose index has no entry here.
		final CashSchemeRegistry scheme = CashSchemeRegistry.forCurrency("CRC");
		table.put(0x00, scheme.findBanknote(new Sum(1000.00)));
		table.put(0x01, scheme.findBanknote(new Sum(2000.00)));
		table.put(0x02, scheme.findBanknote(new Sum(5000.00)));
		table.put(0x03, scheme.findBanknote(new Sum(10000.00)));
		table.put(0x04, scheme.findBanknote(new Sum(20000.00)));
		table.put(0x05, scheme.findBanknote(new Sum(50000.00)));
	}

	@Override
	public Map<Integer, CashUnit> getBillTable() {
		return table;
	}
}
