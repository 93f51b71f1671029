/*
 * Works out cash payment results and commissions for one service from the cash held in a Keeper,
 * handing every calculation to CommissionCalculator with the "CASH" channel. An instance holds the
 * service's commission settings, the min and max bounds, pack sums, an optional fixed operation
 * sum, a difference sum and an SMS sum. The setters may change these between calls, and each
 * method reads them as they stand when it is called. The calculate methods choose between a
 * divided calculation over pack sums or the divide sum and a single-payment calculation.
 * isUndrawnFunds and canPayPart decide whether the inserted cash is paid in full, in part or not
 * at all, and calculateFromPack computes a commission statically from a pack.
 */
package ru.torteza.module.payment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.module.PackPayments;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.FeeSum;
import ru.torteza.service.comission.SumResult;

public final class PaymentCalculator {

    private final Service service;
    private final Commission commission;
    private Sum min;
    private Sum max;
    private final Date startDate;
    /**
     * Operation sums of the pack's payments. When this is null or empty and there is no divide
     * sum, the divided branches of calculate, calculateGroup and calculateSplit are not taken.
     */
    private final List<Sum> packSums;
    private final boolean ignoreMMC;
    private final FeeSum providerFee;
    /**
     * Starts null and is set only through setMaxDiffSum. When it is set and there is no operation
     * sum, it is used as the payment sum in the single branches. In calculate and calculateSplit a
     * non-empty value also blocks the divided branch.
     */
    private Sum maxDiffSum;
    /**
     * Fixed sum to pay. Null means the amount follows the inserted cash. A non-null value blocks
     * the divided branch of calculate, calculateSplit and calculateNoOperation.
     */
    private Sum operationSum;
    /**
     * Stays null until setSmsSum is called. It is passed to most calculator calls, but not to
     * calculateDirect, calculateSingle or calculateFromPack.
     */
    private Sum smsSum;

    public PaymentCalculator(final Service service, final Commission commission, final Sum min,
            final Sum max, final Sum operationSum, final Date dateOfStartPayment,
            final List<Sum> packSums, final boolean ignoreMMC, final FeeSum providerFee) {
        this.service = service;
        this.commission = commission;
        this.min = min;
        this.max = max;
        this.operationSum = operationSum;
        this.startDate = dateOfStartPayment;
        this.packSums = packSums;
        this.ignoreMMC = ignoreMMC;
        this.providerFee = providerFee;
    }

    private Sum getMin() {
        return min;
    }

    public final void setMin(final Sum min) {
        this.min = min;
    }

    private Sum getMax() {
        return max;
    }

    public final void setMax(final Sum max) {
        this.max = max;
    }

    public final SumResult calculate(final Keeper keeper) {
        // An empty divide sum is treated the same as none, so paramMax is either a usable piece
        // size or null.
        Sum paramMax = service.getDivideSum() != null && !service.getDivideSum().isEmpty() ? service.getDivideSum() : null;
        // The divided path needs four things: a service that divides group commission, no fixed
        // operation sum, no non-empty difference sum, and either a divide sum or pack sums.
        if (service.isGroupPaymentDividedCommission() && operationSum == null && (maxDiffSum == null || maxDiffSum.isEmpty()) && (paramMax != null || packSums != null && !packSums.isEmpty())) {
            if (paramMax == null) {
                // When only pack sums exist, the max bound becomes the piece size.
                paramMax = max;
            }
            return CommissionCalculator.calcAggregateResult(keeper.getSum(), keeper, commission,
                    service.getMinComm(), service.getCommission(),
                    packSums, paramMax, max, maxDiffSum, startDate, "CASH", ignoreMMC, smsSum);
        } else {
            // The difference sum is used only when no operation sum is set. Otherwise operationSum
            // is passed, and it may itself be null.
            Sum p = (maxDiffSum != null && operationSum == null) ? maxDiffSum : operationSum;
            return CommissionCalculator.resolvePayment(keeper.getSum(), keeper, commission,
                    service.getMinComm(), service.getCommission(),
                    p, max, null, startDate, "CASH", ignoreMMC, providerFee, smsSum);
        }
    }

    private SumResult calculateSingle(final Keeper keeper) {
        // Same sum choice as the single branch of calculate, but this goes through
        // resolveFinalPayment and passes no SMS sum.
        Sum p = (maxDiffSum != null && operationSum == null) ? maxDiffSum : operationSum;
        return CommissionCalculator
                .resolveFinalPayment(keeper.getSum(),
                        keeper, commission,
                        service.getMinComm(), service.getCommission(),
                        p, max, null, startDate, "CASH", ignoreMMC, providerFee);
    }

