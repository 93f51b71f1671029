/*
 * Maps the validator's escrow codes to UAH banknote units from the cash scheme registry.
 * Id003Driver instantiates it by reflection from the "UAH" suffix and reads the map via
 * getBillTable.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_UAH implements BillTableProvider {

    Map<Integer, CashUnit> table = new HashMap<>();

    public BillTableResource_UAH() {
        CashSchemeRegistry registry = CashSchemeRegistry.forCurrency("UAH");
        // Nine consecutive codes, 0x61 to 0x69, map in rising order to 1 up to 500, the widest
        // range among these tables.
        table.put(0x61, registry.findBanknote(new Sum(1.0)));
        table.put(0x62, registry.findBanknote(new Sum(2.0)));
        table.put(0x63, registry.findBanknote(new Sum(5.0)));
        table.put(0x64, registry.findBanknote(new Sum(10.0)));
        table.put(0x65, registry.findBanknote(new Sum(20.0)));
        table.put(0x66, registry.findBanknote(new Sum(50.0)));
        table.put(0x67, registry.findBanknote(new Sum(100.0)));
        table.put(0x68, registry.findBanknote(new Sum(200.0)));
        table.put(0x69, registry.findBanknote(new Sum(500.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }
}
