package ru.torteza.module.input.advanced;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.module.input.Environment;
import ru.torteza.input.model.advanced.Rounding;

/**
 * Сумма к внесению для введённой суммы платежа: сумма плюс комиссия, округлённая вверх так же,
 * как комиссия (INTEGER - до рубля, NOMINAL - до наименьшего принимаемого номинала).
 */
public final class AmountCalculator {

    private final Environment environment;

    public AmountCalculator(Environment env) {
        this.environment = env;
    }

    /**
     * The outgoing sum and the result are in rubles. For example, 150.5 with a commission of 3.0
     * gives 153.5, or 154.0 with INTEGER rounding.
     */
    public Double calculate(Double outcome, Rounding rounding) {
        final CommissionCalculator commission = new CommissionCalculator(environment);
        int amount = (int) Math.round((outcome + commission.calculate(outcome, Rounding.NONE)) * 100);
        if (rounding == Rounding.INTEGER) {
            amount = CommissionCalculator.roundUp(amount, 100);
        } else if (rounding == Rounding.NOMINAL) {
            final CashUnit minUnit = commission.findMinimalUnit();
            if (minUnit != null) {
                amount = CommissionCalculator.roundUp(amount, minUnit.getNominal().getBasicSum());
            }
        }
        return amount / 100.0;
    }
}
