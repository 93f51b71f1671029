package ru.torteza.module.input.advanced;

import java.util.Date;
import java.util.Set;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.ValidatorRegistry;
import ru.torteza.input.model.advanced.Rounding;
import ru.torteza.module.input.Environment;
import ru.torteza.module.payment.PaymentCalculator;
import ru.torteza.reference.service.Service;

/**
 * Класс для расчёта комиссии из введенной клиентом суммы
 */
public final class CommissionCalculator implements ru.torteza.input.model.advanced.CommissionCalculator {

    private Environment environment;

    public CommissionCalculator(Environment env) {
        this.environment = env;
    }

    /**
     * Converts the outgoing amount in rubles to kopecks and returns the commission in rubles. The
     * amount is rounded to the nearest kopeck, e.g. 10.5 becomes 1050.
     */
    @Override
    public final Double calculate(Double outcome, Rounding rounding) {
        //outcome - исходящая сумма в рублях
        //переводим сумму в копейки
        Sum sum = new Sum((int)Math.round(outcome * 100));
        //результирующую сумму комиссии получаем из калькулятора в зависимости от типа услуги
        Sum summ;
        Service service;
        // The pack calculation is used only when the service divides commission across the group
        // and has a non-empty divide sum. Otherwise the standard calculation is used.
        if ((service = environment.getMenuItem().getService()).isGroupPaymentDividedCommission() &&
                (service.getDivideSum() != null) && !service.getDivideSum().isEmpty()) {
            //выполняем расчёт для пакета услуг
            Sum min = service.getMinSum();
            // A missing minimum is replaced by a default Sum so the comparison below always has a
            // value.
            if (min == null) min = new Sum();
            // The minimum is capped at the entered sum, so it never exceeds it.
            if (sum.compareTo(min) < 0) min = sum;
            //выполняем "обратный" расчёт для пакетов услуг, для того, чтобы рассчитать
            //комиссию из суммы платежа
            summ = PaymentCalculator.calculateFromPack(null,
                    sum, environment.getMenuItem().getCommission(), service,
                    environment.getDateOfStartPayment(),
                    environment.getMenuItem().isIgnoreMinMaxCommission(),
                    min, null);
        }
        else {
            //выполняем расчёт для стандартной услуги
            summ = ru.torteza.app.CommissionCalculator.calcOperCommissionFlagged(sum,
                    environment.getMenuItem().getCommission(), 
                    environment.getMenuItem().getService().getMinComm(), 
                    environment.getMenuItem().getService().getCommission(),
                    new Date(), "CASH", 
                    false, null, 
                    false);
        }

        // A null result from either calculator counts as zero commission.
        int calcValue = summ != null ? summ.getBasicSum() : 0;
        double result = calcValue;

        // Rounding always goes up. INTEGER turns 1050 kopecks into 1100, i.e. 11.0 rubles. NOMINAL
        // rounds up to the smallest note or coin nominal. If no unit is found, the value stays
        // unrounded.
        if (rounding == Rounding.INTEGER)
            result = roundUp(calcValue, 100); //округляем до целых рублей
        else if (rounding == Rounding.NOMINAL) {
            //округляем до минимальной номинальной купюры
            CashUnit minUnits = findMinimalUnit();
            if (minUnits != null) {
                int minNomValue = minUnits.getNominal().getBasicSum();
                result = roundUp(calcValue, minNomValue);
            }
        }

        return result/100.0;
    }

    /**
     * Rounds up to the next multiple of roundValue, e.g. 1050 with 100 gives 1050 + 100 - 50 =
     * 1100. Exact multiples are returned unchanged. A roundValue of zero throws
     * ArithmeticException.
     */
    static int roundUp(int sum, int roundValue) {
        //rounds up to the next multiple of roundValue
        if (sum%roundValue != 0) sum = sum + roundValue - sum%roundValue;
        return sum;
    }

    /**
     * Coins count only when a coin validator is present. Allowed notes are always checked. On
     * equal nominals the first unit found is kept, because only a strictly smaller one replaces
     * it.
     */
    CashUnit findMinimalUnit() {

        CashUnit min = null;

        //ищем минимальный номинал монет
        Set<CashUnit> coins = environment.getAllowedCoins();
        if  (ValidatorRegistry.getInstance().getCoinValidator()!= null) {
            if (coins != null)
                for (CashUnit cu : coins)
                    if (min == null) {
                        min = cu;
                    } else {
                        if (min.getNominal().compareTo(cu.getNominal())>0)
                            min = cu;
                    }
        }


        //ищем минимальный номинал купюр
        Set<CashUnit> notes = environment.getAllowedNotes();
        if (notes != null)
            for (CashUnit cu : notes )
            if (min == null) {
                min = cu;
            } else {
                if (min.getNominal().compareTo(cu.getNominal())>0)
                    min = cu;
            }

        //ищем минимальный номинал купюр, который есть в принципе на устройстве
        if (min == null) {
            // Falls back to the first banknote of the configured currency scheme. That array must
            // not be empty.
            min = CashSchemeRegistry.forConfiguredCurrency().getBanknotes()[0];
        }

        return min;

    }


}
