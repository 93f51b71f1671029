/*
 * Greedy payout in the same largest-first order as GreedyPayout, with debug tracing to the
 * "payout" logger. Instead of skipping denominations, it caps how many coins of nominal 1000 or
 * 200 are taken, so that the denomination keeps a 40 percent share against the next one in sort
 * order.
 */
package ru.torteza.hardware.device.hopper.payout;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class LoggedPayout implements PayoutStrategy {
    private int limitPercent;
    private final Logger logger;
    
    public LoggedPayout(int limit){
        logger = Logger.getLogger("payout");
        this.limitPercent = 40;
    }
    
    @Override
    public final Map<Denomination2, Integer> computePayout(Map<Denomination2, Integer> denominations, int sum) {
        if (denominations.isEmpty()) {
            return new HashMap<Denomination2, Integer>();
        }
        if (sum <= 0) {
            return new HashMap<Denomination2, Integer>();
        }
        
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
        // Index loop so the next denomination in sort order can be read for the cap.
        for (int i=0; i<lst.size(); i++) {
            Denomination2 den = lst.get(i);
logger.debug("denomination: " + den);            
            Integer cnt = denominations.get(den);
            if(cnt != null && cnt > 0) {
logger.debug("cnt=" + cnt);            
                // lim is how many coins can leave while this denomination keeps 40% of itself plus
                // the next. With 10 and 5 coins, (10-0.4*15)/0.6 = 6.67, truncated to 6, which
                // leaves 4 of 9.
                Integer lim = null;
                // The cap applies only when a following denomination exists, so the last one in
                // order is never capped.
                if((den.getNominal() == 1000 || den.getNominal() == 200) && i<lst.size()-1 ) {
                    Integer cnt1 = denominations.get(lst.get(i+1));
                    if(cnt1 != null)
                        lim = (int)((cnt-limitPercent/100.0*(cnt+cnt1))/((100.0-limitPercent)/100.0));
                }
logger.debug("lim=" + lim);
                int rCnt = sum/den.getNominal();
logger.debug("rcnt=" + rCnt);
                if(lim != null) {
                    // When this denomination already holds under 40% of the pair, lim is negative:
                    // 2 and 10 give -4. The negative cap makes rCnt negative, so nothing is taken.
                    rCnt = Math.min(rCnt, lim);
logger.debug("rcnt lim=" + rCnt);
                }
                rCnt = Math.min(rCnt, cnt);
                if (rCnt > 0) {
                    result.put(den, rCnt);
                    sum -= den.getNominal() * rCnt;
                    // Returns as soon as the sum is covered. Otherwise the result may fall short,
                    // and the leftover is not reported.
                    if(sum==0)
                        return result;
                }
            }
        }        
        return result;
    }   
}
