package ru.torteza.hardware.device.cashin.validator.mdbwafer;

import java.util.Map;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.Denomination2;

/**
 * Bill table for multi currency. Integration with static and dynamic.
 */
interface BillTable {
    /**
     * Load table
     * @param map table
     */
    void setTable(Map<Integer, Denomination2> map);

    /**
     * Get cash unit accord bill id
     * @param id bill identifier
     * @return cash unit
     */
    CashUnit get(int id);
}
