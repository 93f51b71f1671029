package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.Map;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.Denomination2;

/**
 * Turns a device bill code into a cash unit, using the table given to fill.
 */
interface BillTable {
    void fill(Map<Integer, Denomination2> table);
    CashUnit getUnit(int code);
}
