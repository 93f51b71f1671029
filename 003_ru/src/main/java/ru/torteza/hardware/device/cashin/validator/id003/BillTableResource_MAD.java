/*
 * Maps the validator's escrow codes to MAD banknote units from the cash scheme registry.
 * Id003Driver loads it by reflection from the "MAD" class-name suffix.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_MAD implements BillTableProvider {

    private final Map<Integer, CashUnit> table = new HashMap<>();

    public BillTableResource_MAD() {
        CashSchemeRegistry registry = CashSchemeRegistry.forCurrency("MAD");
        // Only four codes, 0x62 to 0x65, are mapped, to 20, 50, 100 and 200. Every other code
        // looks up as null.
        table.put(0x62, registry.findBanknote(new Sum(20.0)));
        table.put(0x63, registry.findBanknote(new Sum(50.0)));
        table.put(0x64, registry.findBanknote(new Sum(100.0)));
        table.put(0x65, registry.findBanknote(new Sum(200.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }
}
