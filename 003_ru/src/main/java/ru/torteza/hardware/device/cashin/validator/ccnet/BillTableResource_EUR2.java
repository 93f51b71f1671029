/*
 * Uses the same codes and nominals as the EUR table, 2 to 8 for 5 to 500. The units, however, come
 * from the cash scheme registered under "EUR2", so they are that scheme's units and not the EUR
 * ones. Codes 0 and 1 have no entry.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_EUR2 implements BillTableProvider {

    private final Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_EUR2() {
        CashSchemeRegistry scheme = CashSchemeRegistry.forCurrency("EUR2");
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
        // Every call returns the same mutable instance, so changes made by a caller are seen by
        // every later user.
        return table;
    }
}
