/*
 * Maps the validator's escrow codes to Mexican peso banknote units taken from the registry for the
 * "MXP" currency code. Id003Driver creates it by reflection from that same suffix, so the class
 * name and the registry key must match what callers pass.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

/**
 * Mapping product codes from validator to unit of cash in Mexican Peso.
 */
public class BillTableResource_MXP implements BillTableProvider {

    private final Map<Integer, CashUnit> table = new HashMap<>();

    public BillTableResource_MXP() {
        CashSchemeRegistry registry = CashSchemeRegistry.forCurrency("MXP");
        // The table starts at 0x63 rather than 0x61. Codes 0x63 to 0x68 map to 20 up to 1000.
        table.put(0x63, registry.findBanknote(new Sum(20.0)));
        table.put(0x64, registry.findBanknote(new Sum(50.0)));
        table.put(0x65, registry.findBanknote(new Sum(100.0)));
        table.put(0x66, registry.findBanknote(new Sum(200.0)));
        table.put(0x67, registry.findBanknote(new Sum(500.0)));
        table.put(0x68, registry.findBanknote(new Sum(1000.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }
}
