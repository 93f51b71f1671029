package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.Map;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.Denomination;

/**
 * Turns a device bill code into a cash unit, using the table given to setTable.
 */
interface BillTable {
    void setTable(Map<Integer, Denomination> table);
    CashUnit get(int code);
}
