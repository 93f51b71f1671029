/*
 * Builds a fixed map from TRY validator bill codes to units from the TRY cash scheme, looked up
 * once in the constructor and returned through getBillTable. Code 1 has no entry.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_TRY implements BillTableProvider {

    private final Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_TRY() {
        CashSchemeRegistry scheme = CashSchemeRegistry.forCurrency("TRY");
        // Code 0 is resolved with findCoin, unlike the other codes here, while codes 2 to 7 are
        // banknotes of 5 to 200.
        table.put(0, scheme.findCoin(new Sum(1.)));
        table.put(2, scheme.findBanknote(new Sum(5.)));
        table.put(3, scheme.findBanknote(new Sum(10.)));
        table.put(4, scheme.findBanknote(new Sum(20.)));
        table.put(5, scheme.findBanknote(new Sum(50.)));
        table.put(6, scheme.findBanknote(new Sum(100.)));
        table.put(7, scheme.findBanknote(new Sum(200.)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Every call returns the same mutable map, not a copy.
        return table;
    }
}
