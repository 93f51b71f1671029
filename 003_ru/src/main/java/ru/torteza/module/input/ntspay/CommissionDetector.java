/*
 * Holds the commission settings for one service and uses them to split the sum in a keeper,
 * through CommissionCalculator2.splitTransaction, into parts that include a provider part.
 * isEnough then compares that provider part with a minimum sum to decide whether the payment may
 * go ahead.
 */
package ru.torteza.module.input.ntspay;

import ru.torteza.app.CommissionCalculator2;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;

public final class CommissionDetector {
    
    private Service service;
    private Commission commission;
    private Sum minSum;
    private Sum provSum;
    private double rate;
    private double nds;
    
    public CommissionDetector(final Service service, 
            final Commission commission, final Sum minSum, final Sum provSum,
            final double rate, final double nds) {
        this.commission = commission;
        this.minSum = minSum;
        this.provSum = provSum;
        this.rate = rate;
        this.nds = nds;
    }
    
    private Sum getMinSum() {
        return minSum;
    }
    private void setMinSum(final Sum minSum) {
        this.minSum = minSum;
    }
    /**
     * Passes both the keeper's total sum and the keeper itself, with the stored commission,
     * provider sum, rate and nds.
     */
    public final SumResult calculate(final Keeper keeper) {
        return CommissionCalculator2.splitTransaction(
                keeper.getSum(), keeper, commission, provSum, rate, nds);
    }
    /**
     * Fails on an empty provider part or one below minSum; an equal amount passes, so with minSum
     * 100 a provider part of 100 is enough and 99 is not.
     */
    public final boolean isEnough(final SumResult amount) {
        if (amount.getOutProv().isEmpty()
                || amount.getOutProv().compareTo(minSum) < 0) {
            return false;
        }
        return true;
    }
}
