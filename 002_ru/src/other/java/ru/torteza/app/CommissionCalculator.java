/*
 * Computes payment commissions and the amounts that follow from them: what goes to the payee, what
 * the customer gets back as change, and how much must be inserted to cover a given charge. The
 * core is calculateCommissionSum. It takes a percent, which is either Direct or contained in the
 * base, adds fixed and per-cash-unit parts, overrides them with an enabled step chosen through
 * isStepEnable, clamps the result to a minimum and maximum, and rounds it up. Forward methods turn
 * an inserted sum into a SumResult. Reverse methods search for the inserted sum by stepping or
 * halving. Pack methods split one insertion into several payments. Most public entry points weigh
 * a dealer commission against optional min/max alternatives and record the winner in the session
 * pack through updCurrentCommission, so the last such call decides what the pack holds.
 */
package ru.torteza.app;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionStep;
import ru.torteza.service.comission.CommissionType;
import ru.torteza.service.comission.CommissionUnit;
import ru.torteza.service.comission.FeeSum;
import ru.torteza.service.comission.SumResult;

/**
 * Every member is static, so the class is used only as a namespace of calculations. Its only
 * shared state is the formatter and calendar below and the session pack that updCurrentCommission
 * writes.
 */
public class CommissionCalculator {

    /**
     * A SimpleDateFormat keeps mutable parsing state. This shared instance is only touched inside
     * the synchronized isStepEnable, where it strips the date from a timestamp by formatting it
     * and parsing it back.
     */
    private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
    /**
     * A reused calendar that turns a timestamp into a day of the week. It is mutated by setTime,
     * so it too is only used inside the synchronized isStepEnable.
     */
    private static final GregorianCalendar dayCalendar = new GregorianCalendar();

    /**
     * The dealer commission is computed first. The min alternative replaces it when the dealer
     * result pays something and the min result either pays nothing or charges more; in that case
     * it returns at once, without looking at the max alternative. The max alternative replaces the
     * result when it charges less. For example, with dealer 30, min 50 and max 20, the min result
     * is returned. A provider fee bypasses all rates. ignoreMMC skips both alternatives.
     */
    public static SumResult calculate(Sum in, Keeper keeper, Commission commission, Commission minCommission, Commission maxCommission, Sum trade, Sum maxPaymentSum, Sum diffSum, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, Sum smsSum) {
        if (providerFee != null) {
            return calculate(in, keeper, providerFee, trade, maxPaymentSum, diffSum);
        }
        SumResult dealerResult = calculate(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource, smsSum);
        // The figures compared come from calculateCommissionSum and do not include smsSum, which
        // the SumResult above has already added. The choice therefore rests on the rate alone.
        Sum dealerCommission = calculateCommissionSum(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource);
        // The dealer commission is recorded first and is overwritten only if an alternative wins
        // below.
        updCurrentCommission(commission);
        if (!dealerResult.getOut().isEmpty() && minCommission != null && !ignoreMMC) {
            SumResult serviceResult = calculate(in, keeper, minCommission, trade, maxPaymentSum, diffSum, time, pSource, smsSum);
            Sum serviceCommission = calculateCommissionSum(in, keeper, minCommission, trade, maxPaymentSum, diffSum, time, pSource);
            // A min result that pays nothing still wins. When the minimum swallows the whole
            // insertion, the payment is refused rather than made at the lower dealer rate.
            if (serviceResult.getOut().isEmpty() || serviceCommission.compareTo(dealerCommission) > 0) {
                dealerResult = serviceResult;
                updCurrentCommission(minCommission);
                return dealerResult;
            }
        }
        if (maxCommission != null && !ignoreMMC) {
            Sum serviceCommission = calculateCommissionSum(in, keeper, maxCommission, trade, maxPaymentSum, diffSum, time, pSource);
            if (serviceCommission.compareTo(dealerCommission) < 0) {
                updCurrentCommission(maxCommission);
                return calculate(in, keeper, maxCommission, trade, maxPaymentSum, diffSum, time, pSource, smsSum);
            }
        }
        return dealerResult;
    }

    /**
     * The base sum comes from trade, diffSum, maxPaymentSum or in, in that priority. The percent,
     * fixed part and per-unit fees are applied to it, then the step or commission-level min/max
     * clamp, then rounding up to roundOrder. A null in or commission throws
     * IllegalArgumentException. A keeper may be null, and then no per-unit fees apply.
     */
    public static Sum calculateCommissionSum(Sum in, Keeper keeper, Commission commission, Sum trade, Sum maxPaymentSum, Sum diffSum, Date time, String pSource) {
        if (in == null) {
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        }
        if (commission == null) {
            throw new IllegalArgumentException("Ставка комиссии не может быть null");
        }
        Sum nomSum = new Sum();
        Sum nomComm = new Sum();
        // The loop collects per-cash-unit fixed fees. For each commission unit with a fixed value,
        // every keeper cash unit whose id matches adds nominal×count to nomSum and fixed×count to
        // nomComm. For example, a matched note of 100 inserted 3 times with a fixed fee of 5 gives
        // nomSum 300 and nomComm 15.
        if (keeper != null && keeper.getCashUnits() != null && !keeper.getCashUnits().isEmpty()) {
            if (commission.getUnits() != null && !commission.getUnits().isEmpty()) {
                for (CommissionUnit cu : commission.getUnits()) {
                    for (CashUnit cashUnit : keeper.getCashUnits().keySet()) {
                        if (cu.getCashUnit() == cashUnit.getId()) {
                            if (cu.getFixedValue() != null) {
                                int count = keeper.getCashUnits().get(cashUnit);
                                nomSum = nomSum.add(cashUnit.getNominal().mul(count));
                                nomComm = nomComm.add(cu.getFixedValue().mul(count));
                            }
                        }
                    }
                }
            }
        }
        // A non-empty trade always wins. Otherwise a diffSum or maxPaymentSum is used only when it
        // is below in. For example, in 1000 with diffSum 800 gives base 800, while diffSum 1200
        // falls through to the later branches.
        Sum baseSum = null;
        if (trade != null && !trade.isEmpty()) {
            baseSum = trade;
        } else if (diffSum != null && !diffSum.isEmpty() && diffSum.compareTo(in) < 0) {
            baseSum = diffSum;
        } else if (maxPaymentSum != null && !maxPaymentSum.isEmpty() && maxPaymentSum.compareTo(in) < 0) {
            baseSum = maxPaymentSum;
        } else {
            baseSum = in;
            // nomSum is removed only in the fallback branch, so notes already charged a per-unit
            // fee are not charged the percent as well. The base then counts only the remaining
            // amount.
            if (Boolean.TRUE.equals(commission.getSeparateUnitTypesCalc())) {
                baseSum = baseSum.sub(nomSum);
            }
        }

        double percentValue = commission.getPercentValue();
        Sum fixedValue = commission.getFixedValue();
        CommissionStep cs = null;

        if (commission.getSteps() != null && !commission.getSteps().isEmpty()) {
            // Steps are walked in reverse of their set order, and the first enabled step whose
            // threshold does not exceed the base overrides both percent and fixed value. A step's
            // fixed value may be null, which drops the fixed part even if the commission has one.
            for (CommissionStep step : commission.getSteps().descendingSet()) {
                if (isStepEnable(step, time, pSource)) {
                    if (step.getSum().compareTo(baseSum) <= 0) {
                        cs = step;
                        percentValue = step.getPercentValue();
                        fixedValue = step.getFixedValue();
                        break;
                    }
                }
            }
        }

        // The Inverse formula treats the commission as already contained in the base. With base
        // 1020 and 2%, this gives 1020×2/102 = 20, leaving 1000. Direct replaces it with a plain
        // percent of the base, so 1000×2/100 = 20. Any type other than Direct keeps the
        // contained-in formula here.
        Sum sumCommission = new Sum(baseSum.getSum() * percentValue / (100 + percentValue));
        if (commission.getType() == CommissionType.Direct) {
            sumCommission = new Sum(baseSum.getSum() * percentValue / 100);
        }
        // Fixed and per-unit fees are added after the percent, so the min/max clamp below applies
        // to their total.
        if (fixedValue != null) {
            sumCommission = sumCommission.add(fixedValue);
        }
        if (!nomComm.isEmpty()) {
            sumCommission = sumCommission.add(nomComm);
        }
        // A step minimum takes precedence. The commission-level minimum is tried only when the
        // step minimum did not apply, because there was no step, it had no minimum, or the sum
        // already met it.
        if (cs != null && cs.getMin() != null && !cs.getMin().isEmpty() && sumCommission.compareTo(cs.getMin()) < 0) {
            sumCommission = cs.getMin();
        } else if (commission.getMin() != null && !commission.getMin().isEmpty()
                && sumCommission.compareTo(commission.getMin()) < 0) {
            sumCommission = commission.getMin();
        }
        // The maximum clamp follows the same precedence and runs after the minimum, so when both
        // bounds are crossed the maximum has the last word.
        if (cs != null && cs.getMax() != null && !cs.getMax().isEmpty() && sumCommission.compareTo(cs.getMax()) > 0) {
            sumCommission = cs.getMax();
        } else if (commission.getMax() != null && !commission.getMax().isEmpty()
                && sumCommission.compareTo(commission.getMax()) > 0) {
            sumCommission = commission.getMax();
        }
        // When divRest gives a non-empty remainder r, the commission rises by roundOrder − r. For
        // example, 23 with a remainder of 3 against an order of 10 becomes 30. An exact multiple
        // is left as it is.
        if (commission.getRoundOrder() != null && !commission.getRoundOrder().isEmpty()) {
            Sum rest = sumCommission.divRest(commission.getRoundOrder());
            if (!rest.isEmpty()) {
                sumCommission = sumCommission.add(commission.getRoundOrder().sub(rest));
            }
        }

        return sumCommission;
    }