    public final SumResult calculateDirect(final Keeper keeper) {
        // Pack sums, the operation sum and the difference sum play no part here. Only the max
        // bound limits the payment.
        return CommissionCalculator.resolveSimplePayment(keeper.getSum(),
                keeper, commission, service.getMinComm(), service.getCommission(),
                max, startDate, "CASH", ignoreMMC, providerFee);
    }

    public final boolean isPartPayable(final Keeper keeper) {
        // Payable in part only when the cash is drawable and canPayPart reports that a part
        // payment is needed.
        if (isUndrawnFunds(keeper, true) || !canPayPart(keeper, true)) {
            return false;
        } else {
            return true;
        }
    }

    public final SumResult calculateGroup(Keeper keeper) {
        // the sum is divided when the service asks for it and there is something to divide
        Sum paramMax = service.getDivideSum() != null && !service.getDivideSum().isEmpty() ? service.getDivideSum() : null;
        // Unlike calculate, this ignores operationSum and maxDiffSum when choosing. paramMax can
        // still be null here when only pack sums exist, because there is no fallback to max.
        if (service.isGroupPaymentDividedCommission() && (paramMax != null || packSums != null && !packSums.isEmpty())) {
            return CommissionCalculator.calcAggregateResult(keeper.getSum(), keeper, commission,
                    service.getMinComm(), service.getCommission(),
                    packSums, paramMax, max, maxDiffSum, startDate, "CASH", ignoreMMC, smsSum);
        } else {
            Sum p = (maxDiffSum != null && operationSum == null) ? maxDiffSum : operationSum;
            return CommissionCalculator.resolvePayment(keeper.getSum(), keeper, commission,
                    service.getMinComm(), service.getCommission(),
                    p, max, null, startDate, "CASH", ignoreMMC, providerFee, smsSum);
        }
    }

    public final List<SumResult> calculateSplit(Keeper keeper) {
        Sum paramMax = service.getDivideSum() != null && !service.getDivideSum().isEmpty() ? service.getDivideSum() : null;
        // Same branch rule as calculate, but the divided branch returns one result per piece
        // instead of an aggregate.
        if (service.isGroupPaymentDividedCommission() && operationSum == null && (maxDiffSum == null || maxDiffSum.isEmpty()) && (paramMax != null || packSums != null && !packSums.isEmpty())) {
            if (paramMax == null) {
                paramMax = max;
            }
            return CommissionCalculator.calcSumResults(keeper.getSum(), keeper, commission,
                    service.getMinComm(), service.getCommission(), packSums, paramMax, max, maxDiffSum, startDate,
                    "CASH", ignoreMMC, smsSum);
        } else {
            // Here operationSum and maxDiffSum are passed as separate arguments rather than merged
            // into one payment sum, and the single result is wrapped in an immutable one-element
            // list.
            return Collections.singletonList(CommissionCalculator.resolvePayment(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(),
                    operationSum, max, maxDiffSum, startDate, "CASH", ignoreMMC, providerFee, smsSum));
        }
    }

    public final List<SumResult> calculateGroupSplit(Keeper keeper) {
        // Takes the divided branch whenever the service divides group commission, even with empty
        // pack sums or with a fixed operation sum set.
        if (service.isGroupPaymentDividedCommission()) {
            Sum paramMax = service.getDivideSum() != null && !service.getDivideSum().isEmpty() ? service.getDivideSum() : max;
            return CommissionCalculator.calcSumResults(keeper.getSum(), keeper, commission,
                    service.getMinComm(), service.getCommission(),
                    packSums, paramMax, max, maxDiffSum, startDate, "CASH", ignoreMMC, smsSum);
        } else {
            return Collections.singletonList(CommissionCalculator.resolvePayment(keeper.getSum(), keeper, commission,
                    service.getMinComm(), service.getCommission(),
                    operationSum, max, maxDiffSum, startDate, "CASH", ignoreMMC, providerFee, smsSum));
        }
    }

    public final SumResult calculateNoOperation(final Keeper keeper) {
        // Both branches pass null for the difference sum, so maxDiffSum never affects this result.
        if (service.isGroupPaymentDividedCommission() && operationSum == null) {
            Sum paramMax = service.getDivideSum() != null && !service.getDivideSum().isEmpty() ? service.getDivideSum() : max;
            return CommissionCalculator.calcAggregateResult(keeper.getSum(), keeper, commission,
                    service.getMinComm(), service.getCommission(),
                    packSums, paramMax, max, null, startDate, "CASH", ignoreMMC, smsSum);
        } else {
            return CommissionCalculator.resolvePayment(keeper.getSum(),
                    keeper, commission, service.getMinComm(), service.getCommission(),
                    operationSum, max, null, startDate, "CASH", ignoreMMC, providerFee, smsSum);
        }
    }

