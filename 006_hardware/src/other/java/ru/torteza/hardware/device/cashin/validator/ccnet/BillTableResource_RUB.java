/*
 * Maps device codes to RUB units and mixes bills with coins. Codes 2 to 7, 12 and 13 are bills
 * built by getCashUnitByNominal, while codes 8 to 11 are coins from getCoinUnitByNominal. Codes 0
 * and 1 have no entry.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_RUB implements BillTableResource {
    private final Map<Integer, CashUnit> table = new HashMap<>();

    public BillTableResource_RUB() {
        CashFactory cf = CashFactory.getInstance("RUB");

        table.put(2, cf.getCashUnitByNominal(new Sum(10.0)));
        table.put(3, cf.getCashUnitByNominal(new Sum(50.0)));
        table.put(4, cf.getCashUnitByNominal(new Sum(100.0)));
        table.put(5, cf.getCashUnitByNominal(new Sum(500.0)));
        table.put(6, cf.getCashUnitByNominal(new Sum(1000.0)));
        table.put(7, cf.getCashUnitByNominal(new Sum(5000.0)));
        // Codes 12 and 13 come after the coin codes, so bill nominals do not follow code order:
        // 200 is code 12, while 500 is code 5.
        table.put(12, cf.getCashUnitByNominal(new Sum(200.0)));
        table.put(13, cf.getCashUnitByNominal(new Sum(2000.0)));
        // coins
        table.put(8, cf.getCoinUnitByNominal(new Sum(1.0))); 
        table.put(9, cf.getCoinUnitByNominal(new Sum(2.0))); 
        table.put(10, cf.getCoinUnitByNominal(new Sum(5.0))); 
        table.put(11, cf.getCoinUnitByNominal(new Sum(10.0))); 
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Returns the internal map itself, so edits by a caller change this table.
        return table;
    }
}