    /**
     * Same as the full overload below, with the chosen commission always recorded in the session.
     */
    public static Sum calculate(Sum trade, Commission commission, Commission serviceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee) {
        return calculate(trade, commission, serviceCommission, time, pSource, ignoreMMC, providerFee, true);
    }

    /**
     * Behaves like the first overload, but compares the commissions held in each SumResult, which
     * include smsSum. Recording in the session is optional. The max branch returns its already
     * computed result instead of calculating it again.
     */
    public static SumResult calculate(Sum in, Keeper keeper, Commission commission, Commission minCommission, Commission maxCommission,
            Sum trade, Sum maxPaymentSum, Sum diffSum, Date time, String pSource,
            boolean ignoreMMC, FeeSum providerFee, boolean setCurrentComm, Sum smsSum) {
        if (providerFee != null) {
            return calculate(in, keeper, providerFee, trade, maxPaymentSum, diffSum);
        }
        SumResult dealerResult = calculate(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource, smsSum);
        Sum dealerCommission = dealerResult.getCommission();
        if (setCurrentComm) {
            updCurrentCommission(commission);
        }
        if (!dealerResult.getOut().isEmpty() && minCommission != null && !ignoreMMC) {
            SumResult serviceResult = calculate(in, keeper, minCommission, trade, maxPaymentSum, diffSum, time, pSource, smsSum);
            if (serviceResult.getOut().isEmpty() || serviceResult.getCommission().compareTo(dealerCommission) > 0) {
                dealerResult = serviceResult;
                if (setCurrentComm) {
                    updCurrentCommission(minCommission);
                }
                return dealerResult;
            }
        }
        if (maxCommission != null && !ignoreMMC) {
            SumResult serviceResult = calculate(in, keeper, maxCommission, trade, maxPaymentSum, diffSum, time, pSource, smsSum);
            Sum serviceCommission = serviceResult.getCommission();
            if (serviceCommission.compareTo(dealerCommission) < 0) {
                if (setCurrentComm) {
                    updCurrentCommission(maxCommission);
                }
                return serviceResult;
            }
        }
        return dealerResult;

    }

    /**
     * Keeper-based variant that always records the chosen commission in the session.
     */
    public static SumResult calculate(Keeper keeper, Commission commission, Commission minCommission, Commission maxCommission,
            Sum trade, Sum maxPaymentSum, Date time, String pSource,
            boolean ignoreMMC, FeeSum providerFee, Sum smsSum) {
        return calculate(keeper, commission, minCommission, maxCommission, trade, maxPaymentSum, time, pSource, ignoreMMC, providerFee, true, smsSum);
    }

    /**
     * The base is the keeper's total rather than an explicit inserted sum. Unlike the in-based
     * overloads, the min alternative is tried even when the dealer result pays nothing, and it
     * wins only by charging more. Per-unit fees, diffSum and smsSum in the comparison play no part
     * here.
     */
    public static SumResult calculate(Keeper keeper, Commission commission, Commission minCommission, Commission maxCommission,
            Sum trade, Sum maxPaymentSum, Date time, String pSource,
            boolean ignoreMMC, FeeSum providerFee, boolean setCurrentComm, Sum smsSum) {
        if (providerFee != null) {
            return calculate(keeper, providerFee, trade);
        }
        SumResult dealerResult = calculate(keeper, commission, trade, maxPaymentSum, time, pSource, smsSum);
        if (setCurrentComm) {
            updCurrentCommission(commission);

        }
        if (minCommission != null && !ignoreMMC) {
            SumResult serviceResult = calculate(keeper, minCommission, trade, maxPaymentSum, time, pSource, smsSum);
            if (serviceResult.getCommission().compareTo(dealerResult.getCommission()) > 0) {
                dealerResult = serviceResult;
                if (setCurrentComm) {
                    updCurrentCommission(minCommission);
                }
                return dealerResult;
            }
        }
        if (maxCommission != null && !ignoreMMC) {
            SumResult serviceResult = calculate(keeper, maxCommission, trade, maxPaymentSum, time, pSource, smsSum);
            if (serviceResult.getCommission().compareTo(dealerResult.getCommission()) < 0) {
                if (setCurrentComm) {
                    updCurrentCommission(maxCommission);
                }
                return serviceResult;
            }
        }
        return dealerResult;
    }

