package ru.torteza.module.payment;

import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.module.input.Environment;

/**
 * Обработчик показа экрана введения сумм {@link CommonSumScreen}.
 *
 * @see CommonSumScreen
 */
public interface PaymentScreenHandler {

    /**
     * Вызывается при входе на экран.
     *
     * @param input   среда выполнения платежного метода
     * @param scr     экран введения сумм {@link CommonSumScreen}
     */
    public abstract void onEnter(Environment input, CommonSumScreen scr);

    /**
     * Вызывается при выходе из экрана.
     *
     * @param input   среда выполнения платежного метода
     * @param scr     экран введения сумм {@link CommonSumScreen}
     */
    public abstract void onLeave(Environment input, CommonSumScreen scr);

    /**
     * Проверяет доступность экрана введения сумм.
     *
     * @return {@code true} если экран доступен.
     */
    public abstract boolean isAvailable();

}
