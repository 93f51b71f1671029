/*
 * Carries one payment to a PaymentGateway. The constructor checks only that the order and the
 * result handler are present and stores every other value as given, so sessionId, accessCode,
 * personId, the receipt fields and comment may each be null. All fields are final and have plain
 * getters.
 */
package pro.obvarel.daemon.module.payment;

import java.util.UUID;

import pro.obvarel.daemon.module.payment.handler.PaymentResultHandler;

/**
 * A payment to take: the operation it belongs to, its access code, the order and who gets the
 * result; the session, the person, the receipt address and the receipt phone may be absent.
 */
public class PaymentRequest {

    private final long operationId;
    private final UUID sessionId;
    private final String accessCode;
    private final Order order;
    private final PaymentResultHandler resultHandler;
    private final Integer personId;
    private final String receiptEmail;
    private final String receiptPhone;
    private final String comment;

    /**
     * The operation id is a primitive long, so it is never null, and zero is accepted.
     */
    public PaymentRequest(long operationId, UUID sessionId, String accessCode, Order order,
                          PaymentResultHandler resultHandler, Integer personId, String receiptEmail,
                          String receiptPhone, String comment) {
        if (order == null) throw new IllegalArgumentException("Order is null");
        if (resultHandler == null) throw new IllegalArgumentException("PaymentResultHandler is null");
        this.operationId = operationId;
        this.sessionId = sessionId;
        this.accessCode = accessCode;
        this.order = order;
        this.resultHandler = resultHandler;
        this.personId = personId;
        this.receiptEmail = receiptEmail;
        this.receiptPhone = receiptPhone;
        this.comment = comment;
    }

    public long getOperationId() {
        return operationId;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public Order getOrder() {
        return order;
    }

    public PaymentResultHandler getResultHandler() {
        return resultHandler;
    }

    public Integer getPersonId() {
        return personId;
    }

    public String getReceiptEmail() {
        return receiptEmail;
    }

    public String getReceiptPhone() {
        return receiptPhone;
    }

    public String getComment() {
        return comment;
    }

    @Override
    public String toString() {
        // Leaves out the access code, person, receipt contacts and comment; log lines built from
        // it show only the operation, the session and the order.
        return "PaymentRequest{operationId=" + operationId + ", sessionId=" + sessionId + ", order=" + order + '}';
    }
}
