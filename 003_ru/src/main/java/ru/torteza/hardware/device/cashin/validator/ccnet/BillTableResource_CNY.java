/*
 * Builds a fixed map from validator bill codes 0 to 6 to CNY banknotes of 1, 2, 5, 10, 20, 50 and
 * 100, looked up once in the CNY cash scheme when the object is created, and returns it through
 * getBillTable.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_CNY implements BillTableProvider {

    /**
     * Values are whatever findBanknote returned for each nominal, stored without a check.
     */
    private final Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_CNY() {
        CashSchemeRegistry scheme = CashSchemeRegistry.forCurrency("CNY");
        table.put(0, scheme.findBanknote(new Sum(1.)));
        table.put(1, scheme.findBanknote(new Sum(2.)));
        table.put(2, scheme.findBanknote(new Sum(5.)));
        table.put(3, scheme.findBanknote(new Sum(10.)));
        table.put(4, scheme.findBanknote(new Sum(20.)));
        table.put(5, scheme.findBanknote(new Sum(50.)));
        table.put(6, scheme.findBanknote(new Sum(100.)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Every call returns the same mutable map, so changes made by a caller stay in this table.
        return table;
    }
}
