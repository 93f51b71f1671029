/*
 * Greedily splits a payout sum across the available denominations: it sorts them with
 * DenominationComparator, takes as many of each as the remaining sum and the stock allow, and
 * subtracts what it took. Counts of nominal 1000 and 200 are further capped by a share of their
 * own and the next denomination's stock, set by limit. Any remainder that cannot be paid is not
 * reported; the map just holds what was taken.
 */
package ru.torteza.hardware.device.hopper.algorithm;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GreedyAlgorithmCalculatorMX implements PayoutCalculator {

    //максимально допустимая неравномерность выдачи (не более 50%)
    private int limit;

    private final Logger log = Logger.getLogger("payout");

    /**
     * limit is a percentage; values outside 0..50 are rejected.
     */
    public GreedyAlgorithmCalculatorMX(int limit) {
        if (limit < 0 || limit > 50) {
            throw new IllegalArgumentException("Limit must be in range 0..50");
        } else {
            this.limit = limit;
        }
    }

    @Override
    public Map<Denomination, Integer> calculate(Map<Denomination, Integer> presence, int sum) {
        if (presence == null || presence.isEmpty()) {
            return new HashMap<Denomination, Integer>();
        }
        if (sum <= 0) {
            return new HashMap<Denomination, Integer>();
        }
        int totalCount = 0;
        for (Integer cnt : presence.values()) {
            if (cnt != null) {
                totalCount += cnt;
            }
        }
        // Null counts add nothing, so a map of only null or zero counts yields an empty result.
        if (totalCount <= 0) {
            return new HashMap<Denomination, Integer>();
        }
        List<Denomination> lst = new LinkedList<Denomination>();
        lst.addAll(presence.keySet());
        // Denominations are taken in DenominationComparator order; the caps below depend on that
        // order through the i + 1 neighbour.
        Collections.sort(lst, new DenominationComparator());
        Map<Denomination, Integer> result = new HashMap<Denomination, Integer>();
        for (int i = 0; i < lst.size(); i++) {
            Denomination den = lst.get(i);
            log.debug("denomination: " + den);
            Integer cnt = presence.get(den);
            if (cnt != null && cnt > 0) {
                log.debug("cnt=" + cnt);
                Integer lim = null;
                //элементарные регулировки по проценту выдачи номиналов 1000 и 200
                if ((den.getNominal() == 1000 || den.getNominal() == 200) && i < lst.size() - 1) {
                    // The last denomination in sorted order has no neighbour and is never capped.
                    Integer cnt2 = presence.get(lst.get(i + 1));
                    if (cnt2 != null) {
                        // With limit 20, cnt 10 and cnt2 5: (10 - 0.2 * 15) / 0.8 = 8.75, cast to
                        // 8. A small cnt against a large cnt2 gives a negative cap, which stops
                        // this denomination from being taken.
                        lim = (int) ((cnt - limit * 1.0 / 100d * (cnt + cnt2)) / ((100d - limit) / 100d));
                    }
                }
                log.debug("lim=" + lim);
                // Integer division: sum 700 at nominal 200 gives 3, leaving 100 for the next
                // denominations.
                int rCnt = (int) (sum / den.getNominal());
                log.debug("rcnt=" + rCnt);

                if (lim != null) {
                    rCnt = Math.min(rCnt, lim);
                    log.debug("rcnt lim=" + rCnt);
                }
                // Never plans more pieces than are in stock.
                rCnt = Math.min(rCnt, cnt);

                if (rCnt > 0) {
                    result.put(den, rCnt);
                    sum = sum - den.getNominal() * rCnt;
                    // Stopping at zero keeps later denominations out of the result.
                    if (sum == 0) {
                        break;
                    }
                }
            }
        }
        return result;
    }
}
