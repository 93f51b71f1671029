/*
 * Maps device codes 2 to 8 to EUR cash units from 5 up to 500; for example, code 8 gives the 500
 * unit. Codes 0 and 1 are absent, so a bill reported with those codes finds no unit in the map.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_EUR implements BillTableResource {
    private final Map<Integer, CashUnit> table = new HashMap<>();

    public BillTableResource_EUR() {
        CashFactory cf = CashFactory.getInstance("EUR");
        table.put(2, cf.getCashUnitByNominal(new Sum(5.0)));
        table.put(3, cf.getCashUnitByNominal(new Sum(10.0)));
        table.put(4, cf.getCashUnitByNominal(new Sum(20.0)));
        table.put(5, cf.getCashUnitByNominal(new Sum(50.0)));
        table.put(6, cf.getCashUnitByNominal(new Sum(100.0)));
        table.put(7, cf.getCashUnitByNominal(new Sum(200.0)));
        table.put(8, cf.getCashUnitByNominal(new Sum(500.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Returns the internal map itself, so edits by a caller change this table.
        return table;
    }
}
