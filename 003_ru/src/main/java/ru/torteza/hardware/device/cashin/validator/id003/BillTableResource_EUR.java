/*
 * Maps the validator's escrow codes to euro banknote units from the EUR cash scheme registry.
 * Id003Driver instantiates it by reflection from the "EUR" suffix of its name and uses the map
 * returned by getBillTable to price each escrowed note.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

/**
 * Mapping product codes from validator to unit of cash in euro.
 */
public class BillTableResource_EUR implements BillTableProvider {

    private final Map<Integer, CashUnit> table = new HashMap<>();

    public BillTableResource_EUR() {
        CashSchemeRegistry registry = CashSchemeRegistry.forCurrency("EUR");
        // Seven entries, 0x62 to 0x68, cover 5 to 500 euro. Code 0x61 has no entry, so the
        // driver's lookup yields null and it refuses that note.
        table.put(0x62, registry.findBanknote(new Sum(5.0)));
        table.put(0x63, registry.findBanknote(new Sum(10.0)));
        table.put(0x64, registry.findBanknote(new Sum(20.0)));
        table.put(0x65, registry.findBanknote(new Sum(50.0)));
        table.put(0x66, registry.findBanknote(new Sum(100.0)));
        table.put(0x67, registry.findBanknote(new Sum(200.0)));
        table.put(0x68, registry.findBanknote(new Sum(500.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }

}