    public final boolean isOutEnough(final SumResult sr) {
        // Output equal to min counts as enough. For example, with min 10, an output of 10 gives
        // true and 9.99 gives false. min must be non-null.
        if (sr.getOut().isEmpty() || (sr.getOut().compareTo(min) < 0)) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isOutEnoughWithUse(final SumResult sr, Integer use) {
        // A null or zero use count gives false whatever the output is. Otherwise the test is the
        // same as in isOutEnough.
        if (use == null || use == 0) {
            return false;
        } else {
            if (sr.getOut().isEmpty() || (sr.getOut().compareTo(min) < 0)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * A pack with more than one payment, or a divide sum below the inserted amount, is a group
     * payment.
     */
    private boolean isGroupPayment(Keeper keeper) {
        // Needs a current session pack. For example, with a divide sum of 500 and 1200 inserted,
        // the payment is a group payment even when the pack holds one payment.
        return (Session.getInstance().getPack().getPayments() != null && (Session.getInstance().getPack().getPayments().size() > 1)) || (service.getDivideSum() != null && !service.getDivideSum().isEmpty() && service.getDivideSum().compareTo(keeper.getSum()) < 0);
    }

    /**
     * Returns true when the inserted cash cannot be drawn. That is when it does not cover min plus
     * its commission, or when it falls short of a fixed operation sum and partial payment is not
     * allowed. Expects a current session pack.
     */
    public final boolean isUndrawnFunds(Keeper keeper, boolean timeout) {
        Logger log = Logger.getLogger("pay");
        //недостаточная сумма чтобы покрыть хотябы минимум
        Sum minSumComm = CommissionCalculator.calcFinalCommission(keeper.getSum(), keeper, commission,
                service.getMinComm(), service.getCommission(),
                min, max, null, startDate, "CASH", ignoreMMC, providerFee, smsSum);
        // For example, with min 10, a commission of 1 on it and 10.50 inserted, 11 exceeds 10.50,
        // so the funds are undrawn.
        if (min.add(minSumComm).compareTo(keeper.getSum()) > 0) {
            log.info("isUndrawnFunds:(min+minSumComm > sumIn) result = true");
            return true;
        }
        if (operationSum != null) {
            Sum operationSumComm = CommissionCalculator.calcFinalCommission(keeper.getSum(), keeper, commission,
                    service.getMinComm(), service.getCommission(),
                    operationSum, max, null, startDate, "CASH", ignoreMMC, providerFee, smsSum);
            if (operationSum.add(operationSumComm).compareTo(keeper.getSum()) > 0) {
                // A limit no higher than the service's minimum basic sum means part payment is
                // off, so any shortfall against the fixed sum plus its commission leaves the cash
                // undrawn.
                if (service.getLimitForUndrawnFunds() <= service.getMinSum().getBasicSum()) {
                    log.info("isUndrawnFunds: (limit не задан && fixedSum > sumIn) result = true");
                    return true;
                }
                // A group payment is never paid in part.
                if (isGroupPayment(keeper)) {
                    log.info("isUndrawnFunds:(fixedSum > sumIn && isGroupPay) result = true");
                    return true;
                }
                // For example, with a limit of 100 basic units, 80 inserted is undrawn. With 150
                // inserted the method returns false, and part payment is then left to canPayPart.
                if (keeper.getSum().getBasicSum() < service.getLimitForUndrawnFunds()) {
                    log.info("isUndrawnFunds: (fixedSum > sumIn && sumIn < limit) result = true");
                    return true;
                }
                // Both remaining paths return false, and timeout only changes the logged message.
                if (timeout) {
                    log.info("isUndrawnFunds:(sumIn > limit && timeout && sumIn < fixedSum -> partPay need) result = false");
                    return false;
                }
                log.info("isUndrawnFunds:(sumIn < fixedSum) result = false");
                return false;
            }
        }
        log.info("isUndrawnFunds: result = false");
        return false;
    }

    //returns 'true' if needed part payment
    public final boolean canPayPart(Keeper keeper, boolean timeout) {
        Logger log = Logger.getLogger("pay");
        // лимит на частичные платежи не задан
        if (service.getLimitForUndrawnFunds() <= service.getMinSum().getBasicSum()) {
            log.info("canPayPart: result = false");
            return false;
        }
        //недостаточная сумма чтобы покрыть хотябы минимум
        Sum minSumComm = CommissionCalculator.calcFinalCommission(keeper.getSum(),
                keeper, commission, service.getMinComm(), service.getCommission(),
                min, max, null, startDate, "CASH", ignoreMMC, providerFee, smsSum);
        if (min.add(minSumComm).compareTo(keeper.getSum()) > 0) {
            log.info("canPayPart:(sumIn < min) result = false");
            return false;
        }
        // групповой платёж
        if (isGroupPayment(keeper)) {
            log.info("canPayPart:(fixedSum > sumIn && groupPayment) result = false");
            return false;
        }
        if (operationSum != null) {
            Sum operationSumComm = CommissionCalculator.calcFinalCommission(keeper.getSum(), keeper, commission,
                    service.getMinComm(), service.getCommission(),
                    operationSum, max, null, startDate, "CASH", ignoreMMC, providerFee, smsSum);
            if (operationSum.add(operationSumComm).compareTo(keeper.getSum()) > 0) {
                // For example, with an operation sum of 500, commission of 10 and a limit of 200,
                // inserting 300 needs a part payment, while inserting 150 does not. Without an
                // operation sum the result is false.
                if (keeper.getSum().getBasicSum() >= service.getLimitForUndrawnFunds()) {
                    //нужна частичная оплата
                    log.info("canPayPart:(fixedSum > sumIn && timeout && sumIn >= limit) result = true");
                    return true;
                } else {
                    log.info("canPayPart:(fixedSum > sumIn) result = false");
                    return false;
                }
            }
        }
        log.info("canPayPart: result = false");
        return false;
    }

    public final void setMaxDiffSum(final Sum max) {
        // This sets the difference sum. The max bound stays unchanged despite the parameter name.
        this.maxDiffSum = max;
    }

    public final Sum getMaxDiffSum() {
        return maxDiffSum;
    }

    public final Sum getOperationSum() {
        return operationSum;
    }

    public final void setOperationSum(final Sum operationSum) {
        this.operationSum = operationSum;
    }

    public static Sum calculateFromPack(final Pack pack,
            final Sum operationSum, final Commission commission,
            final Service service, final Date dateOffStartPayment, final boolean immc, final Sum min,
            final FeeSum providerFee) {
        // Returns a commission only, not a full SumResult. It returns null when no branch produces
        // a sum, and also after any exception, which is logged at info level to "pay".
        try {
            boolean isGroupPay = service.isGroupPaymentDividedCommission();
            List<Sum> packSums = new ArrayList<Sum>();
            // With no pack the list stays empty rather than null. An empty list does not take the
            // first branch.
            if (pack != null) {
                packSums = PackPayments.getOperationSums(pack);
            }
            Sum sum;
            // For group payments that have pack sums and no fixed operation sum, the commission is
            // computed over the list of the pack's operation sums.
            if (isGroupPay && packSums != null && !packSums.isEmpty() && (operationSum == null || operationSum.isEmpty())) {
                sum = CommissionCalculator.calcListCommission(packSums, commission,
                        service.getCommission(), dateOffStartPayment, "CASH", immc, providerFee);
            } else if (isGroupPay && (service.getDivideSum() != null) && (!service.getDivideSum().isEmpty())) {
                // A fixed operation sum is split into divide-sized pieces, and the commission is
                // computed over those pieces with the service's minimum commission applied.
                if ((operationSum != null) && (!operationSum.isEmpty())) {
                    if (pack != null) {
                        packSums = PackPayments.splitOperationSumByDivide(pack);
                    } else {
                        // With no pack, a new Pack carrying only the service and the operation sum
                        // is built so the split can still be made.
                        Pack fakePack = new Pack();
                        fakePack.setService(service);
                        fakePack.setOperationSum(operationSum);
                        packSums = PackPayments.splitOperationSumByDivide(fakePack);
                    }
                    sum = CommissionCalculator.calcListMinCommission(packSums, commission,
                            service.getCommission(), service.getMinComm(),
                            dateOffStartPayment, "CASH", immc, providerFee);
                } else {
                    // With no fixed sum, the commission covers the range from min up to the divide
                    // sum.
                    sum = CommissionCalculator.calcRangeCommission(min, service.getDivideSum(),
                            commission, service.getCommission(),
                            dateOffStartPayment, "CASH", immc, providerFee);
                }
            } else {
                if ((operationSum == null) || (operationSum.isEmpty())) {
                    // Without group division and without a fixed sum there is nothing to charge
                    // on, so null is returned.
                    sum = null;
                } else {
                    sum = CommissionCalculator.calcOperCommission(operationSum,
                            commission, service.getMinComm(), service.getCommission(),
                            dateOffStartPayment, "CASH", immc, providerFee);
                }
            }
            return sum;
        } catch (Exception ex) {
            Logger.getLogger("pay").info(ex, ex);
        }
        return null;
    }

    public final Sum getSmsSum() {
        return smsSum;
    }

    public final void setSmsSum(Sum smsSum) {
        this.smsSum = smsSum;
    }
}
