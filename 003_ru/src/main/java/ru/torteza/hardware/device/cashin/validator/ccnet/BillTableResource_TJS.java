/*
 * Builds a fixed map from validator bill codes 0 to 8 to TJS banknotes of 1, 3, 5, 10, 20, 50,
 * 100, 200 and 500. The units are looked up once in the TJS cash scheme and returned through
 * getBillTable.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_TJS implements BillTableProvider {

    private final Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_TJS() {
        CashSchemeRegistry scheme = CashSchemeRegistry.forCurrency("TJS");
        table.put(0, scheme.findBanknote(new Sum(1.)));
        // The nominal here is 3, so code 1 is not 2 as in some of the other tables.
        table.put(1, scheme.findBanknote(new Sum(3.)));
        table.put(2, scheme.findBanknote(new Sum(5.)));
        table.put(3, scheme.findBanknote(new Sum(10.)));
        table.put(4, scheme.findBanknote(new Sum(20.)));
        table.put(5, scheme.findBanknote(new Sum(50.)));
        table.put(6, scheme.findBanknote(new Sum(100.)));
        table.put(7, scheme.findBanknote(new Sum(200.)));
        table.put(8, scheme.findBanknote(new Sum(500.)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Every call returns the same mutable map, so changes made by a caller stay in this table.
        return table;
    }
}
