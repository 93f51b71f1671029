/*
 * Builds the code-to-unit table at run time from a map of denominations reported for each bill
 * code. Each denomination is resolved against the cash scheme of the currency given to the
 * constructor. fill must run before getUnit can return anything; until then getUnit returns null.
 * Each fill discards the previous table and starts a new TreeMap.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.Map;
import java.util.TreeMap;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.Denomination2;

final class CurrencyBillTable implements BillTable {

    private Map<Integer, CashUnit> units;

    private final CashSchemeRegistry scheme;


    public CurrencyBillTable(String currency) {
        this.scheme = CashSchemeRegistry.forCurrency(currency);
    }

    @Override
    public final void fill(Map<Integer, Denomination2> map) {
        // An empty map throws IllegalArgumentException, and a null map fails on isEmpty with a
        // NullPointerException.
        if (map.isEmpty()) {
            throw new IllegalArgumentException("Map is null");
        }
        boolean bancnoteFirst = true;
        units = new TreeMap<Integer, CashUnit>();
        int last = 0;
        for (Map.Entry<Integer, Denomination2> entry : map.entrySet()) {

            Denomination2 cur = entry.getValue();
            // Entries with currency "BAR" get no table entry and leave last unchanged.
            if ("BAR".equals(cur.getCurrency())) {
                continue;
            }
            // once values stop ascending, the rest are looked up as coins first
            if (cur.getValue() < last) {
                // The flag never returns to true within one fill, and the entries are visited in
                // the input map's iteration order. With values 10, 50, 100, 1, 5 the first three
                // are looked up as banknotes first and the last two as coins first.
                bancnoteFirst = false;
            }
            last = cur.getValue();
            units.put(entry.getKey(), pickUnit(cur, bancnoteFirst));
        }
    }

    @Override
    public final CashUnit getUnit(int id) {
        if (units == null) {
            return null;
        }
        return units.get(id);
    }

    private CashUnit pickUnit(Denomination2 den, boolean firstNotes) {
        // The value times 100 goes into the Sum as an int, so a denomination value of 50 becomes
        // Sum(5000).
        Sum nominal = new Sum(den.getValue() * 100);
        // A banknote match wins here and the coin lookup is only the fallback; the other branch
        // reverses that order. Whatever the fallback lookup returns is passed back as is.
        if (firstNotes) {
            CashUnit cu = scheme.findBanknote(nominal);
            if (cu != null) {
                return cu;
            }
            return scheme.findCoin(nominal);
        }
        CashUnit cu = scheme.findCoin(nominal);
        if (cu != null) {
            return cu;
        }
        return scheme.findBanknote(nominal);
    }

}
