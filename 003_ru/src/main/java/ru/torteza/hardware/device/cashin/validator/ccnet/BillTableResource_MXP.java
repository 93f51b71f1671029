/*
 * Builds a fixed map from validator bill codes 1 to 6 to banknotes of 20 to 1000 from the cash
 * scheme registered under "MXP". The lookups run once, in the constructor, and the map is returned
 * through getBillTable. Code 0 has no entry.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_MXP implements BillTableProvider {

    private final Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_MXP() {
        CashSchemeRegistry scheme = CashSchemeRegistry.forCurrency("MXP");
        table.put(1, scheme.findBanknote(new Sum(20.)));
        table.put(2, scheme.findBanknote(new Sum(50.)));
        table.put(3, scheme.findBanknote(new Sum(100.)));
        table.put(4, scheme.findBanknote(new Sum(200.)));
        table.put(5, scheme.findBanknote(new Sum(500.)));
        table.put(6, scheme.findBanknote(new Sum(1000.)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Every call returns the same mutable map, not a copy.
        return table;
    }
}
