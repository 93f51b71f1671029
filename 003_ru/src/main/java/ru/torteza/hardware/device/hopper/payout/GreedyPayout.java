/*
 * Greedy payout that walks denominations from the largest nominal down. For each one it takes as
 * many coins as fit both the remaining sum and the stock. A denomination is skipped when its share
 * of all coins does not exceed limitPercent.
 */
package ru.torteza.hardware.device.hopper.payout;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class GreedyPayout implements PayoutStrategy {
    private int limitPercent;
    
    /**
     * With limit 0, every denomination that has stock qualifies.
     */
    public GreedyPayout(int limit){
        if(limit < 0 || limit > 50)
            throw new IllegalArgumentException("Limit must be in range 0..50");
        this.limitPercent = limit;
    }
    
    @Override
    public final Map<Denomination2, Integer> computePayout(Map<Denomination2, Integer> denominations, int sum) {
        if (denominations.isEmpty()) {
            return new HashMap<Denomination2, Integer>();
        }
        if (sum <= 0) {
            return new HashMap<Denomination2, Integer>();
        }
        
        // Counts all coins across denominations, leaving out null counts. This total is the
        // denominator of each share below.
        int total=0;
        for(Integer val:denominations.values()) {
            Integer cnt = val;
            if(cnt != null)
                total += cnt;
        }
        
        if(total <= 0) {
            return new HashMap<Denomination2, Integer>();
        }
        
        List<Denomination2> lst = new LinkedList<Denomination2>();
        lst.addAll(denominations.keySet());
        Collections.sort(lst, new DenominationOrder());
        
        Map<Denomination2, Integer> result = new HashMap<Denomination2, Integer>();
        for (Denomination2 den : lst) {
            Integer cnt = denominations.get(den);
            if(cnt != null && cnt > 0) {
                double percent = (double)cnt / total;
                // The test is strictly greater: with limit 20 and 5 of 25 coins, the share of 0.20
                // fails and that denomination is skipped entirely.
                if(percent > limitPercent / 100.0 ) {
                    // Example: sum 35 with 5 tens, then fives. It takes min(3,5) = 3 tens, leaving
                    // 5, then one five, and the break fires at zero.
                    int rCnt = sum/den.getNominal();
                    rCnt = Math.min(rCnt, cnt);
                    if (rCnt > 0) {
                        result.put(den, rCnt);
                        sum -= den.getNominal() * rCnt;
                        if(sum==0)
                            break;
                    }
                }
            }
        }        
        // The map may cover less than the requested sum when stock runs out or denominations are
        // skipped. The leftover is not reported, so callers must total the map themselves.
        return result;
    }   
}
