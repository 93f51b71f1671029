/*
 * Maps device codes to TMT cash units: code 0 to 1, then codes 2 to 6 to nominals 5 up to 100.
 * Code 1 is skipped, so a lookup of it finds nothing, and code 2 gives the 5 unit.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_TMT implements BillTableResource {

    private final Map<Integer, CashUnit> table = new HashMap<>();

    public BillTableResource_TMT() {
        CashFactory cf = CashFactory.getInstance("TMT");

        table.put(0, cf.getCashUnitByNominal(new Sum(1.0)));
        table.put(2, cf.getCashUnitByNominal(new Sum(5.0)));
        table.put(3, cf.getCashUnitByNominal(new Sum(10.0)));
        table.put(4, cf.getCashUnitByNominal(new Sum(20.0)));
        table.put(5, cf.getCashUnitByNominal(new Sum(50.0)));
        table.put(6, cf.getCashUnitByNominal(new Sum(100.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Returns the internal map itself, so edits by a caller change this table.
        return table;
    }
}
