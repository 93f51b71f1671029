/*
 * Maps device codes 1 to 6 to MXP cash units from 20 up to 1000, with nominals rising as the code
 * rises. Code 0 is absent; code 5, for example, gives the 500 unit.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_MXP  implements BillTableResource {
    private final Map<Integer, CashUnit> table = new HashMap<>();

    public BillTableResource_MXP() {
        CashFactory cf = CashFactory.getInstance("MXP");

        table.put(1, cf.getCashUnitByNominal(new Sum(20.0)));
        table.put(2, cf.getCashUnitByNominal(new Sum(50.0)));
        table.put(3, cf.getCashUnitByNominal(new Sum(100.0)));
        table.put(4, cf.getCashUnitByNominal(new Sum(200.0)));
        table.put(5, cf.getCashUnitByNominal(new Sum(500.0)));
        table.put(6, cf.getCashUnitByNominal(new Sum(1000.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        // Returns the internal map itself, so edits by a caller change this table.
        return table;
    }
}
