/*
 * Builds a fixed map from validator bill codes 1 to 6 to KZT banknotes of 200, 500, 1000, 2000,
 * 5000 and 10000. The units are looked up once in the KZT cash scheme and returned through
 * getBillTable. Code 0 has no entry.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_KZT implements BillTableProvider {

    private final Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_KZT() {
        CashSchemeRegistry scheme = CashSchemeRegistry.forCurrency("KZT");
        table.put(1, scheme.findBanknote(new Sum(200.)));
        table.put(2, scheme.findBanknote(new Sum(500.)));
        table.put(3, scheme.findBanknote(new Sum(1000.)));
        table.put(4, scheme.findBanknote(new Sum(2000.)));
        table.put(5, scheme.findBanknote(new Sum(5000.)));
        table.put(6, scheme.findBanknote(new Sum(10000.)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Every call returns the same mutable map, not a copy.
        return table;
    }
}
