/*
 * A checked exception for failures of a payment gateway, with an optional cause.
 */
package pro.obvarel.daemon.module.payment;

public class PaymentModuleException extends Exception {

    public PaymentModuleException(String message) {
        super(message);
    }

    public PaymentModuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
