/*
 * Supplies the ICT004 driver's RUB bill table, which maps bill codes 64 to 68 to the 10, 50, 100,
 * 500 and 1000 ruble notes of the registered RUB cash scheme.
 */
package ru.torteza.hardware.device.cashin.validator.ict004;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.Sum;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_RUB implements BillTableProvider{
    
    /**
     * Built once here and returned itself by getBillTable, so every caller sees the same mutable
     * map.
     */
    Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();
    
    public BillTableResource_RUB() {
            
            CashSchemeRegistry cf = CashSchemeRegistry.forCurrency("RUB");
       
            // A code outside 64 to 68, such as 69, has no entry, and the validator rejects a bill
            // that reports it.
            table.put(64, cf.findBanknote(new Sum(10.0)));
            table.put(65, cf.findBanknote(new Sum(50.0)));
            table.put(66, cf.findBanknote(new Sum(100.0)));
            table.put(67, cf.findBanknote(new Sum(500.0)));
            table.put(68, cf.findBanknote(new Sum(1000.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }

}
