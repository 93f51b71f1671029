/*
 * Maps device bill codes 0 to 7 to AED cash units that CashFactory builds from nominals. Code 3
 * yields the 50 unit and code 7 the 1000 unit; codes outside that range have no entry.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_AED implements BillTableResource {

    private final Map<Integer, CashUnit> table = new HashMap<>();

    public BillTableResource_AED() {
        CashFactory cf = CashFactory.getInstance("AED");

        table.put(0, cf.getCashUnitByNominal(new Sum(5.0)));
        table.put(1, cf.getCashUnitByNominal(new Sum(10.0)));
        table.put(2, cf.getCashUnitByNominal(new Sum(20.0)));
        table.put(3, cf.getCashUnitByNominal(new Sum(50.0)));
        table.put(4, cf.getCashUnitByNominal(new Sum(100.0)));
        table.put(5, cf.getCashUnitByNominal(new Sum(200.0)));
        table.put(6, cf.getCashUnitByNominal(new Sum(500.0)));
        table.put(7, cf.getCashUnitByNominal(new Sum(1000.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Returns the internal map itself, so a caller's changes alter this table.
        return table;
    }
}
