package ru.torteza.module.payment;

import ru.torteza.app.context.AppContext;

/**
 * Cash module chosen by the payment name "make-credit" (menu item or Module.cashmodule.name);
 * it takes the money as {@link PaymentModule2}, the default cash module, does.
 */
public final class CreditPaymentModule extends PaymentModule2 {

    public CreditPaymentModule(AppContext context) {
        super(context);
    }
}
