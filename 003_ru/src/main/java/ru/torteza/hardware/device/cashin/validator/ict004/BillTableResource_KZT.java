/*
 * Supplies the ICT004 driver's KZT bill table, which maps device bill codes 64 to 69 to the 200 to
 * 10000 tenge notes of the registered KZT cash scheme.
 */
package ru.torteza.hardware.device.cashin.validator.ict004;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.Sum;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_KZT implements BillTableProvider{
    
    /**
     * Filled once in the constructor and returned as is by getBillTable, so every caller shares
     * this same mutable map.
     */
    Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();
    
    public BillTableResource_KZT() {
            
            CashSchemeRegistry cf = CashSchemeRegistry.forCurrency("KZT");
       
            // Codes rise with value: 64 is the 200 note and 69 is the 10000 note.
            table.put(64, cf.findBanknote(new Sum(200.0)));
            table.put(65, cf.findBanknote(new Sum(500.0)));
            table.put(66, cf.findBanknote(new Sum(1000.0)));
            table.put(67, cf.findBanknote(new Sum(2000.0)));
            table.put(68, cf.findBanknote(new Sum(5000.0)));
            table.put(69, cf.findBanknote(new Sum(10000.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }

}
