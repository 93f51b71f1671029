/*
 * Maps the bill ids that the validator reports (0x00–0x05) to CRC cash units, looked up by nominal
 * through the currency's CashFactory. The map is filled once in the constructor, and getBillTable
 * hands out that same map on every call. Driver finds this class by reflection, appending the
 * currency code to the class name.
 */
package ru.torteza.hardware.device.cashin.validator.mdb;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_CRC implements BillTableResource {

    private final Map<Integer, CashUnit> table = new HashMap<>();

    public BillTableResource_CRC(){
        CashFactory cf = CashFactory.getInstance("CRC");
        // The key is the bill id that a poll carries in its low four bits, so id 0x02 resolves to
        // the 5000 nominal.
        table.put(0x00, cf.getCashUnitByNominal(new Sum(1000.0)));
        table.put(0x01, cf.getCashUnitByNominal(new Sum(2000.0)));
        table.put(0x02, cf.getCashUnitByNominal(new Sum(5000.0)));
        table.put(0x03, cf.getCashUnitByNominal(new Sum(10000.0)));
        table.put(0x04, cf.getCashUnitByNominal(new Sum(20000.0)));
        table.put(0x05, cf.getCashUnitByNominal(new Sum(50000.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }
}
