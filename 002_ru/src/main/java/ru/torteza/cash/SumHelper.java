/*
 * Static helpers over Sum: tests for emptiness that accept null, a total of a list, and zero
 * amounts whose currency comes from the session or the default CashFactory.
 */
package ru.torteza.cash;

import java.util.List;

import ru.torteza.app.session.Session;

public final class SumHelper {

    public static boolean hasValue(Sum sum) {
        return sum != null && !sum.isEmpty();
    }

    public static boolean isEmptyOrNull(Sum sum) {
        return sum == null || sum.isEmpty();
    }

    /**
     * Adds the amounts in hundredths; a null or empty list gives 0.
     */
    public static Sum total(List<Sum> sums) {
        int total = 0;
        if (sums != null && !sums.isEmpty()) {
            for (Sum sum : sums) {
                total = total + sum.getBasicSum();
            }
        }
        return new Sum(total, new Sum().getCurrency());
    }

    public static Sum zero() {
        return new Sum(0, Session.getInstance().getCurrency());
    }

    public static Sum defaultZero() {
        return new Sum(0, CashFactory.getDefaultInstance().getCurrency());
    }
}
