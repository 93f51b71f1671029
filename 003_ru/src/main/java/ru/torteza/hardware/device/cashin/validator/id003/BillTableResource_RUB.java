/*
 * Maps the validator's escrow codes to rouble banknote units from the RUB cash scheme registry.
 * Id003Driver creates it by reflection from the "RUB" suffix of its name and looks up each escrow
 * substatus in the map that getBillTable returns.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

/**
 * Mapping product codes from validator to unit of cash in rouble.
 */
public class BillTableResource_RUB implements BillTableProvider {

    private final Map<Integer, CashUnit> table = new HashMap<>();

    public BillTableResource_RUB() {
        CashSchemeRegistry registry = CashSchemeRegistry.forCurrency("RUB");
        // Code order does not follow note value: 0x61 is 200 and 0x62 is 2000, then 0x63 to 0x68
        // rise from 10 to 5000.
        table.put(0x61, registry.findBanknote(new Sum(200.0)));
        table.put(0x62, registry.findBanknote(new Sum(2000.0)));
        table.put(0x63, registry.findBanknote(new Sum(10.0)));
        table.put(0x64, registry.findBanknote(new Sum(50.0)));
        table.put(0x65, registry.findBanknote(new Sum(100.0)));
        table.put(0x66, registry.findBanknote(new Sum(500.0)));
        table.put(0x67, registry.findBanknote(new Sum(1000.0)));
        table.put(0x68, registry.findBanknote(new Sum(5000.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }
}
