package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Coin units may be null or empty. The scale factor multiplies a requested coin nominal before it
 * is compared with the coin units.
 */
public interface CashResource {
    /**
     * Все кассеты из которых упраляет устройство
     */
    CashUnit[] getCashUnits();

    /**
     * Монетоприемник
     */
    CashUnit[] getCoinUnits();

    /**
     * Универсальный масштабный коэффициент для всех номиналов монет,
     * позволяющий работать с дробными номиналами валюты.
     * @return масштабный коэффициент
     */
    int getCoinScaleFactor();

    /**
     * Кассета для возврата
     */
    CashBackCard getCashBackCard();

    /**
     * Код валюты
     */
    String getCurrency();

    /**
     * Языковая настройка
     */
    Locale getLocale();
}
