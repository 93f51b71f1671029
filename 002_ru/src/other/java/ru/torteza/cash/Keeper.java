/*
 * Accumulates takings as a count per CashUnit, a list of cash back cards and a running total in
 * sum. The mutators update these together under the object lock. getCashSum, getCashlessSum and
 * getVirtualSum recompute partial totals from the counts, grouped by unit type. Any unit with a
 * negative id marks the keeper as protected.
 */
package ru.torteza.cash;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class Keeper implements Serializable {

    /**
     * A fixed value keeps serialized keepers readable after compatible changes to the class.
     */
    static final long serialVersionUID = -2239565873386617678L;

    /**
     * Entries merge by CashUnit equality, so adding an equal unit again raises its count instead
     * of adding a second entry.
     */
    private final Map<CashUnit, Integer> cashUnits = new HashMap<CashUnit, Integer>();
    private final List<CashBackCard> cashBackCards = new LinkedList<CashBackCard>();

    /**
     * Each mutator keeps this in step with the map and the card list. It matches getCashSum plus
     * getCashlessSum as long as changes go only through these methods.
     */
    private Sum sum = new Sum();
    
    private Date created = new Date();

    /**
     * Records a payback as counter units (1000, 1 and 0.01 nominals);
     * protected paybacks get negative unit ids.
     */
    public final synchronized void addPayback(Sum payback, boolean protect) {
        // Worked example: a basic sum of 123456 gives k1 = 1 (one 1000 unit) and leaves 23456.
        // That gives k2 = 234 (1.0 units) and leaves 56 units of 0.01, for 1234.56 in all.
        int m = payback.getBasicSum();
        // When protect is set, the ids become -1002, -1001 and -1000, which isProtected detects.
        // Each counter unit takes 2 as its third argument.
        int p = protect ? -1 : 1;
        int k1 = m / 100000;
        if (k1 > 0) {
            addCash(new CashUnit(p*1002, new Sum(1000.0), 2), k1);
            m = m - k1 * 100000;
        }
        int k2 = m / 100;
        if (k2 > 0) {
            addCash(new CashUnit(p*1001, new Sum(1.0), 2), k2);
            m = m - k2 * 100;
        }
        if (m > 0) {
            addCash(new CashUnit(p*1000, new Sum(0.01), 2), m);
        }
    }

    public final synchronized void addCash(CashUnit cu) {
        addCash(cu, 1);
    }

    public synchronized void addCash(CashUnit cu, int count) {
        // The total grows by nominal times count before the map changes. A count of zero leaves
        // sum alone but still stores the key.
        sum = sum.add(cu.getNominal().mul(count));
        if (cashUnits.containsKey(cu)) {
            Integer value = cashUnits.get(cu);
            cashUnits.put(cu, value + count);
        } else {
            cashUnits.put(cu, count);
        }
    }

    public final synchronized void removeCash(CashUnit cu) {
        removeCash(cu, 1);
    }

    public final synchronized void removeCash(CashUnit cu, int count) {
        // Nothing checks that the unit is held: a unit not yet present gets a negative count, and
        // any count may fall below zero.
        sum = sum.sub(cu.getNominal().mul(count));
        if (cashUnits.containsKey(cu)) {
            Integer value = cashUnits.get(cu);
            cashUnits.put(cu, value - count);
        } else {
            cashUnits.put(cu, -count);
        }
    }

    public final synchronized void addCashBackCard(CashBackCard cbc) {
        sum = sum.add(cbc.getNominal());
        cashBackCards.add(cbc);
    }

    public final synchronized List<CashBackCard> getCashBackCards() {
        return Collections.unmodifiableList(cashBackCards);
    }

    public final synchronized Map<CashUnit, Integer> getCashUnits() {
        // Returns the live map rather than a view, so a caller's edits change the counts without
        // touching sum or taking the lock.
        return cashUnits;
    }

    public final synchronized Sum getSum() {
        return sum;
    }

    public synchronized Sum getCashSum() {
        Sum res = new Sum();
        for (CashUnit cu : cashUnits.keySet()) {
            // Includes every unit whose getType() is not 2, even when removeCash has driven its
            // count negative.
            if (cu.getType() != 2) {
                res = res.add(cu.getNominal().mul(cashUnits.get(cu)));
            }
        }
        return res;
    }

    public synchronized Sum getCashlessSum() {
        Sum res = new Sum();
        for (CashUnit cu : cashUnits.keySet()) {
            if (cu.getType() == 2) {
                // Counts only units whose getType() is 2, such as the payback units from
                // addPayback, and then adds the card nominals that getVirtualSum leaves out.
                res = res.add(cu.getNominal().mul(cashUnits.get(cu)));
            }
        }
        for (CashBackCard cbc : cashBackCards) {
            res = res.add(cbc.getNominal());
        }
        return res;
    }

    public synchronized Sum getVirtualSum() {
        Sum res = new Sum();
        for (CashUnit cu : cashUnits.keySet()) {
            if (cu.getType() == 2) {
                res = res.add(cu.getNominal().mul(cashUnits.get(cu)));
            }
        }
        return res;
    }

    public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	/**
	 * This method is not synchronized, so it reads the map outside the lock that the mutators
	 * take.
	 */
	public boolean isProtected() {
        for (CashUnit cu : cashUnits.keySet()) {
            if (cu.getId() < 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Keeper[" +
                "CashUnits: " + cashUnits +
                " CashBackCards" + cashBackCards +
                "]";
    }
}
