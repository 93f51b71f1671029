/*
 * Maps device codes to TRY units; code 0 is a coin unit of nominal 1 taken through
 * getCoinUnitByNominal. Codes 2 to 7 are bills from 5 up to 200. Code 1 has no entry, so its
 * lookup finds no unit.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_TRY implements BillTableResource {
    private final Map<Integer, CashUnit> table = new HashMap<>();

    public BillTableResource_TRY() {
        CashFactory cf = CashFactory.getInstance("TRY");

        table.put(0, cf.getCoinUnitByNominal(new Sum(1.0)));
        table.put(2, cf.getCashUnitByNominal(new Sum(5.0)));
        table.put(3, cf.getCashUnitByNominal(new Sum(10.0)));
        table.put(4, cf.getCashUnitByNominal(new Sum(20.0)));
        table.put(5, cf.getCashUnitByNominal(new Sum(50.0)));
        table.put(6, cf.getCashUnitByNominal(new Sum(100.0)));
        table.put(7, cf.getCashUnitByNominal(new Sum(200.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Returns the internal map itself, so edits by a caller change this table.
        return table;
    }
}
