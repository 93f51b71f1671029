/*
 * Builds a fixed map from validator bill codes 0 to 6 to PHP banknotes of 10, 20, 50, 100, 200,
 * 500 and 1000. The units are looked up once in the PHP cash scheme when the object is created and
 * returned through getBillTable.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_PHP implements BillTableProvider {

    /**
     * Values are whatever findBanknote returned, stored without a check.
     */
    private final Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_PHP() {
        CashSchemeRegistry scheme = CashSchemeRegistry.forCurrency("PHP");
        table.put(0, scheme.findBanknote(new Sum(10.)));
        table.put(1, scheme.findBanknote(new Sum(20.)));
        table.put(2, scheme.findBanknote(new Sum(50.)));
        table.put(3, scheme.findBanknote(new Sum(100.)));
        table.put(4, scheme.findBanknote(new Sum(200.)));
        table.put(5, scheme.findBanknote(new Sum(500.)));
        table.put(6, scheme.findBanknote(new Sum(1000.)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Every call returns the same mutable instance.
        return table;
    }
}