    /**
     * This is the keeper-based forward calculation. The base is the trade when one is given, or
     * else the keeper's whole sum. The commission is computed inline, with no per-unit fees and no
     * diffSum. The result then pays the trade exactly, pays everything left after commission, or
     * pays nothing and hands the keeper sum back.
     */
    private static SumResult calculate(Keeper keeper, Commission commission, Sum trade, Sum maxPaymentSum, Date time, String pSource, Sum smsSum) {
        if (keeper == null) {
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        }
        if (commission == null) {
            throw new IllegalArgumentException("Ставка комиссии не может быть null");
        }
        Sum s0 = new Sum(0);

        Sum baseSum;
        if (trade != null && !trade.isEmpty()) {
            baseSum = trade;
        } else {
            baseSum = keeper.getSum();
        }

        double percentValue = commission.getPercentValue();
        Sum fixedValue = commission.getFixedValue();
        CommissionStep cs = null;

        if (commission.getSteps() != null && !commission.getSteps().isEmpty()) {
            for (CommissionStep step : commission.getSteps().descendingSet()) {
                if (isStepEnable(step, time, pSource)) {
                    if (step.getSum().compareTo(baseSum) <= 0) {
                        cs = step;
                        percentValue = step.getPercentValue();
                        fixedValue = step.getFixedValue();
                        break;
                    }
                }
            }
        }

        Sum sumCommission = null;
        // This switch, unlike calculateCommissionSum, rejects any type other than Direct and
        // Inverce with IllegalArgumentException.
        switch (commission.getType()) {
            case Direct:
                sumCommission = new Sum(baseSum.getSum() * percentValue / 100);
                break;
            case Inverce:
                sumCommission = new Sum(baseSum.getSum() * percentValue / (100 + percentValue));
                break;
            default:
                throw new IllegalArgumentException("Unknown commission type");
        }
        if (fixedValue != null) {
            sumCommission = sumCommission.add(fixedValue);
        }
        if (cs != null && cs.getMin() != null && !cs.getMin().isEmpty() && sumCommission.compareTo(cs.getMin()) < 0) {
            sumCommission = cs.getMin();
        } else if (commission.getMin() != null && !commission.getMin().isEmpty()
                && sumCommission.compareTo(commission.getMin()) < 0) {
            sumCommission = commission.getMin();
        }
        if (cs != null && cs.getMax() != null && !cs.getMax().isEmpty() && sumCommission.compareTo(cs.getMax()) > 0) {
            sumCommission = cs.getMax();
        } else if (commission.getMax() != null && !commission.getMax().isEmpty()
                && sumCommission.compareTo(commission.getMax()) > 0) {
            sumCommission = commission.getMax();
        }
        if (commission.getRoundOrder() != null && !commission.getRoundOrder().isEmpty()) {
            Sum rest = sumCommission.divRest(commission.getRoundOrder());
            if (!rest.isEmpty()) {
                sumCommission = sumCommission.add(commission.getRoundOrder().sub(rest));
            }
        }
        // A commission strictly greater than the keeper sum refuses the payment. A commission
        // exactly equal to it passes and leaves a zero payout.
        if (sumCommission.compareTo(keeper.getSum()) > 0) {
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), s0, s0, s0, keeper.getSum(), null, smsSum);
        }
        Sum sumOut = keeper.getSum().sub(sumCommission);
        // With a trade, the payout must reach it. For example, keeper 1050, commission 30 and
        // trade 1000 give 1020 ≥ 1000, so 1000 is paid and 20 goes back. With keeper 1020 the
        // remainder 990 is short, and the whole 1020 is returned.
        if (trade != null && !trade.isEmpty()) {
            if (sumOut.compareTo(trade) < 0) {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), s0, s0, s0, keeper.getSum(), null, smsSum);
            } else {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), trade, trade, sumCommission, sumOut.sub(trade), null, smsSum);
            }
        } else {
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOut, sumOut, sumCommission, s0, null, smsSum);
        }
    }

    private static SumResult calculate(Sum in, Keeper keeper, Commission commission, Sum trade, Sum maxPaymentSum, Sum diffSum, Date time, String pSource, Sum smsSum) {
        if (in == null) {
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        }
        if (commission == null) {
            throw new IllegalArgumentException("Ставка комиссии не может быть null");
        }
        Sum s0 = new Sum(0);
        Sum nomSum = new Sum();
        Sum nomComm = new Sum();
        if (keeper != null && keeper.getCashUnits() != null && !keeper.getCashUnits().isEmpty()) {
            if (commission.getUnits() != null && !commission.getUnits().isEmpty()) {
                for (CommissionUnit cu : commission.getUnits()) {
                    for (CashUnit cashUnit : keeper.getCashUnits().keySet()) {
                        if (cu.getCashUnit() == cashUnit.getId()) {
                            if (cu.getFixedValue() != null) {
                                int count = keeper.getCashUnits().get(cashUnit);
                                nomSum = nomSum.add(cashUnit.getNominal().mul(count));
                                nomComm = nomComm.add(cu.getFixedValue().mul(count));
                            }
                        }
                    }
                }
            }
        }

        // smsSum is added on top of the rate commission, so it also counts toward the "commission
        // swallows the insertion" test below.
        Sum sumCommission = calculateCommissionSum(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource);
        if (smsSum != null) {
            sumCommission = sumCommission.add(smsSum);
        }
        Sum sumOut = null;
        Sum keeperCashSum = keeper.getCashSum();
        // When the commission reaches or exceeds the insertion, nothing is paid and the whole
        // insertion comes back. The SMS slot is zero in this branch.
        if (sumCommission.compareTo(in) >= 0) {
            return new SumResult(keeperCashSum, keeper.getCashlessSum(), s0, s0, s0, in, null, s0);
        }
        sumOut = in.sub(sumCommission);
        // A trade takes priority over diffSum and maxPaymentSum, which matches the base priority
        // in calculateCommissionSum.
        if (trade != null && !trade.isEmpty()) {
            if (sumOut.compareTo(trade) < 0) {
                return new SumResult(keeperCashSum, keeper.getCashlessSum(), s0, s0, s0, in, null, s0);
            }
            return new SumResult(keeperCashSum, keeper.getCashlessSum(), trade, trade, sumCommission, sumOut.sub(trade), null, smsSum);

        } else if (diffSum != null && !diffSum.isEmpty()) {
            // The payment is capped at diffSum, with the commission taken from inside it and the
            // rest of the insertion returned. For example, in 1000, diffSum 800 and commission 16
            // give out 784 and change 200. An insertion below diffSum gives negative change, and
            // the payment is refused.
            sumOut = diffSum.sub(sumCommission);
            Sum change = in.sub(diffSum);
            if (change.compareTo(new Sum()) >= 0) {
                return new SumResult(keeperCashSum, keeper.getCashlessSum(), sumOut, sumOut, sumCommission, change, null, smsSum);
            } else {
                return new SumResult(keeperCashSum, keeper.getCashlessSum(), s0, s0, s0, in, null, smsSum);
            }
        } else if (maxPaymentSum != null && !maxPaymentSum.isEmpty()) {
            // If the payout exceeds the cap, exactly the cap is paid and the commission is charged
            // on top. For example, in 1000, cap 500 and commission 10 give out 500 and change 490.
            // A payout already within the cap falls through and is paid whole.
            if (sumOut.compareTo(maxPaymentSum) > 0) {
                sumOut = maxPaymentSum;
                Sum change = in.sub(sumOut).sub(sumCommission);
                if (change.compareTo(new Sum()) >= 0) {
                    return new SumResult(keeperCashSum, keeper.getCashlessSum(), sumOut, sumOut, sumCommission, change, null, smsSum);
                } else {
                    return new SumResult(keeperCashSum, keeper.getCashlessSum(), s0, s0, s0, in, null, smsSum);
                }
            }
        }
        // With no trade, diffSum or exceeded cap, everything after commission is paid and nothing
        // is returned.
        return new SumResult(keeperCashSum, keeper.getCashlessSum(), sumOut, sumOut, sumCommission, s0, null, smsSum);
    }

    /**
     * Returns the amount that must be inserted to cover trade, not a commission. The single
     * service commission wins only when it needs a smaller insertion. A provider fee
     * short-circuits to trade plus fee.
     */
    public static Sum calculate(Sum trade, Commission commission, Commission serviceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, boolean setCurrentComm) {
        if (providerFee != null) {
            return calculate(trade, providerFee);
        }
        Sum dealerResult = calculate(trade, commission, time, pSource);
        if (setCurrentComm) {
            updCurrentCommission(commission);
        }
        if (serviceCommission != null && !ignoreMMC) {
            Sum serviceResult = calculate(trade, serviceCommission, time, pSource);
            if (serviceResult.compareTo(dealerResult) < 0) {
                if (setCurrentComm) {
                    updCurrentCommission(serviceCommission);
                }
                return serviceResult;
            }
        }
        return dealerResult;
    }

    /**
     * The min service commission is checked first and wins when it needs a larger insertion. The
     * service commission wins when it needs a smaller one. Only one of them can be chosen, because
     * each returns at once.
     */
    public static Sum calculateWithMinMax(Sum trade, Commission commission, Commission serviceCommission, Commission minServiceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, boolean setCurrentComm) {
        if (providerFee != null) {
            return calculate(trade, providerFee);
        }
        Sum dealerResult = calculate(trade, commission, time, pSource);
        if (setCurrentComm) {
            updCurrentCommission(commission);
        }
        if (!ignoreMMC) {
            if (minServiceCommission != null) {
                Sum minServiceResult = calculate(trade, minServiceCommission, time, pSource);
                if (minServiceResult.compareTo(dealerResult) > 0) {
                    if (setCurrentComm) {
                        updCurrentCommission(minServiceCommission);
                    }
                    return minServiceResult;
                }
            }
            if (serviceCommission != null) {
                Sum serviceResult = calculate(trade, serviceCommission, time, pSource);
                if (serviceResult.compareTo(dealerResult) < 0) {
                    if (setCurrentComm) {
                        updCurrentCommission(serviceCommission);
                    }
                    return serviceResult;
                }
            }
        }
        return dealerResult;
    }

    /**
     * Finds the smallest insertion whose payout covers trade. A matching zero-percent step
     * shortcuts to trade plus its fixed value. Otherwise the search starts at trade.intSum() and
     * adds new Sum(1) until a full forward calculation pays the trade. For example, Direct 2% on
     * trade 1000 fails at every value up to 1019 and stops at 1020. The number of rounds grows
     * with the commission.
     */
    private static Sum calculate(Sum trade, Commission commission, Date time, String pSource) {
        if (commission == null) {
            throw new IllegalArgumentException("Ставка комиссии не может быть null");
        }
        if (commission.getSteps() != null && commission.getSteps().size() > 0) {
            for (CommissionStep commissionStep : commission.getSteps().descendingSet()) {
                // A percent below 1e-8 counts as zero. The step must also match trade exactly, not
                // merely be below it.
                if (isStepEnable(commissionStep, time, pSource) && commissionStep.getSum().compareTo(trade) == 0 && commissionStep.getPercentValue() < 0.00000001) {
                    return commissionStep.getFixedValue() == null ? trade : trade.add(commissionStep.getFixedValue());
                }
            }
        }
        // Each trial value is wrapped in its own keeper and passed with trade as base, so the
        // commission is computed on trade while the insertion grows.
        Sum in = trade.intSum();
        SumResult res;
        Sum step = new Sum(1);
        // Увеличиваем принимаемую сумму, пока после вычета комиссии она не покроет начисление
        res = calculate(in, getKeeperBySum(in), commission, trade, null, null, time, pSource, null);
        while (res.getOut().compareTo(trade) < 0) {
            in = in.add(step);
            res = calculate(in, getKeeperBySum(in), commission, trade, null, null, time, pSource, null);
        }
        return in;
    }

    /**
     * Returns the largest purchase that, with its commission, fits within limitSum. A commission
     * without steps uses a closed formula. With steps, the answer is searched by changing a step
     * size. For Direct 2%, with no fixed part, a limit of 1020 gives 1020×(1 − 2/102) = 1000. The
     * fixed value is removed before the percent factor is applied.
     */
    public static Sum calculateMaxPurchase(Sum limitSum, Commission commission, Date time, String pSource) {
        if (commission == null) {
            throw new IllegalArgumentException("Ставка комиссии не может быть null");
        }

        if (commission.getSteps() == null && commission.getSteps() == null) {
            Sum result = limitSum;
            if (commission.getFixedValue() != null) {
                result = result.sub(commission.getFixedValue());
            }
            double percentValue = commission.getPercentValue();
            if (commission.getType() == CommissionType.Inverce) {
                // For Inverce the factor is (100+p)/(100+2p). For p = 2 this is 102/104, so a
                // limit of 1040 after the fixed part gives 1020.
                result = result.mul((100 + percentValue) / (100 + 2 * percentValue));
            } else {
                result = result.mul((1 - (percentValue / (100 + percentValue))));
            }
            Sum comm = limitSum.sub(result);
            // This closed-form branch skips a minimum or maximum that is not set. The clamp
            // compares the commission implied by limitSum − result.
            if (commission.getMin() != null && comm.compareTo(commission.getMin()) < 0) {
                result = limitSum.sub(commission.getMin());
            }
            if (commission.getMax() != null && !commission.getMax().isEmpty() && comm.compareTo(commission.getMax()) > 0) {
                result = limitSum.sub(commission.getMax());
            }
            return result;
        } else {
            // Each round tries in − step. While the previous overshoot dif is below the step in
            // basic units, the step halves and in moves to the pre-round value plus the new step.
            // dif is then recomputed as commission plus in minus limitSum. The loop ends once dif
            // is not positive and the step is one basic unit, after one last subtraction of that
            // step.
            Sum result = new Sum(0);
            Sum step = limitSum.div(2.0);
            Sum in = limitSum;
            SumResult res;
            int dif = 0;
            // Подбор суммы делением шага пополам
            while (true) {
                Sum tmp = in;
                in = in.sub(step);
                // An empty Keeper is passed, so per-unit fees never apply to these trial sums.
                res = calculate(in, new Keeper(), commission, null, null, null, time, pSource, null);
                if (dif < step.getBasicSum()) {
                    step = step.div(2.0);
                    in = tmp.add(step);
                }
                if (dif > 0 || step.getBasicSum() != 1) {
                    dif = res.getCommission().add(in).getBasicSum() - (limitSum).getBasicSum();
                } else {
                    in = in.sub(step);
                    break;
                }
            }
            return in;
        }
    }

    /**
     * Builds a keeper whose only content is a CashBackCard made from in. This lets the forward
     * calculations run on a hypothetical insertion without a real one.
     */
    private static Keeper getKeeperBySum(Sum in) {
        Keeper keeper = new Keeper();
        keeper.addCashBackCard(new CashBackCard(0, in));
        return keeper;
    }

    /**
     * Converts a provider-side amount by multiplying by rate before any commission. For example,
     * 10 at rate 75 becomes 750. The chosen commission is recorded in the session.
     */
    public static Sum calculate(Sum provTrade, double rate, Commission commission, Commission minCommission, Commission maxCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee) {
        return calculate(provTrade, rate, commission, minCommission, maxCommission, time, pSource, ignoreMMC, providerFee, true);
    }

    public static Sum calculate(Sum provTrade, double rate, Commission commission, Commission minCommission, Commission maxCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, boolean setCurrentComm) {
        // The provider fee is added to the converted amount, not to provTrade.
        Sum operTrade = provTrade.mul(rate);
        if (providerFee != null) {
            return calculate(operTrade, providerFee);
        }
        return calculate(operTrade, commission, minCommission, maxCommission, time, pSource, ignoreMMC, providerFee, setCurrentComm);
    }

    /**
     * Same as the overload below, with the chosen commission always recorded.
     */
    public static Sum calculate(Sum operTrade, Commission commission, Commission minCommission, Commission maxCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee) {
        return calculate(operTrade, commission, minCommission, maxCommission, time, pSource, ignoreMMC, providerFee, true);
    }

    /**
     * Works on required insertions. The min alternative wins when it requires more and returns at
     * once. The max alternative wins when it requires less than the current result. A provider fee
     * returns operTrade plus the fee.
     */
    public static Sum calculate(Sum operTrade, Commission commission, Commission minCommission, Commission maxCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, boolean setCurrentComm) {
        if (providerFee != null) {
            return calculate(operTrade, providerFee);
        }
        Sum dealerResult = calculate(operTrade, commission, time, pSource);
        if (setCurrentComm) {
            updCurrentCommission(commission);
        }
        if (minCommission != null && !ignoreMMC) {
            Sum serviceResult = calculate(operTrade, minCommission, time, pSource);
            if (serviceResult.compareTo(dealerResult) > 0) {
                dealerResult = serviceResult;
                if (setCurrentComm) {
                    updCurrentCommission(minCommission);
                }
                return dealerResult;
            }
        }
        if (maxCommission != null && !ignoreMMC) {
            Sum serviceResult = calculate(operTrade, maxCommission, time, pSource);
            if (serviceResult.compareTo(dealerResult) < 0) {
                dealerResult = serviceResult;
                if (setCurrentComm) {
                    updCurrentCommission(maxCommission);
                }
            }
        }
        return dealerResult;
    }

    /**
     * A step is enabled only if its payment source is blank or equals pSource exactly. When days,
     * fromTime, toTime and time are all set, the time of day must also lie inside [fromTime,
     * toTime] and the day's bit must be set in the mask. With any of those four null, the time and
     * day test is skipped. The method is synchronized because it mutates the shared formatter and
     * calendar.
     */
    public static synchronized boolean isStepEnable(CommissionStep step, Date time, String pSource) {
        if (step == null) {
            return false;
        }
        if (step.getPaymentSource() != null && !step.getPaymentSource().trim().isEmpty()) {
            if (!step.getPaymentSource().equals(pSource)) {
                return false;
            }
        }
        if (step.getDays() != null && step.getFromTime() != null && step.getToTime() != null && time != null) {
            try {
                // Formatting to HH:mm:ss and parsing back keeps only the time of day, so the
                // comparison ignores the date. The bounds are inclusive, because only strictly
                // after or strictly before rejects.
                if (step.getFromTime().after(timeFormatter.parse(timeFormatter.format(time)))) {
                    return false;
                }
                if (step.getToTime().before(timeFormatter.parse(timeFormatter.format(time)))) {
                    return false;
                }
                dayCalendar.setTime(time);
                // Номер дня недели: понедельник = 0, ..., воскресенье = 6
                int day = dayCalendar.get(Calendar.DAY_OF_WEEK);
                if (day == Calendar.SUNDAY) {
                    day = 6;
                } else {
                    day = day - 2;
                }
                // Days is a bit mask with Monday as bit 0 and Sunday as bit 6. For example, a
                // Wednesday maps from DAY_OF_WEEK 4 to 2, so it passes when days is 31 (Monday to
                // Friday) and fails when days is 96 (Saturday and Sunday).
                if ((step.getDays() & (1 << day)) != 0) {
                    return true;
                }
                return false;

            } catch (Exception e) {
                // Any exception while checking time or day leaves the step enabled rather than
                // skipping it.
                return true;
            }
        }
        return true;
    }

    /**
     * Splits one insertion into several payments and returns one SumResult per payment. With a
     * trade list, each trade is paid in turn from what the previous one left over. Without it, the
     * insertion is cut into chunks bounded by diffSum or by the limits. Only the first result
     * keeps cash, cashless and the final change, so adding the results up does not count them
     * twice. If the first payment fails, a single result returns the whole insertion.
     */
    public static List<SumResult> calculatePackForList(Sum in, Keeper keeper, Commission c, Commission minC, Commission maxC,
            List<Sum> trade, Sum maxPaymentSum, Sum maxTotal,
            Sum diffSum, Date time, String pSource,
            boolean ignoreMMC, Sum smsSum) {
        List<SumResult> sums = new LinkedList<SumResult>();
        Sum income = in;
        if (trade != null && !trade.isEmpty()) {
            for (Sum s : trade) {
                // Each trade applies the same dealer, min and max selection as the single-payment
                // overloads, but nothing is recorded in the session.
                SumResult dealerResult = calculate(income, keeper, c, s, maxPaymentSum, diffSum, time, pSource, smsSum);
                if (!dealerResult.getOut().isEmpty() && minC != null && !ignoreMMC) {
                    SumResult serviceResult = calculate(income, keeper, minC, s, maxPaymentSum, diffSum, time, pSource, smsSum);
                    if (serviceResult.getOut().isEmpty() || serviceResult.getCommission().compareTo(dealerResult.getCommission()) > 0) {
                        dealerResult = serviceResult;
                    }
                }
                if (maxC != null && !ignoreMMC) {
                    SumResult serviceResult = calculate(income, keeper, maxC, s, maxPaymentSum, diffSum, time, pSource, smsSum);
                    if (serviceResult.getCommission().compareTo(dealerResult.getCommission()) < 0) {
                        dealerResult = serviceResult;
                    }
                }
                // One failing trade cancels the whole list, and the entire original insertion
                // comes back, even if earlier trades had succeeded.
                if (dealerResult.getOut().isEmpty()) {
                    return Collections.singletonList(
                            new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(), new Sum(), new Sum(), in, null, smsSum));
                }
                // The change of this payment becomes the insertion for the next trade. For
                // example, in 3000 with trades 1000 and 1500 at a commission of 20 each leaves
                // 1980, and then 460.
                income = dealerResult.getChange();
                if (!sums.isEmpty()) {
                    dealerResult.setCash(new Sum());
                    dealerResult.setCashLess(new Sum());
                }
                dealerResult.setChange(new Sum());
                sums.add(dealerResult);
            }
            // The leftover after the last trade is reported as change on the first result. Each
            // result's own change was zeroed when it was stored.
            sums.get(0).setChange(income);
        } else {
            Sum ost = in;
            Sum maxOutComSum = new Sum();
            boolean first = true;
            // The copy keeps c's rate fields, steps, nominals, timing and separate-unit flag, but
            // the units list is not among the values handed over. It is used for every chunk after
            // the first.
            Commission zeroUnitsComm = new Commission(
                    c.getId(),
                    c.getName(),
                    c.getType(),
                    c.getMin(),
                    c.getMax(),
                    c.getRoundOrder(),
                    c.getPercentValue(),
                    c.getFixedValue(),
                    c.getSteps());
            zeroUnitsComm.setNominals(c.getNominals());
            zeroUnitsComm.setUseTiming(c.getUseTiming());
            zeroUnitsComm.setSeparateUnitTypesCalc(c.getSeparateUnitTypesCalc());
            while (true) {
                // The chunk limit is the smaller of maxPaymentSum and maxTotal, or whichever one
                // is set. It is recomputed each round because maxTotal shrinks below. For example,
                // 15000 and 10000 give 10000.
                Sum mx = maxPaymentSum;
                if ((mx == null) && (maxTotal != null)) {
                    mx = maxTotal;
                } else if ((mx != null) && (maxTotal != null) && (mx.compareTo(maxTotal) > 0)) {
                    mx = maxTotal;
                }
                if (!first) {
                    c = zeroUnitsComm;
                }
                first = false;
                // A diffSum below the remainder sets the chunk size. The limit is used only when
                // there is no diffSum. Otherwise the whole remainder forms the last chunk. For
                // example, in 25000 with a limit of 10000 gives chunks of 10000, 10000 and 5000.
                // Once ost is used up, the next round works on a zero chunk.
                if ((diffSum != null) && (diffSum.compareTo(ost) < 0)) {
                    income = diffSum;
                    ost = ost.sub(diffSum);
                } else if ((diffSum == null) && (mx != null) && (mx.compareTo(ost) < 0)) {
                    income = mx;
                    ost = ost.sub(mx);
                } else {
                    income = ost;
                    ost = new Sum();
                }
                
                SumResult dealerResult = calculate(income, keeper, c, null, mx, diffSum, time, pSource, smsSum);
                if (!dealerResult.getOut().isEmpty() && minC != null && !ignoreMMC) {
                    SumResult serviceResult = calculate(income, keeper, minC, null, mx, diffSum, time, pSource, smsSum);
                    if (serviceResult.getOut().isEmpty() || serviceResult.getCommission().compareTo(dealerResult.getCommission()) > 0) {
                        dealerResult = serviceResult;
                    }
                }
                if (maxC != null && !ignoreMMC) {
                    SumResult serviceResult = calculate(income, keeper, maxC, null, mx, diffSum, time, pSource, smsSum);
                    if (serviceResult.getCommission().compareTo(dealerResult.getCommission()) < 0) {
                        dealerResult = serviceResult;
                    }
                }
                // A failing first chunk refuses everything. A later failing chunk ends the loop,
                // and its returned amount is stored as change on the first result.
                if (dealerResult.getOut().isEmpty() && sums.isEmpty()) {
                    return Collections.singletonList(
                            new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(), new Sum(), new Sum(), in, null, smsSum));
                } else if (dealerResult.getOut().isEmpty()) {
                    sums.get(0).setChange(dealerResult.getChange());
                    break;
                }
                // Running total of payout plus commission over the accepted chunks, used for the
                // final change.
                maxOutComSum = maxOutComSum.add(
                        dealerResult.getOut().add(dealerResult.getCommission()));

                if (!sums.isEmpty()) {
                    dealerResult.setCash(new Sum());
                    dealerResult.setCashLess(new Sum());
                }
                dealerResult.setChange(new Sum());
                sums.add(dealerResult);
                // maxTotal shrinks by each payout, and the loop stops once nothing of it remains.
                if (maxTotal != null) {
                    maxTotal = maxTotal.sub(dealerResult.getOut());
                    if ((maxTotal != null) && (maxTotal.getBasicSum() <= 0)) {
                        break;
                    }
                }
            }
            Sum cashSum = keeper.getCashSum();
            Sum cashLessSum = keeper.getCashlessSum();
            if (!sums.isEmpty() && (cashSum != null) && (cashLessSum != null)) {
                // The final change is cash plus cashless minus everything paid out and charged.
                // For example, cash 25000, no cashless and a total of 24800 give 200. This
                // overwrites any change set when the loop ended.
                sums.get(0).setChange(cashSum.add(cashLessSum.sub(maxOutComSum)));
            }
        }
        return sums;
    }

    /**
     * Adds the per-payment results into one. cash, cashless and change effectively come from the
     * first entry, because the rest were zeroed. commService stays null unless at least one entry
     * carries it.
     */
    public static SumResult calculatePack(Sum in, Keeper keeper, Commission c, Commission minC, Commission maxC,
            List<Sum> trade, Sum maxPSum, Sum maxTotal,
            Sum diffSum, Date time, String pSource,
            boolean ignoreMMC, Sum smsSum) {
        List<SumResult> sums = calculatePackForList(in, keeper, c, minC, maxC, trade, maxPSum, maxTotal, diffSum, time, pSource, ignoreMMC, smsSum);

        SumResult sr = new SumResult();
        sr.setCash(new Sum());
        sr.setCashLess(new Sum());
        sr.setChange(new Sum());
        sr.setCommission(new Sum());
        sr.setOut(new Sum());
        sr.setOutProv(new Sum());
        for (SumResult s : sums) {
            sr.setCash(sr.getCash().add(s.getCash()));
            sr.setCashLess(sr.getCashLess().add(s.getCashLess()));
            sr.setChange(sr.getChange().add(s.getChange()));
            sr.setCommission(sr.getCommission().add(s.getCommission()));
            sr.setOut(sr.getOut().add(s.getOut()));
            sr.setOutProv(sr.getOutProv().add(s.getOutProv()));
            if (s.getCommService() != null) {
                if (sr.getCommService() == null) {
                    sr.setCommService(new Sum());
                }
                sr.setCommService(sr.getCommService().add(s.getCommService()));
            }
        }
        return sr;
    }

    public static Sum calculate(List<Sum> trade, Commission commission, Commission serviceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee) {
        return calculate(trade, commission, serviceCommission, time, pSource, ignoreMMC, providerFee, true);
    }

    /**
     * Adds the required insertion of each trade, each chosen with the min and service
     * alternatives. Since every element records its commission, the session ends with the choice
     * made for the last trade.
     */
    public static Sum calculate(List<Sum> trade, Commission commission, Commission serviceCommission, Commission minServiceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee) {
        Sum sr = new Sum();
        for (Sum st : trade) {
            Sum s = calculateWithMinMax(st, commission, serviceCommission, minServiceCommission, time, pSource, ignoreMMC, providerFee, true);
            sr = sr.add(s);
        }
        return sr;
    }

    /**
     * Adds the required insertions of each trade in order. A provider fee is added once per trade.
     */
    public static Sum calculate(List<Sum> trade, Commission commission, Commission serviceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, boolean setCurrentComm) {
        Sum sr = new Sum();
        for (Sum st : trade) {
            Sum s = calculate(st, commission, serviceCommission, time, pSource, ignoreMMC, providerFee, setCurrentComm);
            sr = sr.add(s);
        }
        return sr;
    }

    public static Sum calculate(Sum min, Sum div, Commission commission, Commission serviceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee) {
        return calculate(min, div, commission, serviceCommission, time, pSource, ignoreMMC, providerFee, true);
    }

    /**
     * Splits min into pieces no larger than div and prices each one separately. For example, 2500
     * with div 1000 gives 1000, 1000 and 500. A null min becomes a single zero piece.
     */
    public static Sum calculate(Sum min, Sum div, Commission commission, Commission serviceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, boolean setCurrentComm) {
        Sum m = (min == null) ? (new Sum()) : min;
        List<Sum> sums = new LinkedList<Sum>();
        while (true) {
            if (m.compareTo(div) <= 0) {
                sums.add(m);
                break;
            } else {
                sums.add(div);
                m = m.sub(div);
            }
        }
        return calculate(sums, commission, serviceCommission, time, pSource, ignoreMMC, providerFee, setCurrentComm);
    }

    /**
     * Returns the insertion needed for sumOut to be paid. With steps, it searches with forward
     * calculations using the session pack's date and the "CASH" source. Without steps, it uses a
     * closed formula in basic units with float rounding. For example, Inverce 2% on 1000 gives
     * round(20) = 20 and returns 1020. The other type gives round(1000×2/98) = 20.
     */
    public static Sum calculateSumIn(Sum sumOut, Commission commission) {
        if ((commission.getSteps() != null) && (commission.getSteps().size() > 0)) {
            Sum step = sumOut.div(2.0);
            Sum in = sumOut;
            Sum res;
            Date d;
            while (true) {
                d = Session.getInstance().getPack().getDate();
                res = calculate(in, getKeeperBySum(in), commission, null, null, null, d, "CASH", null).getOut();
                // If the payout is reached, the method returns when the step is one unit, and
                // otherwise moves down and halves the step. If the payout is short, it moves up by
                // the unchanged step. So a value reached only from below is tested again after the
                // next step down.
                if (res.compareTo(sumOut) >= 0) {
                    if (step.getBasicSum() == 1) {
                        return in;
                    }
                    in = in.sub(step);
                    step = step.div(2.0);
                } else {
                    in = in.add(step);
                }
            }
        } else {
            int sumOutValue = sumOut.getBasicSum();
            float maxPercent = (float) commission.getPercentValue();
            int commFixValue = (commission.getFixedValue() == null) ? 0 : commission.getFixedValue().getBasicSum();

            int comm = 0;
            int fixCom;
            if (commission.getType() == CommissionType.Inverce) {
                comm = Math.round((float) sumOutValue * maxPercent / 100);
                fixCom = Math.round((float) commFixValue * maxPercent / 100);
            } else {
                comm = Math.round((float) sumOut.getBasicSum() * maxPercent / (100F - maxPercent));
                fixCom = Math.round((float) commFixValue * maxPercent / (100F - maxPercent));
            }
            
            // The fixed part is grossed up by the same percent as the payout. For example, a fixed
            // 10 at Inverce 2% adds 10 + round(0.2) = 10.
            comm += commFixValue + fixCom;

            // The minimum is applied before the maximum, and a maximum of zero means no cap.
            int minValue = (commission.getMin() == null) ? 0 : commission.getMin().getBasicSum();
            comm = Math.max(comm, minValue);
            if (commission.getMax() != null && commission.getMax().getBasicSum() != 0) {
                comm = Math.min(comm, commission.getMax().getBasicSum());
            }
            return new Sum(sumOutValue + comm);
        }
    }

    /**
     * Applies the dealer, min and max selection to calculateSumResult and records the winner in
     * the session. The min alternative wins when the dealer result pays something and the min
     * result pays nothing or charges more. The max alternative wins when it charges less, and its
     * result is then calculated a second time.
     */
    public static SumResult calculateSumResult(Sum in, Commission comm, Commission minComm, Commission maxComm, boolean ignoreMMC) {
        SumResult dealerResult = calculateSumResult(in, comm);
        Sum dealerCommission = dealerResult.getCommission();

        updCurrentCommission(comm);
        if (!dealerResult.getOut().isEmpty() && minComm != null && !ignoreMMC) {
            SumResult serviceResult = calculateSumResult(in, minComm);
            Sum serviceCommission = serviceResult.getCommission();
            if (serviceResult.getOut().isEmpty() || serviceCommission.compareTo(dealerCommission) > 0) {
                updCurrentCommission(minComm);
                return serviceResult;
            }
        }
        if (maxComm != null && !ignoreMMC) {
            Sum serviceCommission = calculateSumResult(in, maxComm).getCommission();
            if (serviceCommission.compareTo(dealerCommission) < 0) {
                updCurrentCommission(maxComm);
                return calculateSumResult(in, maxComm);
            }
        }
        return dealerResult;
    }

    /**
     * Works like calculateSumIn but returns a full result. The required insertion goes in the
     * second slot, which the keeper-based results fill from getCashlessSum. The commission is the
     * insertion minus sumOut, and there is no change.
     */
    public static SumResult calculateSumResult(Sum sumOut, Commission commission) {
        if ((commission.getSteps() != null) && !commission.getSteps().isEmpty()) {
            Sum step = sumOut.div(2.0);
            Sum in = sumOut;
            Sum res;
            Date d;
            while (true) {
                d = Session.getInstance().getPack().getDate();
                res = calculate(in, getKeeperBySum(in), commission, null, null, null, d, "CASH", null).getOut();
                if (res.compareTo(sumOut) >= 0) {
                    if (step.getBasicSum() == 1) {
                        return new SumResult(new Sum(0), in, sumOut, sumOut, in.sub(sumOut), new Sum(0), null, null);
                    }
                    in = in.sub(step);
                    step = step.div(2.0);
                } else {
                    in = in.add(step);
                }
            }
        } else {
            int sumOutValue = sumOut.getBasicSum();
            float maxPercent = (float) commission.getPercentValue();
            int commFixValue = (commission.getFixedValue() == null) ? 0 : commission.getFixedValue().getBasicSum();

            int comm = 0;
            int fixCom;
            if (commission.getType() == CommissionType.Inverce) {
                comm = Math.round((float) sumOutValue * maxPercent / 100);       // процент
                fixCom = Math.round((float) commFixValue * maxPercent / 100);    // фиксированная часть комиссии
            } else {
                comm = Math.round((float) sumOut.getBasicSum() * maxPercent / (100F - maxPercent));
                fixCom = Math.round((float) commFixValue * maxPercent / (100F - maxPercent));
            }
            comm += commFixValue + fixCom;

            int minValue = (commission.getMin() == null) ? 0 : commission.getMin().getBasicSum();
            comm = Math.max(comm, minValue);

            if (commission.getMax() != null && commission.getMax().getBasicSum() != 0) {
                comm = Math.min(comm, commission.getMax().getBasicSum());
            }

            // The insertion reported is sumOut plus the clamped commission, so the two always add
            // up.
            return new SumResult(new Sum(0), new Sum(sumOutValue + comm), sumOut, sumOut, new Sum(comm), new Sum(0), null, null);
        }
    }

    /**
     * Расчет сумм, когда комиссию задает провайдер фиксированной суммой.
     * */
    private static SumResult calculate(Sum in, Keeper keeper, FeeSum providerFee, Sum trade, Sum maxPaymentSum, Sum diffSum) {
        // A fixed provider fee replaces every rate and clamp. The branches below otherwise mirror
        // the in-based commission calculation. Unlike the first null check, a null keeper is not
        // rejected here before its sums are read.
        if (in == null) {
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        }
        if (providerFee == null) {
            throw new IllegalArgumentException("Ставка комиссии провайдера не может быть null");
        }
        Sum s0 = new Sum(0);
        Sum sumCommission = new Sum(providerFee.getFee());
        // A fee equal to or above the insertion refuses the payment. The fee object is still
        // attached to the result.
        if (sumCommission.compareTo(in) >= 0) {
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), s0, s0, s0, in, providerFee, null);
        }
        Sum sumOut = in.sub(sumCommission);
        // A trade must be covered after the fee, and diffSum caps the payment with the fee taken
        // from inside it. The maxPaymentSum cap charges the fee on top. For example, in 1000, fee
        // 50 and cap 500 give out 500 and change 450.
        if (trade != null && !trade.isEmpty()) {
            if (sumOut.compareTo(trade) < 0) {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), s0, s0, s0, in, providerFee, null);
            } else {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), trade, trade, sumCommission, sumOut.sub(trade), providerFee, null);
            }
        } else if (diffSum != null && !diffSum.isEmpty()) {
            sumOut = diffSum.sub(sumCommission);
            Sum change = in.sub(diffSum);
            if (change.compareTo(new Sum()) >= 0) {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOut, sumOut, sumCommission, change, providerFee, null);
            } else {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), s0, s0, s0, in, providerFee, null);
            }
        } else if (maxPaymentSum != null && !maxPaymentSum.isEmpty()) {
            if (sumOut.compareTo(maxPaymentSum) > 0) {
                sumOut = maxPaymentSum;
                Sum change = in.sub(sumOut).sub(sumCommission);
                if (change.compareTo(new Sum()) >= 0) {
                    return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOut, sumOut, sumCommission, change, providerFee, null);
                } else {
                    return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), s0, s0, s0, in, providerFee, null);
                }
            }
        }
        return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOut, sumOut, sumCommission, s0, providerFee, null);
    }

    private static SumResult calculate(Keeper keeper, FeeSum providerFee, Sum trade) {
        if (keeper == null) {
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        }
        if (providerFee == null) {
            throw new IllegalArgumentException("Ставка комиссии провайдера не может быть null");
        }
        Sum sumCommission = new Sum(providerFee.getFee());
        // Keeper-based fee calculation. The payout is the keeper sum minus the fee, and an exact
        // match to the keeper sum is refused.
        if (sumCommission.compareTo(keeper.getSum()) >= 0) {
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0), new Sum(0), keeper.getSum(), providerFee, null);
        }
        Sum sumOut = keeper.getSum().sub(sumCommission);
        if (trade != null && !trade.isEmpty()) {
            if (sumOut.compareTo(trade) < 0) {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0), new Sum(0), keeper.getSum(), providerFee, null);
            } else {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), trade, trade, sumCommission, sumOut.sub(trade), providerFee, null);
            }
        } else {
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOut, sumOut, sumCommission, new Sum(0), providerFee, null);
        }
    }

    /**
     * Returns trade plus the fee in basic units. For example, 100000 and 500 give 100500. This is
     * the insertion needed under a provider fee.
     */
    private static Sum calculate(Sum trade, FeeSum providerFee) {
        if (providerFee == null) {
            throw new IllegalArgumentException("Ставка комиссии провайдера не может быть null");
        }
        return new Sum(trade.getBasicSum() + providerFee.getFee());
    }

    /**
     * Stores the chosen commission on the session's current pack. The caller that writes last
     * wins, and a session without a pack fails here.
     */
    private static void updCurrentCommission(Commission currentCommission) {
        Session.getInstance().getPack().setCommission(currentCommission);
    }

    /**
     * Returns only the chosen commission, using the same dealer, min and max selection as the
     * first overload but without touching the session. Neither the compared values nor the
     * returned sum include smsSum. A provider fee returns the fee itself.
     */
    public static Sum calculateCommission(Sum in, Keeper keeper, Commission commission, Commission minCommission, Commission maxCommission, Sum trade, Sum maxPaymentSum, Sum diffSum, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, Sum smsSum) {
        if (providerFee != null) {
            return new Sum(providerFee.getFee());
        }

        SumResult dealerResult = calculate(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource, smsSum);
        Sum dealerCommission = calculateCommissionSum(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource);
        if (!dealerResult.getOut().isEmpty() && minCommission != null && !ignoreMMC) {
            SumResult serviceResult = calculate(in, keeper, minCommission, trade, maxPaymentSum, diffSum, time, pSource, smsSum);
            Sum serviceCommission = calculateCommissionSum(in, keeper, minCommission, trade, maxPaymentSum, diffSum, time, pSource);
            if (serviceResult.getOut().isEmpty() || serviceCommission.compareTo(dealerCommission) > 0) {
                return serviceCommission;
            }
        }
        if (maxCommission != null && !ignoreMMC) {
            Sum serviceCommission = calculateCommissionSum(in, keeper, maxCommission, trade, maxPaymentSum, diffSum, time, pSource);
            if (serviceCommission.compareTo(dealerCommission) < 0) {
                return serviceCommission;
            }
        }
        return dealerCommission;
    }

    /**
     * Расчет итоговой суммы, когда наперед известна принимаемая сумма (in); сдача не выдается.
     * */
    private static SumResult calculateWithoutChange(Sum in, Keeper keeper, Commission commission, Sum trade, Sum maxPaymentSum,
            Sum diffSum, Date time, String pSource, FeeSum providerFee) {
        // The insertion is paid in full, less the commission, and no change is ever given. A
        // provider fee is charged as a fixed amount. If it reaches the insertion, the whole
        // insertion is reported as commission and nothing is paid.
        if (in == null) {
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        }

        if (providerFee != null) {

            Sum sum1 = new Sum(providerFee.getFee());

            if (sum1.compareTo(in) >= 0) {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(),
                        new Sum(0), new Sum(0), in, new Sum(0), providerFee, null);
            }
            Sum sum2 = in.sub(sum1);
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(),
                    sum2, sum2, sum1, new Sum(), providerFee, null);
        }
        if (commission == null) {
            throw new IllegalArgumentException("Ставка комиссии не может быть null");
        }

        Sum sumCommission = calculateCommissionSum(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource);
        Sum keeperCashSum = keeper.getCashSum();
        // The commission is compared with the keeper's cash plus cashless rather than with in. If
        // it reaches that total, all of in is reported as commission.
        if (sumCommission.compareTo(keeperCashSum.add(keeper.getCashlessSum())) >= 0) {
            return new SumResult(keeperCashSum, keeper.getCashlessSum(),
                    new Sum(0), new Sum(0), in, new Sum(0), null, null);
        }
        Sum sumOut = in.sub(sumCommission);
        return new SumResult(keeperCashSum, keeper.getCashlessSum(),
                sumOut, sumOut, sumCommission, new Sum(), null, null);
    }

    /**
     * Расчет итоговой суммы, когда наперед известна принимаемая сумма (in), с учетом
     * минимальной и максимальной комиссий; сдача не выдается.
     * */
    public static SumResult calculateWithoutChange(Sum in, Keeper keeper, Commission commission, Commission minCommission, Commission maxCommission,
            Sum trade, Sum maxPaymentSum, Sum diffSum, Date time, String pSource,
            boolean ignoreMMC, FeeSum providerFee) {
        // Applies the dealer, min and max selection to the no-change calculation and records the
        // winner. A null commission is allowed when a provider fee is given, because the fee
        // branch returns before the null check.
        if (providerFee != null) {
            return calculateWithoutChange(in, keeper, null, trade, maxPaymentSum, diffSum, null, null, providerFee);
        }
        SumResult dealerResult = calculateWithoutChange(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource, null);
        Sum dealerCommission = calculateCommissionSum(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource);
        updCurrentCommission(commission);
        if (!dealerResult.getOut().isEmpty() && minCommission != null && !ignoreMMC) {
            SumResult serviceResult = calculateWithoutChange(in, keeper, minCommission, trade, maxPaymentSum, diffSum, time, pSource, null);
            Sum serviceCommission = calculateCommissionSum(in, keeper, minCommission, trade, maxPaymentSum, diffSum, time, pSource);
            if (serviceResult.getOut().isEmpty() || serviceCommission.compareTo(dealerCommission) > 0) {
                dealerResult = serviceResult;
                updCurrentCommission(minCommission);
                return dealerResult;
            }
        }
        if (maxCommission != null && !ignoreMMC) {
            Sum serviceCommission = calculateCommissionSum(in, keeper, maxCommission, trade, maxPaymentSum, diffSum, time, pSource);
            if (serviceCommission.compareTo(dealerCommission) < 0) {
                updCurrentCommission(maxCommission);
                return calculateWithoutChange(in, keeper, maxCommission, trade, maxPaymentSum, diffSum, time, pSource, null);
            }
        }
        return dealerResult;
    }

    /**
     * Расчет комиссии, когда принимаемая сумма расценивается как часть платежа.
     * */
    public static SumResult calculatePayPart(Sum in, Keeper keeper, Commission commission, Commission minCommission, Commission maxCommission,
            Sum maxPaymentSum, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee) {
        // Uses in itself as the trade, so the commission is always computed on exactly the amount
        // inserted, whatever the diff or cap. The selection between dealer, min and max matches
        // calculateWithoutChange.
        if (providerFee != null) {
            return calculatePayPart(in, keeper, null, maxPaymentSum, null, null, providerFee);
        }
        SumResult dealerResult = calculatePayPart(in, keeper, commission, maxPaymentSum, time, pSource, null);
        // Passing in as the trade makes the base in, so maxPaymentSum never changes the commission
        // figure used for comparison.
        Sum dealerCommission = calculateCommissionSum(in, keeper, commission, in, maxPaymentSum, null, time, pSource);
        updCurrentCommission(commission);
        if (!dealerResult.getOut().isEmpty() && minCommission != null && !ignoreMMC) {
            SumResult serviceResult = calculatePayPart(in, keeper, minCommission, maxPaymentSum, time, pSource, null);
            Sum serviceCommission = calculateCommissionSum(in, keeper, minCommission, in, maxPaymentSum, null, time, pSource);
            if (serviceResult.getOut().isEmpty() || serviceCommission.compareTo(dealerCommission) > 0) {
                dealerResult = serviceResult;
                updCurrentCommission(minCommission);
                return dealerResult;
            }
        }
        if (maxCommission != null && !ignoreMMC) {
            Sum serviceCommission = calculateCommissionSum(in, keeper, maxCommission, in, maxPaymentSum, null, time, pSource);
            if (serviceCommission.compareTo(dealerCommission) < 0) {
                updCurrentCommission(maxCommission);
                return calculatePayPart(in, keeper, maxCommission, maxPaymentSum, time, pSource, null);
            }
        }
        return dealerResult;
    }

    private static SumResult calculatePayPart(Sum in, Keeper keeper, Commission commission, Sum maxPaymentSum,
            Date time, String pSource, FeeSum providerFee) {
        if (in == null) {
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        }

        if (providerFee != null) {

            Sum sum1 = new Sum(providerFee.getFee());

            if (sum1.compareTo(in) >= 0) {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(),
                        new Sum(0), new Sum(0), in, new Sum(0), providerFee, null);
            }
            Sum sum2 = in.sub(sum1);
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(),
                    sum2, sum2, sum1, new Sum(), providerFee, null);
        }
        if (commission == null) {
            throw new IllegalArgumentException("Ставка комиссии не может быть null");
        }

        // Like the no-change calculation, except that diffSum is left out and in serves as the
        // trade, so the base is always the insertion.
        Sum sumCommission = calculateCommissionSum(in, keeper, commission, in, maxPaymentSum, null, time, pSource);
        Sum keeperCashSum = keeper.getCashSum();
        if (sumCommission.compareTo(keeperCashSum.add(keeper.getCashlessSum())) >= 0) {
            return new SumResult(keeperCashSum, keeper.getCashlessSum(),
                    new Sum(0), new Sum(0), in, new Sum(0), null, null);
        }
        Sum sumOut = in.sub(sumCommission);
        return new SumResult(keeperCashSum, keeper.getCashlessSum(),
                sumOut, sumOut, sumCommission, new Sum(), null, null);
    }
}
