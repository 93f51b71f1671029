/*
 * Maps the validator's escrow codes to KZT banknote units from the cash scheme registry.
 * Id003Driver creates it reflectively from the "KZT" suffix of its name and reads the table
 * through getBillTable.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_KZT implements BillTableProvider {

    private final Map<Integer, CashUnit> table = new HashMap<>();

    public BillTableResource_KZT() {
        CashSchemeRegistry registry = CashSchemeRegistry.forCurrency("KZT");
        // Codes 0x62 to 0x67 cover 200 up to 10000. Codes outside that range are missing, so the
        // driver sends a reset for such notes.
        table.put(0x62, registry.findBanknote(new Sum(200.0)));
        table.put(0x63, registry.findBanknote(new Sum(500.0)));
        table.put(0x64, registry.findBanknote(new Sum(1000.0)));
        table.put(0x65, registry.findBanknote(new Sum(2000.0)));
        table.put(0x66, registry.findBanknote(new Sum(5000.0)));
        table.put(0x67, registry.findBanknote(new Sum(10000.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }
}
