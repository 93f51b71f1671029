/*
 * Resolves a bill id to a cash unit in the currency given at construction, via a Denomination
 * looked up in the map supplied through setTable; get returns null before any table is set and for
 * an unknown id.
 */
package ru.torteza.hardware.device.cashin.validator;

import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;

/**
 * Таблица номиналов, задаваемая через {@link #setTable(Map)}
 */
public class DynamicBillTable implements BillTable {

    private Map<Integer, Denomination> map;
    private final CashFactory cf;

    public DynamicBillTable(String currency) {
        this.cf = CashFactory.getInstance(currency);
    }

    @Override
    public void setTable(Map<Integer, Denomination> map) {
        if(map==null) {
            throw new NullPointerException("Map is null");
        }
        this.map = map;
    }

    @Override
    public CashUnit get(int id) {
        if(map==null) {
            return null;
        }
        Denomination den = map.get(id);
        if(den==null) {
            return null;
        }
        // The value is multiplied by 100 before the lookup, so a denomination value of 50 asks for
        // Sum(5000).
        return cf.getCashUnitByNominal(new Sum(den.getValue()*100));
    }
}
