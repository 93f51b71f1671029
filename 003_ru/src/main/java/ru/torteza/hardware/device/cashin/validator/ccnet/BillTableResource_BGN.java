/*
 * Builds a fixed map from validator bill codes 1 to 5 to BGN banknotes of 2 to 50, looked up once
 * in the BGN cash scheme, and returns it through getBillTable. Code 0 has no entry, so looking it
 * up in the HashMap gives null.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_BGN implements BillTableProvider {

    private final Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_BGN() {
        CashSchemeRegistry scheme = CashSchemeRegistry.forCurrency("BGN");
        table.put(1, scheme.findBanknote(new Sum(2.)));
        table.put(2, scheme.findBanknote(new Sum(5.)));
        table.put(3, scheme.findBanknote(new Sum(10.)));
        table.put(4, scheme.findBanknote(new Sum(20.)));
        table.put(5, scheme.findBanknote(new Sum(50.)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Every call returns the same mutable instance, not a copy.
        return table;
    }
}
