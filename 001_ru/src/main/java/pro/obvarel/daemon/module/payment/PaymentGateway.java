package pro.obvarel.daemon.module.payment;

/**
 * Takes payments; the result goes to the request's handler.
 */
public interface PaymentGateway {

    void startPayment(PaymentRequest request) throws PaymentModuleException;
}
