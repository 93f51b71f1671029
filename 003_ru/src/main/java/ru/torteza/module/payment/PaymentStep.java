/*
 * Base for one payment step, built on an application context, where subclasses supply the work in
 * execute.
 */
package ru.torteza.module.payment;

import ru.torteza.app.context.AppContext;

/**
 * Основа для проведения платежа.
 */
public abstract class PaymentStep extends BasePaymentModule {

    public PaymentStep(AppContext context) {
        super(context);
    }

    public abstract void execute();
}
