package ru.torteza.input.model.util;

/**
 * Утилитный класс для работы с дробными числами.
 */
public final class DoubleUtils {

    /**
     * Запрещаем экземпляры этого класса.
     */
    private DoubleUtils() {
    }

    /**
     * Подходит ли значение по модулю под определение 0.
     * <br>(т.е. если оно равно 0, или меньше по модулю, чем 0.00001)
     *
     * @param d       значение для проверки
     * @param epsilon не используется, порог всегда 0.00001
     * @return true, если значение по модулю меньше чем 0.00001 или равно 0
     */
    public static boolean isNearZero(double d, double epsilon) {
        // Exact zero returns at once. NaN fails both tests and gives false.
        if (d == 0.0) {
            return true;
        }
        // For example, 0.000009 counts as zero and 0.00001 does not.
        if (Math.abs(d) < 1e-05) {
            return true;
        }
        return false;
    }


}
