/*
 * Maps validator bill ids 0 to 6 to the Romanian leu banknote units that the RON cash scheme
 * returns for 1, 5, 10, 50, 100, 200 and 500. The map is built once in the constructor and handed
 * out by getBillTable.
 */
package ru.torteza.hardware.device.cashin.validator.mdbwafer;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

/**
 * Table resource with romanian lei currency.
 */
public class BillTableResource_RON implements BillTableProvider {
    private final Map<Integer, CashUnit> table;

    public BillTableResource_RON() {
        table = new HashMap<>();

        CashSchemeRegistry cf = CashSchemeRegistry.forCurrency("RON");

        table.put(0, cf.findBanknote(new Sum(1.0)));
        table.put(1, cf.findBanknote(new Sum(5.0)));
        table.put(2, cf.findBanknote(new Sum(10.0)));
        table.put(3, cf.findBanknote(new Sum(50.0)));
        table.put(4, cf.findBanknote(new Sum(100.0)));
        table.put(5, cf.findBanknote(new Sum(200.0)));
        table.put(6, cf.findBanknote(new Sum(500.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Each call returns the same mutable map instance, so a caller's changes show in later
        // calls.
        return table;
    }

}
