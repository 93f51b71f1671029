/*
 * Maps the validator's escrow codes to RON banknote units from the cash scheme registry.
 * Id003Driver instantiates it by reflection from the "RON" suffix and reads the map through
 * getBillTable.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_RON implements BillTableProvider {

    Map<Integer, CashUnit> table = new HashMap<>();

    public BillTableResource_RON() {
        CashSchemeRegistry registry = CashSchemeRegistry.forCurrency("RON");
        // Codes 0x61 and 0x62 hold 200 and 500. Codes 0x63 and 0x65 to 0x68 hold 1 to 100. Code
        // 0x64 is unmapped, so a note reported with it is refused.
        table.put(0x61, registry.findBanknote(new Sum(200.0)));
        table.put(0x62, registry.findBanknote(new Sum(500.0)));
        table.put(0x63, registry.findBanknote(new Sum(1.0)));
        table.put(0x65, registry.findBanknote(new Sum(5.0)));
        table.put(0x66, registry.findBanknote(new Sum(10.0)));
        table.put(0x67, registry.findBanknote(new Sum(50.0)));
        table.put(0x68, registry.findBanknote(new Sum(100.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }
}
