/*
 * Maps device bill codes 1 to 5 to BGN cash units by nominal, from 2 up to 50. Code 0 has no
 * entry, so looking it up gets null from the map.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_BGN implements BillTableResource {
    private final Map<Integer, CashUnit> table = new HashMap<>();

    public BillTableResource_BGN() {
        CashFactory cf = CashFactory.getInstance("BGN");

        table.put(1, cf.getCashUnitByNominal(new Sum(2.0)));
        table.put(2, cf.getCashUnitByNominal(new Sum(5.0)));
        table.put(3, cf.getCashUnitByNominal(new Sum(10.0)));
        table.put(4, cf.getCashUnitByNominal(new Sum(20.0)));
        table.put(5, cf.getCashUnitByNominal(new Sum(50.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Returns the internal map itself, not a copy.
        return table;
    }
}
