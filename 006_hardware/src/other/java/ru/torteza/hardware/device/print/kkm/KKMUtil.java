package ru.torteza.hardware.device.print.kkm;

import ru.torteza.operation.Operation;

public class KKMUtil {
    /**
     * Замена управляющих символов на '?'
     * @param s печатаемая строка
     * @return строка с заменёнными символами
     */
    public static String escape(String s) {
        // \p{C} covers control, format, private-use, surrogate and unassigned characters. A null
        // string is returned as null.
        return s != null ? s.replaceAll("\\p{C}", "?") : s;
    }
    /**
     * Payback type 2 returns the PIN-code nominal, or 0 when there is none. Any other type returns
     * the change.
     */
    public static int getSumChange(Operation o) {
        if (o.getPaybackType() == 2
                && o.getPinCodeNominal() != null) {
            return o.getPinCodeNominal().getBasicSum();
        }
        // для типа выплаты 2 сумму сдачи не возвращаем
        if (o.getPaybackType() != 2)
            return o.getSumResult().getChange().getBasicSum();

        return 0;
    }
}
