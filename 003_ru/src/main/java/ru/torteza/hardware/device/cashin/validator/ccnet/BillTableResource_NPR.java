/*
 * Builds a fixed map from validator bill codes 0 to 5 to NPR banknotes, looked up once in the NPR
 * cash scheme, and returns it through getBillTable. There is no 200 note, so code 4 is 500 and
 * code 5 is 1000.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_NPR implements BillTableProvider {

    private final Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_NPR() {
        CashSchemeRegistry scheme = CashSchemeRegistry.forCurrency("NPR");
        table.put(0, scheme.findBanknote(new Sum(10.)));
        table.put(1, scheme.findBanknote(new Sum(20.)));
        table.put(2, scheme.findBanknote(new Sum(50.)));
        table.put(3, scheme.findBanknote(new Sum(100.)));
        table.put(4, scheme.findBanknote(new Sum(500.)));
        table.put(5, scheme.findBanknote(new Sum(1000.)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Every call returns the same mutable map, so changes made by a caller stay in this table.
        return table;
    }
}
