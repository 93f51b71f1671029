/*
 * Shares one log4j logger named "pay" among payment-related classes.
 */
package ru.torteza.hdwbridge;

import org.apache.log4j.Logger;

public final class PaymentLog {

    public static final Logger log = Logger.getLogger("pay");
}
