package pro.obvarel.daemon.module.payment.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.daemon.module.payment.PrintResult;
import pro.obvarel.daemon.web.app.session.SessionLease;
import pro.obvarel.model2.sale.payment.PaymentDto;

/**
 * Gets the outcome of a payment; the session lease held for the payment is released when it ends,
 * paid or not.
 */
public abstract class PaymentResultHandler {

    protected final Logger log = LoggerFactory.getLogger(getClass().getName());
    private final SessionLease lease;

    protected PaymentResultHandler(SessionLease lease) {
        this.lease = lease;
    }

    public abstract void onFinish(PaymentDto status, PrintResult printResult);

    public final void finish(PaymentDto status, PrintResult printResult) {
        try {
            onFinish(status, printResult);
        } finally {
            if (lease != null) lease.release();
        }
    }

    public final void fail(Throwable error) {
        log.error("Payment failed", error);
        if (lease != null) lease.release();
    }
}
