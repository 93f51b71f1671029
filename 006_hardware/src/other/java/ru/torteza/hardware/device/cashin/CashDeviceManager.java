/*
 * Process-wide holder of the default banknote and coin validators, kept in one eagerly created
 * static instance. Both references start as null and are plain unsynchronized fields, so each
 * getter returns null until its setter has run.
 */
package ru.torteza.hardware.device.cashin;

import ru.torteza.hardware.device.cashin.validator.Validator;

public class CashDeviceManager {
    private Validator cashValidator, coinValidator;
    private static final CashDeviceManager manager = new CashDeviceManager();

    public static CashDeviceManager getInstance() {
        return manager;
    }

    public Validator getDefaultCashValidator() {
        return cashValidator;
    }

    public Validator getDefaultCoinValidator() {
        return coinValidator;
    }

    public void setDefaultCashValidator(Validator cashValidator) {
        this.cashValidator = cashValidator;
    }

    public void setDefaultCoinValidator(Validator coinValidator) {
        this.coinValidator = coinValidator;
    }
}
