/*
 * Static payment-schema helpers: cash applies when the schema flags contain 2, unless
 * isPaymentSchemaOr holds and the keeper already has cash.
 */
package ru.torteza.module.payment;

import ru.torteza.reference.service.Service;

public final class PaymentSchemas
{
    public static int getMaxPort()
    {
        return 65535;
    }

    public static boolean isCashSchemaApplicable(Service service, boolean hasCashInKeeper)
    {
        return (service.getPaymentSchemaFlags() & 2) > 0
                && (!service.isPaymentSchemaOr() || !hasCashInKeeper);
    }
}
