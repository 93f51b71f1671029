/*
 * Maps the validator's escrow codes to Colombian peso banknote units taken from the COP cash
 * scheme registry. Id003Driver creates this class by reflection from the "COP" suffix of its name,
 * so the public no-argument constructor must stay. getBillTable hands back the map the constructor
 * filled.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

/**
 * Mapping product codes from validator to unit of cash in Colombian peso.
 */
public class BillTableResource_COP implements BillTableProvider {

    private final Map<Integer, CashUnit> table = new HashMap<>();

    public BillTableResource_COP() {
        CashSchemeRegistry registry = CashSchemeRegistry.forCurrency("COP");
        // Codes 0x61 to 0x66 map in rising order to notes of 1000 up to 50000. Any other code has
        // no entry, so a lookup of it returns null.
        table.put(0x61, registry.findBanknote(new Sum(1000.0)));
        table.put(0x62, registry.findBanknote(new Sum(2000.0)));
        table.put(0x63, registry.findBanknote(new Sum(5000.0)));
        table.put(0x64, registry.findBanknote(new Sum(10000.0)));
        table.put(0x65, registry.findBanknote(new Sum(20000.0)));
        table.put(0x66, registry.findBanknote(new Sum(50000.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }
}
