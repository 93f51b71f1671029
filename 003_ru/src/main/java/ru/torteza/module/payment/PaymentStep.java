package ru.torteza.module.payment;

import ru.torteza.app.context.AppContext;

/**
 * Основа для проведения платежа.
 */
public abstract class PaymentStep extends BasePaymentModule {

    /**
     * Private constructor: only classes nested here can extend this step.
     */
    private PaymentStep(AppContext context) {
        super(context);
    }

    public abstract void execute();
}
