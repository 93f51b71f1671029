/*
 * Maps validator bill ids 0 to 5 to the Russian ruble banknote units that the RUB cash scheme
 * returns for 1000 through 50000. The map is built once in the constructor and handed out by
 * getBillTable.
 */
package ru.torteza.hardware.device.cashin.validator.mdbwafer;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

/**
 * Table resource with Russian rubles currency.
 */
public class BillTableResource_RUB implements BillTableProvider {
    private final Map<Integer, CashUnit> table;

    public BillTableResource_RUB() {
        table = new HashMap<>();

        CashSchemeRegistry cf = CashSchemeRegistry.forCurrency("RUB");

        table.put(0, cf.findBanknote(new Sum(1000.0)));
        table.put(1, cf.findBanknote(new Sum(2000.0)));
        table.put(2, cf.findBanknote(new Sum(5000.0)));
        table.put(3, cf.findBanknote(new Sum(10000.0)));
        table.put(4, cf.findBanknote(new Sum(20000.0)));
        table.put(5, cf.findBanknote(new Sum(50000.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Each call returns the same mutable map instance rather than a copy.
        return table;
    }

}
