/*
 * Prices payments against commission rules and splits incoming money into payout, commission and
 * change. calcCommission is the core pricing routine. calcPaymentResult, calcDealerResult and the
 * provider variants turn its figure into SumResult objects, and the resolve, oper, total and list
 * routines compare a main commission against optional min and max alternatives and keep the
 * winner. The reverse searches repeatedly run calcPaymentResult on trial amounts until the payout
 * or limit fits. Many entry points record the chosen commission on the session's current pack, so
 * the session and its pack must exist before they run.
 */
package ru.torteza.app;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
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

public final class CommissionCalculator {
    
    /**
     * Shared by every call; SimpleDateFormat is not thread-safe, so it is used only inside the
     * synchronized isStepApplicable.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Also shared mutable state, since setTime changes it, so it is touched only inside
     * isStepApplicable.
     */
    private static final GregorianCalendar calendar = new GregorianCalendar();
    
    /**
     * Prices one payment with the main commission and, unless ignoreMMC is set, considers two
     * alternatives. minCommission replaces it when it charges more, or when the main one pays out
     * but the min one cannot; otherwise maxCommission replaces it when it charges less. The min
     * check returns at once, so the max check only ever sees the main commission's figure.
     * Comparisons use calcCommission values, which exclude smsSum, while the returned result
     * includes it. The session pack ends up holding whichever commission produced the returned
     * result.
     */
    public static SumResult resolvePayment(Sum in, Keeper keeper, Commission commission, Commission minCommission, Commission maxCommission, Sum trade, Sum maxPaymentSum, Sum diffSum, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, Sum smsSum) {
        // A provider fee bypasses the commission rules and the min/max comparison entirely, and
        // leaves the session pack's commission untouched.
        if (providerFee != null) {
            return calcProviderResult(in, keeper, providerFee, trade, maxPaymentSum, diffSum);
        } else {
            SumResult dealerResult = calcPaymentResult(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource, smsSum);
            // Recomputed separately so the comparisons below are made on the bare commission,
            // without the SMS charge that calcPaymentResult adds.
            Sum t = calcCommission(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource);
            // Recorded before the alternatives are tried; overwritten below if one of them wins.
            setCurrentCommission(commission);
            // The min alternative is considered only when the main commission yields a payout; the
            // max alternative is still checked either way.
            if (!dealerResult.getOut().isEmpty() && minCommission != null && !ignoreMMC) {
                SumResult minServiceResult = calcPaymentResult(in, keeper, minCommission, trade, maxPaymentSum, diffSum, time, pSource, smsSum);
                Sum minCommissionSum = calcCommission(in, keeper, minCommission, trade, maxPaymentSum, diffSum, time, pSource);
                // An empty payout under minCommission also wins, so a min rule that swallows the
                // whole amount cancels the payment.
                if (minServiceResult.getOut().isEmpty()  || minCommissionSum.compareTo(t) > 0) {
                    dealerResult = minServiceResult;
                    setCurrentCommission(minCommission);
                    return dealerResult;
                }
            }
            if (maxCommission != null && !ignoreMMC) {
                Sum maxModifiedCommission = calcCommission(in, keeper, maxCommission, trade, maxPaymentSum, diffSum, time, pSource);
                // Strictly lower only; an equal figure under maxCommission keeps the main result.
                if (maxModifiedCommission.compareTo(t) < 0) {
                    setCurrentCommission(maxCommission);
                    return calcPaymentResult(in, keeper, maxCommission, trade, maxPaymentSum, diffSum, time, pSource, smsSum);
                }
            }
            return dealerResult;
        }
    }
    
    /**
     * Returns the commission for one payment without deciding the payout. It picks a base sum,
     * selects a commission step, applies the percent and fixed parts plus per-unit fixed charges,
     * clamps to min and max, then rounds up to roundOrder. A null keeper only skips the unit
     * charges; in and commission must not be null.
     */
    public static Sum calcCommission(Sum in, Keeper keeper, Commission commission, Sum trade, Sum maxPaymentSum, Sum diffSum, Date time, String pSource){
        if (in == null) {
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        }
        if (commission == null) {
            throw new IllegalArgumentException("Ставка комиссии не может быть null");
        }
        
        Sum nomSum = new Sum();
        Sum nomComm = new Sum();
        // Per-unit pass: each commission unit with a fixed value whose cash unit id matches a unit
        // the keeper holds adds nominal times count to nomSum and fixed value times count to
        // nomComm. Example: 3 units of nominal 100 with a unit fee of 5 give nomSum 300 and
        // nomComm 15.
        if (keeper!=null&&keeper.getCashUnits()!=null&&!keeper.getCashUnits().isEmpty()) {
            if (commission.getUnits()!=null&&!commission.getUnits().isEmpty()) {
                for (CommissionUnit cu : commission.getUnits())
                    for (CashUnit cashUnit : keeper.getCashUnits().keySet())
                        if (cu.getCashUnit()==cashUnit.getId() && cu.getFixedValue()!=null){
                            int count = keeper.getCashUnits().get(cashUnit);
                            nomSum = nomSum.add(cashUnit.getNominal().mul(count));
                            nomComm = nomComm.add(cu.getFixedValue().mul(count));
                        }
            }
        }

        // Base-sum priority: a non-empty trade wins; then diffSum or maxPaymentSum, each only if
        // smaller than in; otherwise in itself. Example: in 1000 with no trade and maxPaymentSum
        // 600 gives base 600.
        Sum sum;
        if (trade != null && !trade.isEmpty())
            sum = trade;
        else if (diffSum != null && !diffSum.isEmpty() && diffSum.compareTo(in) < 0)
            sum = diffSum;
        else if (maxPaymentSum != null && !maxPaymentSum.isEmpty() && maxPaymentSum.compareTo(in) < 0)
            sum = maxPaymentSum;
        else{
            sum = in;
            // Only in this last case does separate unit calculation remove the unit amount from
            // the base, so those units are charged through nomComm rather than by the percent.
            if (Boolean.TRUE.equals(commission.getSeparateUnitTypesCalc())) {
                sum = sum.sub(nomSum);
            }
        }
        
        double commPercent = commission.getPercentValue();
        Sum commFixed = commission.getFixedValue();
        CommissionStep commStep = null;
        // цикл для проверки комиссии на соответствие времени операции
        if (commission.getSteps() != null && commission.getSteps().size() > 0) {
            // Walks the step set in its descending order and keeps the first step that is
            // applicable for the time and source and whose threshold is not above the base. Its
            // percent and fixed value, even a null fixed value, replace the commission's own.
            Iterator<CommissionStep> steps = commission.getSteps().descendingSet().iterator();
            while(steps.hasNext()) {
                CommissionStep step = steps.next();
                if (isStepApplicable(step, time, pSource))
                    if (step.getSum().compareTo(sum) <= 0) {
                        commPercent = step.getPercentValue();
                        commFixed = step.getFixedValue();
                        commStep = step;
                        break;
                    }
            }
        }
        
        // Default formula takes the commission out of a gross base: 1100 at 10 percent gives
        // 1100·10/110 = 100. Any type other than Direct ends up with this formula.
        Sum s = new Sum(sum.getSum() * commPercent / (commPercent + 100));
        if (commission.getType() == CommissionType.Direct) {
            // Direct charges the percent on top of the base: 1000 at 10 percent gives 100.
            s = new Sum(sum.getSum() * commPercent / 100.);
        }
        if (commFixed != null) {
            s = s.add(commFixed);
        }
        
        // Unit charges are added after the percent part and before clamping, so min and max limit
        // their total as well.
        if (!nomComm.isEmpty()) {
            s = s.add(nomComm);
        }
            
        // A chosen step's min takes precedence. The commission-level min is still checked when the
        // step has no min or the figure already meets it. Example: figure 30 with step min 50
        // gives 50.
        if (commStep != null && commStep.getMin() != null && !commStep.getMin().isEmpty()
                && s.compareTo(commStep.getMin()) < 0) {
            s = commStep.getMin();
        } else if (commission.getMin() != null && !commission.getMin().isEmpty()
                && s.compareTo(commission.getMin()) < 0) {
            s = commission.getMin();
        }

        // Same precedence for the upper bound; an empty max means no cap.
        if (commStep != null && commStep.getMax() != null && !commStep.getMax().isEmpty()
                && s.compareTo(commStep.getMax()) > 0) {
            s = commStep.getMax();
        } else if (commission.getMax() != null && !commission.getMax().isEmpty()
                && s.compareTo(commission.getMax()) > 0) {
            s = commission.getMax();
        }
        
        // Rounds up: a non-zero remainder from divRest is topped up by roundOrder minus that
        // remainder, so a remainder of 3 on an order of 10 adds 7. Rounding runs after clamping,
        // so the final value may sit above max by less than one order.
        if (commission.getRoundOrder() != null && !commission.getRoundOrder().isEmpty()) {
            Sum rest = s.divRest(commission.getRoundOrder());
            if (!rest.isEmpty())
                s = s.add(commission.getRoundOrder().sub(rest));
        }

        return s;
    }
    
