package ru.torteza.hardware.device.cashin.validator;

import java.util.Map;

import ru.torteza.cash.unit.CashUnit;

/**
 * Supplies the mapping from denomination value to the cash unit that value credits.
 */
public interface BillTableProvider {
    /**
     * Get bill table
     *
     * @return (denomination, cash unit) map
     */
    Map<Integer, CashUnit> getBillTable();
}
