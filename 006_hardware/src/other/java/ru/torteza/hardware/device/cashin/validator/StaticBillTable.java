package ru.torteza.hardware.device.cashin.validator;

import java.util.Map;

import ru.torteza.cash.unit.CashUnit;

/**
 * Используется, когда таблица берется из справочника в jar в зависимости от валюты
 */
public class StaticBillTable implements BillTable{

    private Map<Integer, CashUnit> billTable;

    /**
     *
     * @throws IllegalArgumentException if table for {@param currency} not found
     */
    public StaticBillTable(String currency) {
        try {
            // The class name is built from the currency, e.g. "RUB" loads BillTableResource_RUB
            // from the ccnet package; it needs a no-arg constructor.
            BillTableResource r = (BillTableResource) Class.forName("ru.torteza.hardware.device.cashin.validator.ccnet.BillTableResource_" + currency).newInstance();
            billTable = r.getBillTable();
        }catch (Exception ex) {
            throw new IllegalArgumentException("Driver " + getClass().getName() + " not support currency " + currency, ex);
        }
    }

    // таблица фиксирована, внешняя таблица игнорируется
    @Override
    public void setTable(Map<Integer, Denomination> map) {
    }

    @Override
    public CashUnit get(int id) {
        // Unknown ids give null.
        return billTable.get(id);
    }
}
