/*
 * Computes how much must be paid in so that, after commission, a requested payout amount remains,
 * optionally rounding that amount up to whole units or to the smallest accepted coin or note.
 * Amounts go in and out as doubles in major units and are handled inside as integer minor units.
 * Everything comes from the shared Environment: the current menu item, its service and commission,
 * and the allowed cash units.
 */
package ru.torteza.module.input.advanced;

import java.util.Date;
import java.util.Set;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.CashDeviceManager;
import ru.torteza.input.model.advanced.AdvancedCommissionCalculator;
import ru.torteza.input.model.advanced.Rounding;
import ru.torteza.module.input.Environment;
import ru.torteza.module.payment.PayDetector;
import ru.torteza.reference.service.Service;

public class AdvCommissionCalculatorImpl implements AdvancedCommissionCalculator {

    private Environment env;

    public AdvCommissionCalculatorImpl(Environment env) {
        this.env = env;
    }

    public Double calculateIncomeSum(Double outcome, Rounding rounding) {
        // The outcome is rounded to the nearest minor unit. A null outcome fails on
        // unboxing.
        Sum sum = new Sum((int) Math.round(outcome * 100.0));
        Sum summ = null;

        Service service = env.getMenuItem().getService();

        // Services that divide commission across a group payment, and have a non-empty divide sum,
        // use PayDetector. All other services use the plain commission calculation with the
        // current time and cash as the payment kind.
        if (service.isGroupPaymentDividedCommission() && service.getDivideSum() != null
                && !service.getDivideSum().isEmpty()) {
            Sum min = service.getMinSum();
            if (min == null) {
                min = new Sum();
            }
            // The minimum passed on is capped at the requested sum, so a sum below the service
            // minimum is itself used as the minimum.
            if (sum.compareTo(min) < 0) {
                min = sum;
            }

            summ = PayDetector.calculateRequiredSum(null,
                    sum,
                    env.getMenuItem().getCommission(),
                    service,
                    env.getDateOfStartPayment(),
                    env.getMenuItem().isIgnoreMinMaxCommission(), min, null);
        } else {
            summ = CommissionCalculator.calculate(sum,
                    env.getMenuItem().getCommission(),
                    env.getMenuItem().getService().getMinComm(),
                    env.getMenuItem().getService().getCommission(),
                    new Date(), "CASH", false, null, false);
        }
        // A null result from either calculator becomes 0 before rounding.
        int calcValue = summ != null ? summ.getBasicSum() : 0;
        double result = calcValue;

        // INTEGER rounds up to whole units: 1234 becomes 1300, and the method returns 13.0.
        // NOMINAL rounds up to the smallest accepted nominal, so with a nominal of 50, 1234
        // becomes 1250. Any other rounding value returns the amount unrounded.
        if (rounding == Rounding.INTEGER) {
            result = roundUp(calcValue, 100);
        } else if (rounding == Rounding.NOMINAL) {
            CashUnit minUnits = getMinNominal();
            if (minUnits != null) {
                int minNomValue = minUnits.getNominal().getBasicSum();
                result = roundUp(calcValue, minNomValue);
            }
        }

        return result / 100.0;
    }

    // rounds sum up to the next multiple of roundValue
    private static int roundUp(int sum, int roundValue) {
        // Example: roundUp(1234, 100) gives 1234 + 100 - 34 = 1300, and an exact multiple is
        // returned as is. A roundValue of 0 throws ArithmeticException on the modulo.
        if (sum % roundValue != 0) {
            return sum + roundValue - sum % roundValue;
        }
        return sum;
    }

    // smallest allowed coin or note, falling back to the first known cash unit
    private CashUnit getMinNominal() {
        CashUnit min = null;

        Set<CashUnit> coins = env.getAllowedCoins();

        // Coins count only when a default coin validator exists; notes are checked whenever the
        // set is non-null.
        if (CashDeviceManager.getInstance().getDefaultCoinValidator() != null && coins != null) {
            for (CashUnit cu : coins) {
                // A unit replaces the current minimum only if its nominal is strictly smaller, so
                // among equal nominals the first one seen is kept.
                if (min != null && min.getNominal().compareTo(cu.getNominal()) <= 0) {
                    continue;
                }

                min = cu;
            }
        }

        Set<CashUnit> notes = env.getAllowedNotes();

        if (notes != null) {
            for (CashUnit cu : notes) {
                if (min != null && min.getNominal().compareTo(cu.getNominal()) <= 0) {
                    continue;
                }

                min = cu;
            }
        }

        // With no allowed coins or notes, the first unit of the default cash factory is used, so a
        // null result is never returned.
        if (min == null) {
            min = CashFactory.getDefaultInstance().getCashUnits()[0];
        }

        return min;
    }

}