    /**
     * Thin wrapper that always records the chosen commission on the session pack.
     */
    public static Sum calcTradeCommission(Sum trade, Commission commission, Commission serviceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee) {
        return calcTotalCommission(trade, commission, serviceCommission, time, pSource, ignoreMMC, providerFee, true);
    }
    
    /**
     * Variant of resolvePayment that passes null for trade, diffSum and the SMS charge, and
     * compares the commission stored in each SumResult rather than recalculating it. Unlike
     * resolvePayment, it never writes to the session pack.
     */
    public static SumResult resolvePaymentWithFlag(Sum in, Keeper keeper, Commission commission, Commission minCommission, Commission maxCommission, Sum trade, Sum maxPaymentSum, Sum diffSum, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, boolean setCommToPack, Sum smsComm) {
        if (providerFee != null) {
            return calcProviderResult(in, keeper, providerFee, null, maxPaymentSum, null);
        } else {
            SumResult dealerResult = calcPaymentResult(in, keeper, commission, null, maxPaymentSum, null, time, pSource, null);
            Sum t = dealerResult.getCommission();
            if (!dealerResult.getOut().isEmpty() && minCommission != null && !ignoreMMC) {
                SumResult minServiceResult = calcPaymentResult(in, keeper, minCommission, null, maxPaymentSum, null, time, pSource, null);
                if (minServiceResult.getOut().isEmpty()  || minServiceResult.getCommission().compareTo(t) > 0) {
                    dealerResult = minServiceResult;
                    return minServiceResult;
                }
            }
            if (maxCommission != null && !ignoreMMC) {
                SumResult maxModifiedCommissionResult = calcPaymentResult(in, keeper, maxCommission, null, maxPaymentSum, null, time, pSource, null);
                Sum maxModifiedCommission = maxModifiedCommissionResult.getCommission();
                if (maxModifiedCommission.compareTo(t) < 0) {
                    return maxModifiedCommissionResult;
                }
            }
            return dealerResult;
        }
    }
    
    /**
     * Prices the keeper's whole balance rather than a given amount, using the same min-then-max
     * selection as resolvePayment. Here the min alternative is taken whenever its commission is
     * higher, regardless of payout, and the chosen commission is recorded on the session pack.
     */
    private static SumResult resolveSplitResult(Keeper keeper, Commission commission, Commission minCommission, Commission maxCommission, Sum trade, Sum maxPaymentSum, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, Sum smsComm) {
        if (providerFee != null) {
            return calcProviderKeeperResult(keeper, providerFee, trade);
        } else {
            SumResult dealerResult = calcDealerResult(keeper, commission, trade, time, pSource, smsComm);
            setCurrentCommission(commission);
            if (minCommission != null && !ignoreMMC) {
                SumResult serviceResult = calcDealerResult(keeper, minCommission, trade, time, pSource, smsComm);
                if (serviceResult.getCommission().compareTo(dealerResult.getCommission()) > 0) {
                    dealerResult = serviceResult;
                    setCurrentCommission(minCommission);
                    return dealerResult;
                }
            }
            if (maxCommission != null && !ignoreMMC) {
                SumResult maxModifiedCommissionResult = calcDealerResult(keeper, maxCommission, trade, time, pSource, smsComm);
                if (maxModifiedCommissionResult.getCommission().compareTo(dealerResult.getCommission()) < 0) {
                    setCurrentCommission(maxCommission);
                    return maxModifiedCommissionResult;
                }
            }
            return dealerResult;
        }
    }
    
    /**
     * Same selection logic and session-pack writes as resolveSplitResult.
     */
    private static SumResult resolveSplitResultFlagged(Keeper keeper, Commission commission, Commission minCommission, Commission maxCommission, Sum trade, Sum maxPaymentSum, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, boolean setCommToPack, Sum smsComm) {
        if (providerFee != null) {
            return calcProviderKeeperResult(keeper, providerFee, trade);
        } else {
            SumResult dealerResult = calcDealerResult(keeper, commission, trade, time, pSource, smsComm);
            setCurrentCommission(commission);
            if (minCommission != null && !ignoreMMC) {
                SumResult serviceResult = calcDealerResult(keeper, minCommission, trade, time, pSource, smsComm);
                if (serviceResult.getCommission().compareTo(dealerResult.getCommission()) > 0) {
                    dealerResult = serviceResult;
                    setCurrentCommission(minCommission);
                    return dealerResult;
                }
            }
            if (maxCommission != null && !ignoreMMC) {
                SumResult maxModifiedCommissionResult = calcDealerResult(keeper, maxCommission, trade, time, pSource, smsComm);
                if (maxModifiedCommissionResult.getCommission().compareTo(dealerResult.getCommission()) < 0) {
                    setCurrentCommission(maxCommission);
                    return maxModifiedCommissionResult;
                }
            }
            return dealerResult;
        }
    }
    
