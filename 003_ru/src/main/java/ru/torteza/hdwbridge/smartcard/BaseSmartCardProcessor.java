/*
 * Abstract base giving each SmartCardProcessor implementation the shared "pay" logger.
 */
package ru.torteza.hdwbridge.smartcard;

import org.apache.log4j.Logger;

import ru.torteza.hdwbridge.PaymentLog;

public abstract class BaseSmartCardProcessor implements SmartCardProcessor{

    protected static Logger log = PaymentLog.log;

}
