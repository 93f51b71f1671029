/*
 * Decides whether a proposed change set may be paid out. It totals the coin count and value, then
 * tests them against three optional limits from the point options. Any failed limit returns false,
 * and a null or empty set is refused at once.
 */
package ru.torteza.application;

import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.hopper.PayoutManager;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;

public class SimplePayoutManager implements PayoutManager {

    private Logger log = Logger.getLogger("pay");

    @Override
    public boolean canGive(Map<CashUnit, Integer> set, int sumPayout, int sumIncome) {
        if (set == null || set.isEmpty()) {
            return false;
        }
        int count = 0;
        int setSum = 0;
        // For example, three units with a nominal of 10 basic units and two with 5 give count 5
        // and setSum 40.
        for (CashUnit cu : set.keySet()) {
            int cnt = set.get(cu);
            count += cnt;
            setSum += cu.getNominal().mul(cnt).getBasicSum();
        }
        log.info("Coin count: " + count + ", set sum=" + setSum + ", payout sum=" + sumPayout + ", input sum=" + sumIncome);
        try {
            // Лимит по количеству монет
            short limit = ReferenceManager.getInstance().getPointOptions().getChangeCoinLimit();
            log.info("Coin limit: " + limit);
            // A limit of zero or less turns the count check off; with limit 5, six coins fail.
            if (limit > 0 && limit < count) {
                log.info("Limit failed");
                return false;
            }
            // Лимит на величину остатка
            Integer restLimit = ReferenceManager.getInstance().getPointOptions().getChangeRestLimit();
            log.info("Rest limit: " + restLimit);
            // Fails when the part of the payout the set does not cover is above restLimit; payout
            // 100, setSum 90 and restLimit 5 leave 10, which is more than 5.
            if (restLimit != null && (sumPayout - setSum) > restLimit) {
                log.info("Rest limit failed");
                return false;
            }
            // Лимит на процент остатка
            Integer restPercent = ReferenceManager.getInstance().getPointOptions().getChangeRestPercent();
            log.info("Rest percent: " + restPercent);
            // Payout as a percentage of income: 30 of 200 is 15, which fails a restPercent of 10.
            // With income 0 and a positive payout the double division gives Infinity, which fails
            // any positive percent.
            if (restPercent != null && restPercent > 0 && (sumPayout * 100.0) / (sumIncome) > restPercent) {
                log.info("Rest percent failed");
                return false;
            }
        } catch (ReferenceException ex) {
            // A ReferenceException while reading options skips the remaining checks and accepts
            // the set.
            return true;
        }
        return true;
    }
}
