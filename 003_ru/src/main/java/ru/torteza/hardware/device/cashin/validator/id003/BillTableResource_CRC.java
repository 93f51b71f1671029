/*
 * Maps the validator's escrow codes to CRC banknote units taken from the cash scheme registry.
 * Id003Driver builds it by reflection from the "CRC" suffix of its name and reads the table
 * through getBillTable, which returns this same map.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_CRC implements BillTableProvider {

    Map<Integer, CashUnit> table = new HashMap<>();

    public BillTableResource_CRC() {
        CashSchemeRegistry registry = CashSchemeRegistry.forCurrency("CRC");
        // Codes 0x64 to 0x68 rise from 1000 to 20000, while 50000 sits on 0x61, so code order does
        // not follow note value.
        table.put(0x64, registry.findBanknote(new Sum(1000.0)));
        table.put(0x65, registry.findBanknote(new Sum(2000.0)));
        table.put(0x66, registry.findBanknote(new Sum(5000.0)));
        table.put(0x67, registry.findBanknote(new Sum(10000.0)));
        table.put(0x68, registry.findBanknote(new Sum(20000.0)));
        table.put(0x61, registry.findBanknote(new Sum(50000.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }
}
