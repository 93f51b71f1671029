/*
 * Resolves a bill table by loading the class in this package named BillTableResource_ plus the
 * currency code, so "RUB" loads BillTableResource_RUB. It keeps the map that class returns, and
 * fill ignores its input.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.Map;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;
import ru.torteza.hardware.device.cashin.validator.Denomination2;

final class ResourceBillTable implements BillTable {

    private Map<Integer, CashUnit> units;

    private ResourceBillTable(String currency) {
        try {
            BillTableProvider resource = (BillTableProvider) Class.forName("ru.torteza.hardware.device.cashin.validator.ccnet.BillTableResource_" + currency).newInstance();
            units = resource.getBillTable();
        }
        catch (Exception ex) {
            // Any failure to find, instantiate or cast the class is rethrown as
            // IllegalArgumentException with the cause attached.
            throw new IllegalArgumentException("Driver " + getClass().getName() + " not support currency " + currency, ex);
        }
    }

    @Override
    public final void fill(Map<Integer, Denomination2> map) {
        //ignoring
    }

    @Override
    public final CashUnit getUnit(int id) {
        // A code missing from the provider's map returns null.
        return units.get(id);
    }

}