    /**
     * Combines pricing and splitting on the keeper's total sum, with no per-unit charges and no
     * diff or max caps. The base is trade when given, otherwise keeper.getSum(); step choice,
     * clamping and rounding follow calcCommission.
     */
    private static SumResult calcDealerResult(Keeper keeper, Commission commission, Sum trade, Date time, String pSource, Sum smsSum) {
        if (keeper == null) {
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        }
        if (commission == null) {
            throw new IllegalArgumentException("Ставка комиссии не может быть null");
        }

        Sum zeroSum = new Sum(0);
        
        Sum sum;
        if (trade != null && !trade.isEmpty())
            sum = trade;
        else
            sum = keeper.getSum();
        
        double commPercent = commission.getPercentValue();
        Sum commFixed = commission.getFixedValue();
        CommissionStep commStep = null;
        // цикл для проверки комиссии на соответствие времени операции
        if (commission.getSteps() != null && !commission.getSteps().isEmpty()) {
            Iterator<CommissionStep> steps = commission.getSteps().descendingSet().iterator();
            while(steps.hasNext()) {
                CommissionStep step = steps.next();
                if (isStepApplicable(step, time, pSource))
                    if (step.getSum().compareTo(sum) <= 0) {
                        commPercent = step.getPercentValue();
                        commFixed = step.getFixedValue();
                        commStep = step;
                        break;
                    }
            }
        }
        
        Sum s;
        // Unlike calcCommission, a type other than Direct or Inverce is rejected with an
        // exception.
        switch(commission.getType()) {
            case Direct:
                s = new Sum(sum.getSum() * commPercent / 100.);
                break;
            case Inverce:
                s = new Sum(sum.getSum() * commPercent / (commPercent + 100));
                break;
            default:
                throw new IllegalArgumentException("Unknown commission type");
        }
        
        if (commFixed != null) {
            s = s.add(commFixed);
        }
        
        if (commStep != null && commStep.getMin() != null && !commStep.getMin().isEmpty()
                && s.compareTo(commStep.getMin()) < 0) {
            s = commStep.getMin();
        } else if (commission.getMin() != null && !commission.getMin().isEmpty()
                && s.compareTo(commission.getMin()) < 0) {
            s = commission.getMin();
        }
        
        if (commStep != null && commStep.getMax() != null && !commStep.getMax().isEmpty()
                && s.compareTo(commStep.getMax()) > 0) {
            s = commStep.getMax();
        } else if (commission.getMax() != null && !commission.getMax().isEmpty()
                && s.compareTo(commission.getMax()) > 0) {
            s = commission.getMax();
        }
        
        if (commission.getRoundOrder() != null && !commission.getRoundOrder().isEmpty()) {
            Sum rest = s.divRest(commission.getRoundOrder());
            if (!rest.isEmpty())
                s = s.add(commission.getRoundOrder().sub(rest));
        }
        
        // A commission above the keeper's total cancels the payout and returns the whole sum. A
        // commission exactly equal to it continues and gives a zero payout.
        if (s.compareTo(keeper.getSum()) > 0)
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), zeroSum, zeroSum, zeroSum, keeper.getSum(), null, smsSum);
        
        Sum sumOut = keeper.getSum().sub(s);
        
        // With a trade, the payout is exactly trade and the surplus goes to change; too little
        // left after commission cancels the payout. Example: keeper 1000, commission 100 and trade
        // 800 give change 100.
        if (trade != null && !trade.isEmpty()) {
            if (sumOut.compareTo(trade) < 0) 
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), zeroSum, zeroSum, zeroSum, keeper.getSum(), null, smsSum);
            else 
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), trade, trade, s, sumOut.sub(trade), null, smsSum);
        }
        
        return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOut, sumOut, s, zeroSum, null, smsSum);
    }
    
    /**
     * Splits in into payout, commission and change for one commission. The commission comes from
     * calcCommission, plus smsSum when given. keeper must be non-null by the time results are
     * built, because its cash and cashless sums are copied into every result.
     */
    private static SumResult calcPaymentResult(Sum in, Keeper keeper, Commission commission, Sum trade, Sum maxPaymentSum, Sum diffSum, Date time, String pSource, Sum smsSum) {
        if (in == null) {
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        }
        if (commission == null) {
            throw new IllegalArgumentException("Ставка комиссии не может быть null");
        }

        Sum zeroSum = new Sum(0);
        
        Sum nomSum = new Sum();
        Sum nomComm = new Sum();
        if (keeper!=null&&keeper.getCashUnits()!=null&&!keeper.getCashUnits().isEmpty())
            if (commission.getUnits()!=null&&!commission.getUnits().isEmpty()) {
                for (CommissionUnit cu : commission.getUnits())
                    for (CashUnit cashUnit : keeper.getCashUnits().keySet())
                        if (cu.getCashUnit()==cashUnit.getId()&&cu.getFixedValue()!=null) {
                            int count = keeper.getCashUnits().get(cashUnit);
                            nomSum = nomSum.add(cashUnit.getNominal().mul(count));
                            nomComm = nomComm.add(cu.getFixedValue().mul(count));
                        }
            }
        
        // The trade, diffSum and maxPaymentSum values also go into calcCommission, so the base sum
        // and this split use the same limits.
        Sum commissionSum = calcCommission(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource);
        if (smsSum != null)
            commissionSum = commissionSum.add(smsSum);
        
        Sum keeperCashSum = keeper.getCashSum();

        // A commission equal to or above in leaves nothing to pay: the result has zero payout and
        // commission, returns in whole, and has a zero SMS slot. After this, the trade, diffSum
        // and maxPaymentSum branches are tried in that order, and the first matching one wins.
        if (commissionSum.compareTo(in) >= 0)
            return new SumResult(keeperCashSum, keeper.getCashlessSum(), zeroSum, zeroSum, zeroSum, in, null, zeroSum);
        
        Sum sumOut = in.sub(commissionSum);
        
        // Trade fixes the payout: in 1000 with commission 100 and trade 800 pays 800 and leaves
        // change 100.
        if (trade != null && !trade.isEmpty()) {
            if (sumOut.compareTo(trade) < 0) 
                return new SumResult(keeperCashSum, keeper.getCashlessSum(), zeroSum, zeroSum, zeroSum, in, null, zeroSum);
            else 
                return new SumResult(keeperCashSum, keeper.getCashlessSum(), trade, trade, commissionSum, sumOut.sub(trade), null, smsSum);
        }

        // With diffSum, the payout is diffSum minus commission and the change is in minus diffSum;
        // an in below diffSum cancels the payout. Example: in 1000, diffSum 700 and commission 70
        // pay 630 with change 300.
        if (diffSum != null && !diffSum.isEmpty()) {
            sumOut = diffSum.sub(commissionSum);
            Sum diffChange = in.sub(diffSum);
            if (diffChange.compareTo(new Sum()) >= 0) {
                return new SumResult(keeperCashSum, keeper.getCashlessSum(), sumOut, sumOut, commissionSum, diffChange, null, smsSum);
            } else {
                return new SumResult(keeperCashSum, keeper.getCashlessSum(), zeroSum, zeroSum, zeroSum, in, null, smsSum);
            }
        }

        // Only when the payout would exceed maxPaymentSum is it cut to that sum, with the rest
        // going to change. Example: in 1000, commission 50 and max 500 pay 500 with change 450.
        if (maxPaymentSum != null && !maxPaymentSum.isEmpty() && sumOut.compareTo(maxPaymentSum) > 0) {
            sumOut = maxPaymentSum;
            Sum maxPaymentSumChange = in.sub(sumOut).sub(commissionSum);
            if (maxPaymentSumChange.compareTo(new Sum()) >= 0) {
                return new SumResult(keeperCashSum, keeper.getCashlessSum(), sumOut, sumOut, commissionSum, maxPaymentSumChange, null, smsSum);
            } else {
                return new SumResult(keeperCashSum, keeper.getCashlessSum(), zeroSum, zeroSum, zeroSum, in, null, smsSum);
            }
        }
        
        // Default case: everything after commission is paid out and no change is left.
        return new SumResult(keeperCashSum, keeper.getCashlessSum(), sumOut, sumOut, commissionSum, zeroSum, null, smsSum);
    }
        
    /**
     * Returns the gross amount for trade found by calcBaseCommission under commission, or under
     * serviceCommission if that amount is lower. With setCommToPack, the winner is recorded on the
     * session pack. A provider fee short-circuits to trade plus the flat fee.
     */
    public static Sum calcTotalCommission(Sum trade, Commission commission, Commission serviceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, boolean setCommToPack) {
        if (providerFee != null) {
            return calcProviderFeeSum(trade, providerFee);
        } else {
            Sum t = calcBaseCommission(trade, commission, time, pSource);
            if (setCommToPack) {
                setCurrentCommission(commission);
            }
            if (serviceCommission != null && !ignoreMMC) {
                Sum serviceCommissionSum = calcBaseCommission(trade, serviceCommission, time, pSource);
                if (serviceCommissionSum.compareTo(t) < 0) {
                    if (setCommToPack) {
                        setCurrentCommission(serviceCommission);
                    }
                    return serviceCommissionSum;
                }
            }
            return t;
        }
    }
    
    /**
     * Like calcTotalCommission, with minServiceCommission checked first: it wins if its amount is
     * higher than the main one. Otherwise serviceCommission wins if lower. Both comparisons are
     * made against the main figure, and the session pack is written on every non-provider path.
     */
    private static Sum calcMinMaxCommission(Sum trade, Commission commission, Commission serviceCommission, Commission minServiceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, boolean setCommToPack) {
        if (providerFee != null) {
            return calcProviderFeeSum(trade, providerFee);
        } else {
            Sum t = calcBaseCommission(trade, commission, time, pSource);
            setCurrentCommission(commission);
            if (!ignoreMMC) {
                if (minServiceCommission != null) {
                    Sum res = calcBaseCommission(trade, minServiceCommission, time, pSource);
                    if (res.compareTo(t) > 0) {
                        setCurrentCommission(minServiceCommission);
                        return res;
                    }
                }
                if (serviceCommission != null) {
                    Sum res = calcBaseCommission(trade, serviceCommission, time, pSource);
                    if (res.compareTo(t) < 0) {
                        setCurrentCommission(serviceCommission);
                        return res;
                    }
                }
            }
            return t;
        }
    }
    
    /**
     * Finds the smallest amount, stepping from trade.intSum() by new Sum(1), whose payout under
     * commission reaches trade. The result is trade plus its commission, the gross amount, not the
     * commission alone.
     */
    private static Sum calcBaseCommission(Sum trade, Commission commission, Date time, String pSource) {
        if (commission == null) {
            throw new IllegalArgumentException("Ставка комиссии не может быть null");
        }
        
        // Shortcut: an applicable step whose threshold equals trade exactly and whose percent is
        // effectively zero gives trade plus the step's fixed value without searching.
        if (commission.getSteps() != null && commission.getSteps().size() > 0) {
            Iterator<CommissionStep> steps = commission.getSteps().descendingSet().iterator();
            while(steps.hasNext()) {
                CommissionStep step = steps.next();
                if (isStepApplicable(step, time, pSource))
                    if (step.getSum().compareTo(trade) == 0) {
                        if(step.getPercentValue()<1E-8)
                            return step.getFixedValue() == null ? trade : trade.add(step.getFixedValue());
                    }
            }
        }
        
        // подбираем наименьшую сумму внесения, при которой к зачислению выходит не меньше trade
        Sum step = new Sum(1);
        Sum in = trade.intSum();
        // Passing trade makes calcPaymentResult pay out exactly trade once in covers the
        // commission, and nothing before that, so the loop stops at the first such in. Each trial
        // gets a fresh keeper built from in.
        SumResult res = calcPaymentResult(in, makeCashBackKeeper(in), commission, trade, null, null, time, pSource, null);
        
        // Example: trade 1000 under a Direct 10 percent commission has commission 100 on base
        // 1000, so the loop stops at in 1100.
        while (res.getOut().compareTo(trade) < 0) {
            in = in.add(step);
            res = calcPaymentResult(in, makeCashBackKeeper(in), commission, trade, null, null, time, pSource, null);
        }
        
        return in;
    }
    
    /**
     * Searches for a payment amount whose sum with its own commission does not exceed limitSum.
     * When getSteps() is non-null, it narrows the amount with a halving step, pricing each trial
     * with calcPaymentResult on an empty Keeper; otherwise it uses a closed formula.
     */
    public static Sum calcLimitSum(Sum limitSum, Commission commission, Date time, String pSource) {
        if (commission == null) {
            throw new IllegalArgumentException("Ставка комиссии не может быть null");
        }
        
        if (commission.getSteps() != null || commission.getSteps() != null) {
            // делением шага пополам ищем сумму, которая вместе с комиссией укладывается в лимит
            Sum tmp;
            Sum s = new Sum(0);
            Sum in = limitSum;
            Sum amount = in;
            Sum step = amount.div(2.);

            // dif is commission plus trial amount minus limitSum, in basic units. It starts at 0
            // and is recomputed on each pass until the step is one basic unit and the total is no
            // longer above the limit.
            int dif = 0;
            while (true) {
                tmp = in;
                in = in.sub(step);
                SumResult res = calcPaymentResult(in, new Keeper(), commission, null, null, null, time, pSource, null);
                s = res.getCommission();
                // While the overshoot is below the current step, the step is halved and the next
                // trial starts from the previous amount plus the new, halved step.
                if (dif < step.getBasicSum()) {
                    step = step.div(2.);
                    in = tmp.add(step);
                }
                if (dif > 0 || step.getBasicSum() != 1)
                    dif = s.add(in).getBasicSum() - limitSum.getBasicSum();
                else {
                    // Ends when the total fits and the step is one basic unit, returning the trial
                    // amount minus that unit.
                    return in.sub(step);
                }
            }
        }else {
            // Closed form: removes the fixed part, then scales the remainder by 100/(100+p) for
            // non-Inverce types or by (100+p)/(100+2p) for Inverce. Example: limit 1100 at 10
            // percent, non-Inverce and with no fixed part, gives 1000.
            Sum st = limitSum;
            if (commission.getFixedValue()!=null)
                st = st.sub(commission.getFixedValue());
            double per = commission.getPercentValue();
            if (commission.getType() == CommissionType.Inverce)
                st = st.mul(((100. + per) / (100. + 2 * per)));
            else
                st = st.mul(1 - per / (100. + per));
            // The implied commission is the limit minus the result. If it falls below min, the
            // result becomes limit minus min; if it is above a non-empty max, it becomes limit
            // minus max.
            Sum diff = limitSum.sub(st);
            if (commission.getMin() != null && diff.compareTo(commission.getMin()) < 0)
                st = limitSum.sub(commission.getMin());
            if (commission.getMax() != null && !commission.getMax().isEmpty() && diff.compareTo(commission.getMax()) > 0)
                st = limitSum.sub(commission.getMax());
            return st;
        }
    }
    
    /**
     * Builds a fresh keeper holding one cash-back card for in, so each trial price in the searches
     * runs on its own keeper.
     */
    private static Keeper makeCashBackKeeper(Sum in) {
        Keeper keeper = new Keeper();
        keeper.addCashBackCard(new CashBackCard(0, in));
        return keeper;
    }
    
    /**
     * Multiplies provTrade by rate, so provTrade 100 at rate 2.5 becomes 250. It then prices the
     * result with the flat provider fee or with calcOperCommissionFlagged, recording the chosen
     * commission on the session pack.
     */
    public static Sum calcRatedCommission(Sum provTrade, double rate, Commission commission, Commission minCommission,
            Commission maxCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerComm) {
        Sum operTrade = provTrade.mul(rate);
        if (providerComm != null) {
            return calcProviderFeeSum(operTrade, providerComm);
        } else {
            return calcOperCommissionFlagged(operTrade, commission, minCommission, maxCommission, time, pSource, ignoreMMC, providerComm, true);
        }
    }
    
    /**
     * Same computation as calcRatedCommission.
     */
    private static Sum calcRatedCommissionFlagged(Sum provTrade, double rate, Commission commission, Commission minCommission, Commission maxCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerComm, boolean setCommToPack) {
        Sum operTrade = provTrade.mul(rate);
        if (providerComm != null) {
            return calcProviderFeeSum(operTrade, providerComm);
        } else {
            return calcOperCommissionFlagged(operTrade, commission, minCommission, maxCommission, time, pSource, ignoreMMC, providerComm, true);
        }
    }
    
    /**
     * Wrapper that always records the chosen commission on the session pack.
     */
    public static Sum calcOperCommission(Sum operTrade, Commission commission, Commission minCommission, Commission maxCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerComm) {
        return calcOperCommissionFlagged(operTrade, commission, minCommission, maxCommission, time, pSource, ignoreMMC, providerComm, true);
    }
    
    /**
     * Gross amount for operTrade via calcBaseCommission. minCommission replaces it when higher and
     * returns at once; otherwise maxCommission replaces it when lower. With setCommToPack, the
     * session pack gets whichever commission produced the result.
     */
    public static Sum calcOperCommissionFlagged(Sum operTrade, Commission commission, Commission minCommission, Commission maxCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerComm, boolean setCommToPack) {
        if (providerComm != null) {
            return calcProviderFeeSum(operTrade, providerComm);
        } else {
            Sum result = calcBaseCommission(operTrade, commission, time, pSource);
            if (setCommToPack) {
                setCurrentCommission(commission);
            }
            if (minCommission != null && !ignoreMMC) {
                Sum minComm = calcBaseCommission(operTrade, minCommission, time, pSource);
                if (minComm.compareTo(result) > 0){
                    result = minComm;
                    if (setCommToPack) {
                        setCurrentCommission(minCommission);
                    }
                    return result;
                }
            }
            if (maxCommission != null && !ignoreMMC) {
                Sum maxComm = calcBaseCommission(operTrade, maxCommission, time, pSource);
                if (maxComm.compareTo(result) < 0){
                    result = maxComm;
                    if (setCommToPack) {
                        setCurrentCommission(maxCommission);
                    }
                }
            }
            return result;
        }
    }
    
    /**
     * Decides whether a step applies to a payment source and moment. A non-blank step source must
     * equal pSource. The time-window test runs only when days, fromTime, toTime and time are all
     * set. Synchronized because it shares the static format and calendar.
     */
    public synchronized static boolean isStepApplicable(CommissionStep step, Date time, String pSource) {
        if (step==null)
            return false;
        if (step.getPaymentSource()!=null&&!step.getPaymentSource().trim().isEmpty()&&!step.getPaymentSource().equals(pSource))
            return false;
        if (step.getDays() != null && step.getFromTime() != null && step.getToTime() != null && time != null)
            try {
                // Formatting and then parsing with HH:mm:ss keeps only the time of day, so the
                // window is compared on time of day, inclusive at both ends.
                if (!step.getFromTime().after(timeFormat.parse(timeFormat.format(time)))) {
                    if (!step.getToTime().before(timeFormat.parse(timeFormat.format(time)))) {
                        calendar.setTime(time);
                        // Maps DAY_OF_WEEK to a bit index, from Monday 0 through Saturday 5, with
                        // Sunday 6. Example: Wednesday (4) tests bit 2, so a days mask of 4 allows
                        // only Wednesday.
                        int day = calendar.get(GregorianCalendar.DAY_OF_WEEK);
                        if (day == GregorianCalendar.SUNDAY)
                            day = 6;
                        else
                            day -= 2;
                        if ((step.getDays() & (1 << day)) != 0)
                            return true;
                    }
                }
                // Once the window test runs, a time outside the window or a day missing from the
                // mask rejects the step.
                return false;
            } catch (Exception ex) {
            }
        // Reached when no window is configured, or when formatting or parsing threw; both cases
        // treat the step as applicable.
        return true;
    }

    /**
     * Breaks one incoming payment into a list of SumResults. Without trades, it cuts in into
     * chunks limited by diffSum, or by the smaller of maxPaymentSum and maxTotal, and prices each
     * chunk. With a list of trades, it prices each trade in turn from what remains. In both paths
     * the first result carries the keeper's cash and cashless sums and the final change, while
     * later results have those zeroed so totals count them once.
     */
    public static List<SumResult> calcSumResults(Sum in, Keeper keeper, Commission commission, Commission minCommission, Commission maxCommission, List<Sum> trade, Sum maxPaymentSum, Sum maxTotal, Sum diffSum, Date time, String pSource, boolean ignoreMMC, Sum smsComm) {
        List<SumResult> sums = new LinkedList<SumResult>();

        Sum income = in;
        
        if (trade == null || trade.isEmpty()) {
            SumResult dealerResult;
            boolean isFirstLoop = true;
            // Copy of commission built without passing its units; it replaces commission from the
            // second chunk on.
            Commission noUnitsComm = new Commission(commission.getId(), commission.getName(),commission.getType(), commission.getMin(),
                    commission.getMax(), commission.getRoundOrder(), commission.getPercentValue(), commission.getFixedValue(), commission.getSteps());
            noUnitsComm.setNominals(commission.getNominals());
            noUnitsComm.setUseTiming(commission.getUseTiming());
            noUnitsComm.setSeparateUnitTypesCalc(commission.getSeparateUnitTypesCalc());
            Sum ost=in;
            Sum maxComm = new Sum();
            // Repeats while maxTotal is null, or while its remainder after subtracting each
            // chunk's payout stays positive. With no maxTotal, the loop ends only through the
            // empty-payout exits below.
            do{
                // Effective per-chunk cap: the smaller of maxPaymentSum and maxTotal, whichever of
                // them are set.
                Sum mx = maxPaymentSum;
                if (maxPaymentSum == null && maxTotal != null)
                    mx = maxTotal;
                else if (mx != null && maxTotal != null && mx.compareTo(maxTotal)>0)
                    mx = maxTotal;
                
                if(!isFirstLoop){
                    commission = noUnitsComm;
                }
                isFirstLoop=false;
                // Chunk choice: a diffSum below the remaining amount becomes the chunk; without
                // diffSum, a cap below the remainder does; otherwise the whole remainder is taken.
                // Example: remainder 2500 with cap 1000 gives chunks 1000, 1000 and 500, then an
                // empty chunk that ends the loop.
                if (diffSum!=null && diffSum.compareTo(ost)<0) {
                    income = diffSum;
                    ost = ost.sub(income);
                } else {
                    if (diffSum==null&&mx!=null&&mx.compareTo(ost)<0){
                        income = mx;
                        ost = ost.sub(income);
                    }else{
                        income = ost;
                        ost = new Sum();
                    }
                }
                
                // Each chunk is priced without touching the session pack. The min alternative is
                // taken when the main one pays out and the min one pays nothing or charges more;
                // then the max alternative is taken when it charges less than the result kept so
                // far.
                dealerResult = calcPaymentResult(income, keeper, commission, null, mx, diffSum, time, pSource, smsComm);
                if (!dealerResult.getOut().isEmpty() && minCommission != null && !ignoreMMC){
                    SumResult minServiceResult = calcPaymentResult(income, keeper, minCommission, null, mx, diffSum, time, pSource, smsComm);
                    if(minServiceResult.getOut().isEmpty() 
                            || minServiceResult.getCommission().compareTo(dealerResult.getCommission()) > 0) {
                        dealerResult = minServiceResult;
                    }
                }
                if (maxCommission != null && !ignoreMMC){
                    SumResult maxModifiedCommissionResult = calcPaymentResult(income, keeper, maxCommission, null, mx, diffSum, time, pSource, smsComm);
                    if(maxModifiedCommissionResult.getCommission().compareTo(dealerResult.getCommission()) < 0) {
                        dealerResult = maxModifiedCommissionResult;
                    }
                }
                
                // A first chunk that pays nothing aborts the whole split: a single result returns
                // all of in as change.
                if (dealerResult.getOut().isEmpty()&&sums.isEmpty()) {
                    return Collections.singletonList(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(), new Sum(), new Sum(), in, null, smsComm));
                }else
                if (dealerResult.getOut().isEmpty()) {
                    sums.get(0).setChange(dealerResult.getChange());
                    break;
                }else {
                    // maxComm accumulates the payout plus commission of each accepted chunk, for
                    // the final change calculation.
                    maxComm = maxComm.add(dealerResult.getOut().add(dealerResult.getCommission()));
                    if (!sums.isEmpty()){
                        dealerResult.setCash(new Sum());
                        dealerResult.setCashLess(new Sum());
                    }
                    dealerResult.setChange(new Sum());
                    sums.add(dealerResult);
                }
            }while(maxTotal == null || (maxTotal=maxTotal.sub(dealerResult.getOut()))==null || maxTotal.getBasicSum()>0);
            
            // The final change is keeper cash plus cashless minus every accepted payout and
            // commission, overriding any change set earlier. Example: 1000 cash paid out as two
            // chunks of 450 plus 50 commission each leaves 0.
            Sum keeperCash = keeper.getCashSum();
            Sum keeperCashless = keeper.getCashlessSum();
            if (!sums.isEmpty()&&keeperCash!=null&&keeperCashless!=null){
                sums.get(0).setChange(keeperCash.add(keeperCashless.sub(maxComm)));
            }
            
        } else {
            // Each trade is priced against what the previous one left over, so trades are settled
            // in list order, and any trade the remainder cannot cover cancels the whole list.
            for(Sum tr:trade) {
                //проверка ставки услуги
                SumResult dealerResult = calcPaymentResult(income, keeper, commission, tr, maxPaymentSum, diffSum, time, pSource, smsComm);
                if (!dealerResult.getOut().isEmpty() && minCommission != null && !ignoreMMC){
                    SumResult minServiceResult = calcPaymentResult(income, keeper, minCommission, tr, maxPaymentSum, diffSum, time, pSource, smsComm);
                    if(minServiceResult.getOut().isEmpty() 
                            || minServiceResult.getCommission().compareTo(dealerResult.getCommission()) > 0) {
                        dealerResult = minServiceResult;
                    }
                }
                if (maxCommission != null && !ignoreMMC){
                    SumResult maxModifiedCommissionResult = calcPaymentResult(income, keeper, maxCommission, tr, maxPaymentSum, diffSum, time, pSource, smsComm);
                    if(maxModifiedCommissionResult.getCommission().compareTo(dealerResult.getCommission()) < 0) {
                        dealerResult = maxModifiedCommissionResult;
                    }
                }
                if(dealerResult.getOut().isEmpty())
                    return Collections.singletonList(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(), new Sum(), new Sum(), in, null, smsComm));
                else{
                    // The change left by this trade becomes the income for the next one.
                    income = dealerResult.getChange();
                    if (!sums.isEmpty()){
                        dealerResult.setCash(new Sum());
                        dealerResult.setCashLess(new Sum());
                    }
                    dealerResult.setChange(new Sum());
                    sums.add(dealerResult);
                }
            }
            // After all trades, the leftover is reported once, on the first result.
            sums.get(0).setChange(income);
        }

        return sums;
    }

    /**
     * Adds every field of the results from calcSumResults into one SumResult. commService stays
     * null unless at least one part has it.
     */
    public static SumResult calcAggregateResult(Sum in, Keeper keeper, Commission commission, Commission minCommission,
            Commission maxCommission, List<Sum> trade, Sum maxPaymentSum, Sum maxTotal, Sum diffSum, Date time, String pSource, boolean ignoreMMC, Sum smsComm) {
        List<SumResult> sums = calcSumResults(in, keeper, commission, minCommission, maxCommission, trade, maxPaymentSum, maxTotal, diffSum, time, pSource, ignoreMMC, smsComm);
        
        SumResult sr = new SumResult();
        sr.setCash(new Sum());
        sr.setCashLess(new Sum());
        sr.setChange(new Sum());
        sr.setCommission(new Sum());
        sr.setOut(new Sum());
        sr.setOutProv(new Sum());
        
        for(SumResult s : sums){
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
    
    /**
     * Wrapper that records the chosen commission on the session pack.
     */
    public static Sum calcListCommission(List<Sum> trade, Commission commission, Commission serviceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerComm) {
        return calcListCommissionFlagged(trade, commission, serviceCommission, time, pSource, ignoreMMC, providerComm, true);
    }

    /**
     * Adds up calcMinMaxCommission over each trade; the session pack ends up holding the
     * commission chosen for the last trade.
     */
    public static Sum calcListMinCommission(List<Sum> trade, Commission commission, Commission serviceCommission,
            Commission minServiceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerComm) {
        Sum sr = new Sum();
        for(Sum st:trade) {
            sr = sr.add(calcMinMaxCommission(st, commission, serviceCommission, minServiceCommission, time, pSource, ignoreMMC, providerComm, true));
        }
        return sr;
    }

    /**
     * Adds up calcTotalCommission over each trade in list order; with setCommToPack, the pack ends
     * up holding the last trade's choice. An empty list gives an empty Sum.
     */
    private static Sum calcListCommissionFlagged(List<Sum> trade, Commission commission, Commission serviceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerComm, boolean setCommToPack) {
        Sum sr = new Sum();
        for(Sum st:trade) {
            sr = sr.add(calcTotalCommission(st, commission, serviceCommission, time, pSource, ignoreMMC, providerComm, setCommToPack));
        }
        return sr;
    }
    
    /**
     * Splits min into pieces of size div and sums their amounts; min 250 with div 100 gives pieces
     * 100, 100 and 50. A null min counts as an empty Sum, and with min above zero, div must be
     * above zero for the loop to end.
     */
    public static Sum calcRangeCommission(Sum min, Sum div, Commission commission, Commission serviceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerComm) {
        if (min == null) {
            min = new Sum();
        }
        List<Sum> lst = new LinkedList<Sum>();
        while (true) {
            if (min.compareTo(div) <= 0) {
                lst.add(min);
                return calcListCommissionFlagged(lst, commission, serviceCommission, time, pSource, ignoreMMC, providerComm, true);
            } else {
                lst.add(div);
                min = min.sub(div);
            }
        }
    }
    
    /**
     * Same splitting and summing as calcRangeCommission.
     */
    private static Sum calcRangeCommissionFlagged(Sum min, Sum div, Commission commission, Commission serviceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerComm, boolean setCommToPack) {
        if (min == null) {
            min = new Sum();
        }
        List<Sum> lst = new LinkedList<Sum>();
        while (true) {
            if (min.compareTo(div) <= 0) {
                lst.add(min);
                return calcListCommissionFlagged(lst, commission, serviceCommission, time, pSource, ignoreMMC, providerComm, true);
            } else {
                lst.add(div);
                min = min.sub(div);
            }
        }
    }
    
    /**
     * Finds the amount to take in so that sumOut is paid out after commission. With steps, it
     * searches with a halving step, pricing each trial at the session pack's date with a "CASH"
     * source. Without steps, it uses a closed formula in basic units.
     */
    private static Sum calcInverseAmount(Sum sumOut, Commission commission) {
        if (commission.getSteps() != null && commission.getSteps().size() > 0) {
            // делением шага пополам ищем сумму внесения, дающую к зачислению sumOut
            Sum in = sumOut;
            Sum step = in.div(2.);
            while (true) {
                // A trial that pays at least sumOut moves down by the step and halves it; one that
                // pays less moves up without halving. The search stops at the first sufficient
                // trial once the step is a single basic unit.
                Sum res = calcPaymentResult(in, makeCashBackKeeper(in), commission, null, null, null, Session.getInstance().getPack().getDate(), "CASH", null).getOut();
                if (res.compareTo(sumOut) >= 0) {
                    if (step.getBasicSum() == 1) {
                        return in;
                    }
                    in = in.sub(step);
                    step = step.div(2.);
                } else {
                    in = in.add(step);
                }
            }
        } else {
            int s = sumOut.getBasicSum();
            float percent = (float) commission.getPercentValue();
            int cfv;
            if (commission.getFixedValue() == null) {
                cfv = 0;
            } else {
                cfv = commission.getFixedValue().getBasicSum();
            }
            int comm, fixCom;
            // Grosses the percent up: Inverce uses s·p/100, other types use s·p/(100−p). Example:
            // a non-Inverce commission at 10 percent with s 900 gives 100, so 1000 goes in. The
            // fixed part is grossed up the same way and added alongside itself.
            if (commission.getType() == CommissionType.Inverce) {
                comm = Math.round(s * percent / 100F);
                fixCom = Math.round(cfv * percent / 100F);
            } else {
                comm = Math.round(sumOut.getBasicSum() * percent / (100F - percent));
                fixCom = Math.round(cfv * percent / (100F - percent));
            }
            int totalComm = comm + cfv + fixCom;
            int min;
            if(commission.getMin()==null)
                min = 0;
            else
                min = commission.getMin().getBasicSum();
            // Commission is raised to min and, when max is non-zero, limited to it; no roundOrder
            // is applied here.
            int out = Math.max(totalComm, min);
            if (commission.getMax() != null && commission.getMax().getBasicSum() != 0) {
                out = Math.min(out, commission.getMax().getBasicSum());
            }
            return new Sum(s + out);
        }
    }
    
    /**
     * Like resolvePayment, but priced from the payout side through calcSimpleInverseResult, with
     * in treated as the amount to pay out. The session pack records the winning commission.
     */
    public static SumResult calcSimpleResult(Sum in, Commission comm, Commission minComm, Commission maxComm, boolean ignoreMMC) {
        SumResult dealerResult = calcSimpleInverseResult(in, comm);
        Sum t = dealerResult.getCommission();
        setCurrentCommission(comm);
        
        if (!dealerResult.getOut().isEmpty() && minComm != null && !ignoreMMC) {
            SumResult minServiceResult = calcSimpleInverseResult(in, minComm);
            Sum minCommissionSum = minServiceResult.getCommission();
            if (minServiceResult.getOut().isEmpty() || minCommissionSum.compareTo(t) > 0) {
                setCurrentCommission(minComm);
                return minServiceResult;
            }
        }
        if (maxComm != null && !ignoreMMC) {
            Sum maxModifiedCommission = calcSimpleInverseResult(in, maxComm).getCommission();
            if(maxModifiedCommission.compareTo(t) < 0){
                setCurrentCommission(maxComm);
                return calcSimpleInverseResult(in, maxComm);
            }
        }
        
        return dealerResult;
    }
    
    /**
     * Same search and formula as calcInverseAmount, but returns a SumResult with zero cash, the
     * gross amount in the cashless slot, sumOut as the payout and the difference as the
     * commission.
     */
    private static SumResult calcSimpleInverseResult(Sum sumOut, Commission commission) {
        Sum zeroSum = new Sum(0);
        if (commission.getSteps() != null && !commission.getSteps().isEmpty()) {
            Sum in = sumOut;
            Sum step = in.div(2.);
            while (true) {
                Sum res = calcPaymentResult(in, makeCashBackKeeper(in), commission, null, null, null, Session.getInstance().getPack().getDate(), "CASH", null).getOut();
                if (res.compareTo(sumOut) >= 0) {
                    if (step.getBasicSum() == 1) {
                        // The commission here is simply the found amount minus sumOut, so any
                        // overshoot left by the search counts as commission.
                        return new SumResult(zeroSum, in, sumOut, sumOut, in.sub(sumOut), zeroSum, null, null);
                    }
                    in = in.sub(step);
                    step = step.div(2.);
                } else {
                    in = in.add(step);
                }
            }
        }
        else{
            int s = sumOut.getBasicSum();
            float percent = (float) commission.getPercentValue();
            int cfv;
            if (commission.getFixedValue() == null) {
                cfv = 0;
            } else {
                cfv = commission.getFixedValue().getBasicSum();
            }
            int comm, fixCom;
            if (commission.getType() == CommissionType.Inverce) {
                comm = Math.round(s * percent / 100F);
                fixCom = Math.round(cfv * percent / 100F);
            } else {
                comm = Math.round(sumOut.getBasicSum() * percent / (100F - percent));
                fixCom = Math.round(cfv * percent / (100F - percent));
            }
            int totalComm = comm + cfv + fixCom;
            int min;
            if(commission.getMin()==null)
                min = 0;
            else
                min = commission.getMin().getBasicSum();
            int out = Math.max(totalComm, min);
            if (commission.getMax() != null && commission.getMax().getBasicSum() != 0) {
                out = Math.min(out, commission.getMax().getBasicSum());
            }
            // The gross amount, s plus the clamped commission, goes into the cashless slot.
            return new SumResult(zeroSum, new Sum(s + out), sumOut, sumOut, new Sum(out), zeroSum, null, null);
        }
    }
    
    /**
     * Same payout, trade, diff and max branches as calcPaymentResult, but the commission is the
     * provider's flat fee, and the fee object travels in the result. keeper must be non-null.
     */
    private static SumResult calcProviderResult(Sum in, Keeper keeper, FeeSum providerFee, Sum trade, Sum maxPaymentSum, Sum diffSum) {
        if (in == null) {
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        }
        if (providerFee == null) {
            throw new IllegalArgumentException("Ставка комиссии провайдера не может быть null");
        }

        Sum zeroSum = new Sum(0);
        // The fee is a flat value, independent of the amount; a fee at or above in cancels the
        // payout.
        Sum commissionSum = new Sum(providerFee.getFee());

        if (commissionSum.compareTo(in) >= 0)
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), zeroSum, zeroSum, zeroSum, in, providerFee, null);
        Sum sumOut = in.sub(commissionSum);
        
        if (trade != null && !trade.isEmpty()) {
            if (sumOut.compareTo(trade) < 0) {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), zeroSum, zeroSum, zeroSum, in, providerFee, null);
            } else {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), trade, trade, commissionSum, sumOut.sub(trade), providerFee, null);
            }
        }

        if (diffSum != null && !diffSum.isEmpty()) {
            sumOut = diffSum.sub(commissionSum);
            Sum diffChange = in.sub(diffSum);
            if (diffChange.compareTo(new Sum()) >= 0) {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOut, sumOut, commissionSum, diffChange, providerFee, null);
            } else {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), zeroSum, zeroSum, zeroSum, in, providerFee, null);
            }
        }

        if (maxPaymentSum != null && !maxPaymentSum.isEmpty() && sumOut.compareTo(maxPaymentSum) > 0) {
            sumOut = maxPaymentSum;
            Sum maxPaymentSumChange = in.sub(sumOut).sub(commissionSum);
            if (maxPaymentSumChange.compareTo(new Sum()) >= 0) {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOut, sumOut, commissionSum, maxPaymentSumChange, providerFee, null);
            } else {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), zeroSum, zeroSum, zeroSum, in, providerFee, null);
            }
        }
        
        return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOut, sumOut, commissionSum, zeroSum, providerFee, null);
    }
    
    /**
     * Keeper-based counterpart of calcProviderResult: the flat fee is taken from the keeper's
     * total rather than from a given amount.
     */
    private static SumResult calcProviderKeeperResult(Keeper keeper, FeeSum providerFee, Sum trade) {
        if (keeper == null) {
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        }
        if (providerFee == null) {
            throw new IllegalArgumentException("Ставка комиссии провайдера не может быть null");
        }

        Sum s = new Sum(providerFee.getFee());
        if (s.compareTo(keeper.getSum()) >= 0)
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0), new Sum(0), keeper.getSum(), providerFee, null);
        
        Sum sumOut = keeper.getSum().sub(s);
        
        if (trade != null && !trade.isEmpty()) {
            if (sumOut.compareTo(trade) < 0) 
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0), new Sum(0), keeper.getSum(), providerFee, null);
            else 
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), trade, trade, s, sumOut.sub(trade), providerFee, null);
        }
        
        return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOut, sumOut, s, new Sum(0), providerFee, null);
    }

    /**
     * Adds the flat fee, in basic units, to trade's basic sum; a basic sum of 1000 with fee 50
     * gives 1050.
     */
    private static Sum calcProviderFeeSum(Sum trade, FeeSum providerComm) {
        if (providerComm == null) {
            throw new IllegalArgumentException("Ставка комиссии провайдера не может быть null");
        }
        return new Sum(trade.getBasicSum() + providerComm.getFee());
    }
    
    /**
     * Shared state: writes onto the session's current pack, which must exist whenever a pricing
     * path that records its choice runs.
     */
    private static void setCurrentCommission(Commission currentCommission) {
        Session.getInstance().getPack().setCommission(currentCommission);
    }

    /**
     * Returns only the commission figure chosen by the same min/max rules as resolvePayment, with
     * diffSum and SMS left out and no write to the session pack. A provider fee is returned as a
     * flat Sum.
     */
    public static Sum calcFinalCommission(Sum in, Keeper keeper, Commission commission, Commission minCommission,
            Commission maxCommission, Sum trade, Sum maxPaymentSum, Sum diffSum, Date time, String pSource,
            boolean ignoreMMC, FeeSum providerFee, Sum smsComm) {
        if (providerFee != null) {
            return new Sum(providerFee.getFee());
        }
        SumResult dealerResult = calcPaymentResult(in, keeper, commission, trade, maxPaymentSum, null, time, pSource, smsComm);
        Sum t = calcCommission(in, keeper, commission, trade, maxPaymentSum, null, time, pSource);
        if (!dealerResult.getOut().isEmpty() && minCommission != null && !ignoreMMC) {
            SumResult minServiceResult = calcPaymentResult(in, keeper, minCommission, trade, maxPaymentSum, null, time, pSource, smsComm);
            Sum minCommissionSum = calcCommission(in, keeper, minCommission, trade, maxPaymentSum, null, time, pSource);
            if (minServiceResult.getOut().isEmpty()  || minCommissionSum.compareTo(t) > 0) {
                return minCommissionSum;
            }
        }
        if (maxCommission != null && !ignoreMMC) {
            Sum maxModifiedCommission = calcCommission(in, keeper, maxCommission, trade, maxPaymentSum, null, time, pSource);
            if (maxModifiedCommission.compareTo(t) < 0){
                return maxModifiedCommission;
            }
        }
        return t;
    }

    /**
     * Simplified split with no trade, diff or max branches and no SMS: the whole of in minus the
     * commission is paid out. A fee at or above in gives a zero payout and puts in into the
     * commission slot.
     */
    private static SumResult calcProviderPaymentResult(Sum in, Keeper keeper, Commission commission, Sum trade,
            Sum maxPaymentSum, Sum diffSum, Date time, String pSource, FeeSum fee) {
        if (in == null) {
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        }
        if (commission == null && fee == null) {
            throw new IllegalArgumentException("Ставка комиссии не может быть null");
        }

        if (fee != null) {
            Sum commissionSum = new Sum(fee.getFee());

            if (commissionSum.compareTo(in) >= 0) {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0), in, new Sum(0), fee, null);
            }

            Sum sumOut = in.sub(commissionSum);
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOut, sumOut, commissionSum, new Sum(), fee, null);
        } else {
            Sum commissionSum = calcCommission(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource);
            Sum keeperCashSum = keeper.getCashSum();
            // In the commission branch, the cancel test compares against the keeper's cash plus
            // cashless total rather than against in.
            if (commissionSum.compareTo(keeperCashSum.add(keeper.getCashlessSum())) >= 0) {
                return new SumResult(keeperCashSum, keeper.getCashlessSum(), new Sum(0), new Sum(0), in, new Sum(0), null, null);
            }
            Sum sumOut = in.sub(commissionSum);
            return new SumResult(keeperCashSum, keeper.getCashlessSum(), sumOut, sumOut, commissionSum, new Sum(), null, null);
        }
    }
    
    /**
     * Same selection as resolvePayment, but splitting through calcProviderPaymentResult. Here
     * trade and maxPaymentSum only shape the commission base, and diffSum is not used.
     */
    public static SumResult resolveFinalPayment(Sum in, Keeper keeper, Commission commission, Commission minCommission, Commission maxCommission, Sum trade, Sum maxPaymentSum, Sum diffSum, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee) {
        if (providerFee != null) {
            return calcProviderPaymentResult(in, keeper, null, trade, maxPaymentSum, null, null, null, providerFee);
        } else {
            SumResult dealerResult = calcProviderPaymentResult(in, keeper, commission, trade, maxPaymentSum, null, time, pSource, null);
            Sum t = calcCommission(in, keeper, commission, trade, maxPaymentSum, null, time, pSource);
            setCurrentCommission(commission);
            if (!dealerResult.getOut().isEmpty() && minCommission != null && !ignoreMMC) {
                SumResult minServiceResult = calcProviderPaymentResult(in, keeper, minCommission, trade, maxPaymentSum, null, time, pSource, null);
                Sum minCommissionSum = calcCommission(in, keeper, minCommission, trade, maxPaymentSum, null, time, pSource);
                if (minServiceResult.getOut().isEmpty()  || minCommissionSum.compareTo(t) > 0) {
                    dealerResult = minServiceResult;
                    setCurrentCommission(minCommission);
                    return dealerResult;
                }
            }
            if (maxCommission != null && !ignoreMMC) {
                Sum maxModifiedCommission = calcCommission(in, keeper, maxCommission, trade, maxPaymentSum, null, time, pSource);
                if (maxModifiedCommission.compareTo(t) < 0) {
                    setCurrentCommission(maxCommission);
                    return calcProviderPaymentResult(in, keeper, maxCommission, trade, maxPaymentSum, null, time, pSource, null);
                }
            }
            return dealerResult;
        }
    }
    
    /**
     * Same selection as resolveFinalPayment, but every commission is computed with in passed as
     * the trade. The base is therefore in itself whenever in is non-empty, and maxPaymentSum does
     * not change it.
     */
    public static SumResult resolveSimplePayment(Sum in, Keeper keeper, Commission commission, Commission minCommission, Commission maxCommission, Sum maxPaymentSum, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee) {
        if (providerFee != null) {
            return calcMaxPaymentResult(in, keeper, null, maxPaymentSum, null, null, providerFee);
        } else {
            SumResult dealerResult = calcMaxPaymentResult(in, keeper, commission, maxPaymentSum, time, pSource, null);
            Sum t = calcCommission(in, keeper, commission, in, maxPaymentSum, null, time, pSource);
            setCurrentCommission(commission);
            if (!dealerResult.getOut().isEmpty() && minCommission != null && !ignoreMMC) {
                SumResult minServiceResult = calcMaxPaymentResult(in, keeper, minCommission, maxPaymentSum, time, pSource, null);
                Sum minCommissionSum = calcCommission(in, keeper, minCommission, in, maxPaymentSum, null, time, pSource);
                if (minServiceResult.getOut().isEmpty()  || minCommissionSum.compareTo(t) > 0) {
                    dealerResult = minServiceResult;
                    setCurrentCommission(minCommission);
                    return dealerResult;
                }
            }
            if (maxCommission != null && !ignoreMMC) {
                Sum maxModifiedCommission = calcCommission(in, keeper, maxCommission, in, maxPaymentSum, null, time, pSource);
                if (maxModifiedCommission.compareTo(t) < 0) {
                    setCurrentCommission(maxCommission);
                    return calcMaxPaymentResult(in, keeper, maxCommission, maxPaymentSum, time, pSource, null);
                }
            }
            return dealerResult;
        }
    }
    
    /**
     * Simple split like calcProviderPaymentResult. Passing in as the trade to calcCommission makes
     * in the commission base.
     */
    private static SumResult calcMaxPaymentResult(Sum in, Keeper keeper, Commission commission, Sum maxPaymentSum, Date time, String pSource, FeeSum fee) {
        if (in == null) {
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        }
        if (commission == null && fee == null) {
            throw new IllegalArgumentException("Ставка комиссии не может быть null");
        }

        if (fee != null) {
            Sum commissionSum = new Sum(fee.getFee());

            if (commissionSum.compareTo(in) >= 0) {
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0), in, new Sum(0), fee, null);
            }

            Sum sumOut = in.sub(commissionSum);
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOut, sumOut, commissionSum, new Sum(), fee, null);
        } else {
            Sum commissionSum = calcCommission(in, keeper, commission, in, maxPaymentSum, null, time, pSource);
            Sum keeperCashSum = keeper.getCashSum();
            if (commissionSum.compareTo(keeperCashSum.add(keeper.getCashlessSum())) >= 0) {
                return new SumResult(keeperCashSum, keeper.getCashlessSum(), new Sum(0), new Sum(0), in, new Sum(0), null, null);
            }
            Sum sumOut = in.sub(commissionSum);
            return new SumResult(keeperCashSum, keeper.getCashlessSum(), sumOut, sumOut, commissionSum, new Sum(), null, null);
        }
    }
}
