/*
 * Maps device codes 0 to 5 to NPR cash units with nominals 10, 20, 50, 100, 500, 1000. No code
 * maps to 200, so code 4 gives the 500 unit rather than the next step in a 1-2-5 series.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_NPR implements BillTableResource {
    private final Map<Integer, CashUnit> table = new HashMap<>();

    public BillTableResource_NPR() {
        CashFactory cf = CashFactory.getInstance("NPR");

        table.put(0, cf.getCashUnitByNominal(new Sum(10.0)));
        table.put(1, cf.getCashUnitByNominal(new Sum(20.0)));
        table.put(2, cf.getCashUnitByNominal(new Sum(50.0)));
        table.put(3, cf.getCashUnitByNominal(new Sum(100.0)));
        table.put(4, cf.getCashUnitByNominal(new Sum(500.0)));
        table.put(5, cf.getCashUnitByNominal(new Sum(1000.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Returns the internal map itself, so edits by a caller change this table.
        return table;
    }
}
