/*
 * Converts between an incoming sum and a provider sum using a rate, a fraction nds and a percent
 * commission that may vary with the amount through commission steps. calculateMin goes from a
 * provider sum to the required incoming sum and rounds it up. calculateProv goes from an incoming
 * sum back to a provider sum. calculate picks one direction depending on whether provTrade is
 * given.
 */
package ru.torteza.app;

import java.math.BigDecimal;
import java.math.RoundingMode;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionStep;
import ru.torteza.service.comission.SumResult;

/**
 * Math calculations for terminal work
 */
public class MathCommissionCalculator {
    public static Sum calculateMin(Sum provTrade, double rate, double nds, Commission commission) {
        double comm = commission.getPercentValue();
        if (commission.getSteps() != null && commission.getSteps().size() > 0) {
            // Walking from the end of the set's order, the first step whose sum does not exceed
            // provTrade supplies the percent; if none matches, the base percent stays.
            for (CommissionStep step : commission.getSteps().descendingSet()) {
                if (step.getSum().compareTo(provTrade) <= 0) {
                    comm = step.getPercentValue();
                    break;
                }
            }
        }
        // Dividing by 1 - nds/(1+nds) equals multiplying by 1+nds: rate 1, comm 2, nds 0.2 and
        // provTrade 100 give 1.02 * 100 * 1.2 = 122.4.
        double result = (rate + rate * comm / 100) * provTrade.getSum() / (1 - nds / (1 + nds));
        Sum res = new Sum(result);
        // A basic sum that is not a multiple of 100 is cut down to one and Sum(100) is added, so
        // 12240 becomes 12200 plus Sum(100).
        if (res.getBasicSum() % 100 != 0) {
            res = new Sum(res.getBasicSum() / 100 * 100);
            res = res.add(new Sum(100));
        }
        return res;
    }

    /**
     * Uses the same formula and rounding as calculateMin, but always with the base percent and no
     * steps.
     */
    public static Sum calculateMinNonNominal(Sum min, double rate, double nds, Commission commission) {
        double comm = commission.getPercentValue();
        double result = (rate + rate * comm / 100) * min.getSum() / (1 - nds / (1 + nds));
        Sum res = new Sum(result);
        if (res.getBasicSum() % 100 != 0) {
            res = new Sum(res.getBasicSum() / 100 * 100);
            res = res.add(new Sum(100));
        }
        return res;
    }

    public static Sum calculateProv(Sum sysTrade, double rate, double nds, Commission commission) {
        double comm = commission.getPercentValue();
        if (commission.getSteps() != null && commission.getSteps().size() > 0) {
            for (CommissionStep step : commission.getSteps().descendingSet()) {
                if (step.getSum().compareTo(sysTrade) <= 0) {
                    comm = step.getPercentValue();
                    break;
                }
            }
        }

        double in = sysTrade.getSum();
        double result = (in - in * (1 - (1 / (1 + nds)))) / (rate + rate * comm / 100);
        // The divisor (1+nds)*(rate + rate*comm/100) inverts calculateMin before rounding: 122.40
        // / 1.224 = 100.00, kept to two decimals rounded down. A zero divisor throws
        // ArithmeticException.
        BigDecimal den = BigDecimal.ONE.add(BigDecimal.valueOf(nds)).multiply(BigDecimal.valueOf(rate)
                .add(BigDecimal.valueOf(rate).multiply(BigDecimal.valueOf(comm)).movePointLeft(2)));
        result = BigDecimal.valueOf(in).divide(den, 2, RoundingMode.DOWN).doubleValue();
        Sum res = new Sum(result);
        return res;
    }

    public static SumResult calculate(Sum in, Keeper keeper, Commission commission, Sum provTrade, double rate, double nds) {
        if (provTrade != null) {
            Sum res = calculateMin(provTrade, rate, nds, commission);
            // If in covers the minimum, the parts are provTrade*rate*(1+nds), the minimum minus
            // that, and the surplus; otherwise every part but in is zero.
            if (in.compareTo(res) >= 0) {
                double d = provTrade.getSum() * rate;
                d = d + (d * nds);
                Sum sum = new Sum(d);
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sum, provTrade, res.sub(sum),
                        in.sub(res), null, null);
            } else {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0), new Sum(0),
                        in, null, null);
            }
        } else {
            // Without provTrade the whole incoming sum is converted, so the surplus is zero.
            provTrade = calculateProv(in, rate, nds, commission);
            double sysTrade = provTrade.getSum() * rate;
            sysTrade = sysTrade + (sysTrade * nds);
            Sum st = new Sum(sysTrade);
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), st, provTrade, in.sub(st),
                    new Sum(0), null, null);
        }
    }
}
