package ru.torteza.hardware.device.cashin.validator;

/**
 * Денежная единица валидатора
 */
public final class Denomination2 {
    
    private final String currency;

    private final int value;

    /**
     * Immutable pair of currency code and face value. Neither argument is checked, so a null
     * currency or any int, including zero or a negative value, is stored as given.
     */
    public Denomination2(String currency, int value) {
        this.currency = currency;
        this.value = value;
    }

    /**
     * Получить код валюты
     *
     * @return код валюты
     */
    public final String getCurrency() {
        return currency;
    }

    /**
     * Получить значение номинала
     *
     * @return значение номинала
     */
    public final int getValue() {
        return value;
    }

    @Override
    public final String toString() {
        return "Denomination{" +
                "currency=" + currency +
                ", value=" + value +
                '}';
    }
}
