/*
 * Process-wide holder for the bill and coin validators, created eagerly as a single instance. Each
 * getter returns null until its setter is called, and the setters are not synchronized.
 */
package ru.torteza.hardware.device.cashin;

import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;

public final class ValidatorRegistry {

    private BaseCashValidator cashValidator;
    private BaseCashValidator coinValidator;

    /**
     * Built at class load, so getInstance never returns null.
     */
    private static final ValidatorRegistry instance = new ValidatorRegistry();

    private ValidatorRegistry() {
    }

    public static ValidatorRegistry getInstance() {
        return instance;
    }

    public final BaseCashValidator getCashValidator() {
        return cashValidator;
    }

    public final BaseCashValidator getCoinValidator() {
        return coinValidator;
    }

    public final void setCashValidator(final BaseCashValidator cashValidator) {
        this.cashValidator = cashValidator;
    }

    public final void setCoinValidator(final BaseCashValidator coinValidator) {
        this.coinValidator = coinValidator;
    }
}
