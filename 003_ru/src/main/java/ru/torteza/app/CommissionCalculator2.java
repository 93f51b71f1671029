/*
 * Converts between a provider's net sum and the customer's gross sum using a rate multiplier, a
 * tax fraction nds and a commission percent that can vary with the amount through steps.
 * calcProviderGross and calcNetFromGross use inverse formulas, and each picks its step by the sum
 * passed in. splitTransaction chooses between them by whether a provider sum is given and packs
 * the parts into a SumResult with the keeper's cash and cashless sums. The class holds no state.
 */
package ru.torteza.app;

import java.util.Iterator;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionStep;
import ru.torteza.service.comission.SumResult;

public final class CommissionCalculator2 {
    public static Sum calcProviderGross(Sum provTrade, double rate, double nds, Commission commission) {
        double comm = commission.getPercentValue();
        Iterator iterator;
        // Steps are scanned from largest to smallest, skipping each whose sum is above provTrade.
        // The first one at or below it replaces the base percent. If none qualifies, or there are
        // no steps, the base percent stays. The labeled block lets the inner loop leave both loops
        // at once when the steps run out.
        stepSearch:
        {
            if (commission.getSteps() != null && commission.getSteps().size() > 0) {
                iterator = commission.getSteps().descendingSet().iterator();

                // the largest step not above the sum sets the percent
                while(true) {
                    CommissionStep step;
                    do {
                        if (!iterator.hasNext()) {
                            break stepSearch;
                        }
                    } while((step = (CommissionStep)iterator.next()).getSum().compareTo(provTrade) > 0);

                    comm = step.getPercentValue();
                    break;
                }
            }
        }

        // Dividing by 1 - nds/(1+nds) is the same as multiplying by 1 + nds. Example: rate 1, comm
        // 2, nds 0.2 and provTrade 100 give 1.02 * 100 * 1.2 = 122.4 before rounding.
        double result = (rate + rate * comm / 100.0) * provTrade.getSum() / (1.0D - nds / (1.0D + nds));
        Sum res;
        // round up to a whole 100 basic units
        if((res = new Sum(result)).getBasicSum() % 100 != 0) {
            // A value that is not already a multiple of 100 basic units is cut down to one, then
            // Sum(100) is added, so rounding only moves the result up.
            res = (res = new Sum(res.getBasicSum() / 100 * 100)).add(new Sum(100));
        }

        return res;
    }

    /**
     * Uses the same formula and rounding as calcProviderGross, but always with the commission's
     * base percent; steps are ignored.
     */
    public static Sum calcGrossFromMin(Sum min, double rate, double nds, Commission commission) {
        double comm = commission.getPercentValue();
        double result = (rate + rate * comm / 100.0) * min.getSum() / (1.0D - nds / (1.0D + nds));
        Sum res;
        if((res = new Sum(result)).getBasicSum() % 100 != 0) {
            res = (res = new Sum(res.getBasicSum() / 100 * 100)).add(new Sum(100));
            return res;
        } else {
            return res;
        }
    }

    private static Sum calcNetFromGross(Sum sysTrade, double rate, double nds, Commission commission) {
        double comm = commission.getPercentValue();
        Iterator iterator;
        stepSearch:
        {
            // The step is matched against the gross sum sysTrade, not the net result. Near a step
            // boundary, the percent used can therefore differ from the one calcProviderGross would
            // pick for the returned net.
            if (commission.getSteps() != null && commission.getSteps().size() > 0) {
                iterator = commission.getSteps().descendingSet().iterator();

                while(true) {
                    CommissionStep step;
                    do {
                        if (!iterator.hasNext()) {
                            break stepSearch;
                        }
                    } while((step = (CommissionStep)iterator.next()).getSum().compareTo(sysTrade) > 0);

                    comm = step.getPercentValue();
                    break;
                }
            }
        }

        double in = sysTrade.getSum();
        // truncated to two decimal places
        double result = (double)((int)((in - in * (1.0D - 1.0D / (nds + 1.0D))) / (rate + rate * comm / 100.0) * 100.0)) / 100.0D;
        return new Sum(result);
    }

    /**
     * With provTrade given, in must cover the rounded gross; otherwise the third to fifth
     * arguments are zero and all of in goes to the sixth. Without provTrade, the net is derived
     * from in and the sixth argument is zero.
     */
    public static SumResult splitTransaction(Sum in, Keeper keeper, Commission commission, Sum provTrade, double rate, double nds) {
        double sysTrade;
        Sum res;
        if (provTrade != null) {
            res = calcProviderGross(provTrade, rate, nds, commission);
            if (in.compareTo(res) >= 0) {
                // The system part is provTrade * rate * (1 + nds). With provTrade 100, rate 1 and
                // nds 0.2 that is 120, so the fifth argument gets the gross minus 120 and the
                // sixth gets in minus the gross.
                sysTrade = provTrade.getSum() * rate;
                sysTrade += sysTrade * nds;
                Sum st = new Sum(sysTrade);
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), st, provTrade, res.sub(st), in.sub(res), null, null);
            } else {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0), new Sum(0), in, null, null);
            }
        } else {
            res = calcNetFromGross(in, rate, nds, commission);
            sysTrade = res.getSum() * rate;
            sysTrade += sysTrade * nds;
            Sum st = new Sum(sysTrade);
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), st, res, in.sub(st), new Sum(0), null, null);
        }
    }
}
