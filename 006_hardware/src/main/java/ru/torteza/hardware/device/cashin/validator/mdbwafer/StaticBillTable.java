/*
 * Bill table whose id-to-CashUnit map comes from a BillTableProvider class chosen by currency name
 * and loaded by reflection; the map stays fixed after construction.
 */
package ru.torteza.hardware.device.cashin.validator.mdbwafer;

import java.util.Map;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;
import ru.torteza.hardware.device.cashin.validator.Denomination2;

class StaticBillTable implements BillTable {

    private final Map<Integer, CashUnit> billTable;

    public StaticBillTable(String currency) {
        try {
            // A class named BillTableResource_ plus the currency string must exist in this package
            // with a public no-argument constructor. Any failure, including a wrong type, becomes
            // IllegalArgumentException.
            BillTableProvider brt = (BillTableProvider) Class.forName("ru.torteza.hardware.device.cashin.validator.mdbwafer.BillTableResource_" + currency).newInstance();
            billTable = brt.getBillTable();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Driver " + this.getClass().getName() + " not support currency " + currency, ex);
        }
    }

    @Override
    public void setTable(Map<Integer, Denomination2> map) {
        //nothing
    }

    @Override
    public CashUnit get(int id) {
        return billTable.get(id);
    }
}
