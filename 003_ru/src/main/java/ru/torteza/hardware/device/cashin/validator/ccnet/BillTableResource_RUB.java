/*
 * Maps RUB validator bill codes to both banknotes and coins from the RUB cash scheme, built once
 * in the constructor and returned through getBillTable. Codes 2 to 7 are notes of 10 to 5000.
 * Codes 8 to 11 are coins of 1, 2, 5 and 10. Codes 12 and 13 are the 200 and 2000 notes. Codes 0
 * and 1 have no entry.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_RUB implements BillTableProvider {

    private final Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_RUB() {
        CashSchemeRegistry scheme = CashSchemeRegistry.forCurrency("RUB");
        table.put(2, scheme.findBanknote(new Sum(10.)));
        table.put(3, scheme.findBanknote(new Sum(50.)));
        table.put(4, scheme.findBanknote(new Sum(100.)));
        table.put(5, scheme.findBanknote(new Sum(500.)));
        table.put(6, scheme.findBanknote(new Sum(1000.)));
        table.put(7, scheme.findBanknote(new Sum(5000.)));
        table.put(12, scheme.findBanknote(new Sum(200.)));
        table.put(13, scheme.findBanknote(new Sum(2000.)));
        // From here on the nominals are resolved with findCoin, so code 11 and code 2 both carry
        // 10 but point to a coin unit and a note unit respectively.
        table.put(8, scheme.findCoin(new Sum(1.)));
        table.put(9, scheme.findCoin(new Sum(2.)));
        table.put(10, scheme.findCoin(new Sum(5.)));
        table.put(11, scheme.findCoin(new Sum(10.)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Every call returns the same mutable map, not a copy.
        return table;
    }
}
