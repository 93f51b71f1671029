package pro.obvarel.daemon.module.payment.stub;

import pro.obvarel.daemon.module.payment.PaymentGateway;
import pro.obvarel.daemon.module.payment.PaymentModuleException;
import pro.obvarel.daemon.module.payment.PaymentRequest;

/**
 * Stand-in for the daemon's payment module (cash and card devices, fiscal printer), which is not
 * here: it takes no payment, so an operation that must be paid stays unpaid.
 */
public class NoPaymentGateway implements PaymentGateway {

    @Override
    public void startPayment(PaymentRequest request) throws PaymentModuleException {
        throw new PaymentModuleException("No payment module: operation " + request.getOperationId() + " is not paid");
    }
}
