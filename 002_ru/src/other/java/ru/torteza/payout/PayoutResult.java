/*
 * Combines the dispense results of one or more operations into one report with the requested and
 * confirmed sums. The per-note totals are summed once at construction. The queries read from them
 * or from the stored result list: ambiguity if any operation reports it, the dispensed amount in
 * the requested currency, and whether exactly the confirmed sum went out.
 */
package ru.torteza.payout;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.torteza.hardware.currency.Sum;
import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.hdw.dev.cashdisp.OperationDispenseResult;
import ru.torteza.storage.cash.BoxId;

/**
 * Результат выдачи.
 * <p>
 * Отчитываемся по всем устройствам. Последовательно!
 * </p>
 */
public class PayoutResult implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Sum requested;
    private final Sum confirmed;
    private final List<OperationDispenseResult> payout;
    private final DenominationSet totals;

    public PayoutResult(Sum requested, Sum confirmed, OperationDispenseResult payout) {
        this(requested, confirmed, Collections.singletonList(payout));
    }

    /**
     * All three arguments are required; the list is stored as passed, and totals reflect its
     * contents at construction.
     */
    public PayoutResult(Sum requested, Sum confirmed, List<OperationDispenseResult> payout) {
        if (requested == null) {
            throw new NullPointerException("Requested is null");
        }
        if (confirmed == null) {
            throw new NullPointerException("Confirmed is null");
        }
        if (payout == null) {
            throw new NullPointerException("Payout is null");
        }
        this.requested = requested;
        this.confirmed = confirmed;
        this.payout = payout;
        totals = new DenominationSet();
        for (OperationDispenseResult opr : payout) {
            totals.add(opr.getTotals());
        }
    }

    /**
     * Показывает признак того, что произошла двусмысленная ситуация.
     *
     * @return true если есть неоднозначность
     */
    public boolean hasAmbiguity() {
        // Stops at the first operation flagged as ambiguous.
        for (OperationDispenseResult opr : payout) {
            if (opr.isAmbiguity()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Возвращает запрошенную сумму.
     *
     * @return запрошенная сумма
     */
    public Sum getRequestedSum() {
        return requested;
    }

    /**
     * Возвращает подтвержденную сумму.
     *
     * @return подтвержденная сумма
     */
    public Sum getConfirmedSum() {
        return confirmed;
    }

    /**
     * Возвращает выданную сумму в валюте запроса.
     */
    public Sum getDispencedSum() {
        // Notes in other currencies are left out of this amount.
        return totals.getTotal(requested.getCurrency());
    }

    /**
     * Проверяет, что выдана ровно подтвержденная сумма в одной валюте.
     *
     * @return true если выданная сумма равна подтвержденной
     */
    public boolean isTotalPayout() {
        // Example: totals only in the request currency that equal confirmed give true; any second
        // currency gives false even when the amounts match, and so do empty totals.
        List<Sum> res = totals.getTotals();
        return res.size() == 1 && confirmed.equals(res.get(0));
    }

    public List<OperationDispenseResult> getPayout() {
        return payout;
    }

    /**
     * Results come sorted by BoxId; if two operations report the same box, the later operation's
     * set replaces the earlier one.
     */
    public Map<BoxId, DenominationSet> getPayoutByBoxes() {
        Map<BoxId, DenominationSet> res = new TreeMap<BoxId, DenominationSet>();
        for (OperationDispenseResult odr : payout) {
            res.putAll(odr.getDispensed());
        }
        return res;
    }

    public DenominationSet getTotals() {
        return totals;
    }

    @Override
    public String toString() {
        return "PayoutResult{" + "requested=" + requested + ", confirmed=" + confirmed + ", payout=" + payout + ", totals=" + totals + '}';
    }
}
