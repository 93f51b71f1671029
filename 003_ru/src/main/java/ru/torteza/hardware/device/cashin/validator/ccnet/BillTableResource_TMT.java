/*
 * Builds a fixed map from TMT validator bill codes to banknotes from the TMT cash scheme, looked
 * up once in the constructor. Code 0 is 1, and codes 2 to 6 are 5 to 100. Code 1 has no entry, so
 * looking it up gives null.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_TMT implements BillTableProvider {

    private final Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_TMT() {
        CashSchemeRegistry scheme = CashSchemeRegistry.forCurrency("TMT");
        table.put(0, scheme.findBanknote(new Sum(1.)));
        table.put(2, scheme.findBanknote(new Sum(5.)));
        table.put(3, scheme.findBanknote(new Sum(10.)));
        table.put(4, scheme.findBanknote(new Sum(20.)));
        table.put(5, scheme.findBanknote(new Sum(50.)));
        table.put(6, scheme.findBanknote(new Sum(100.)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Every call returns the same mutable map, not a copy.
        return table;
    }
}
