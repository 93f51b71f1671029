/*
 * Collects the parts of a sale and turns them into a SaleDto. withAccessCode changes this object
 * and returns it for chaining, and build may be called more than once, each time making a new
 * SaleDto.
 */
package pro.obvarel.model2.sale;

import java.util.UUID;

import pro.obvarel.model2.sale.payment.PaymentDto;

/**
 * Builds the SaleDto of a finished payment.
 */
public class SaleReceipt {

    private final long operationId;
    private final UUID sessionId;
    private final PaymentDto payment;
    private String accessCode;

    public SaleReceipt(long operationId, UUID sessionId, PaymentDto payment) {
        this.operationId = operationId;
        this.sessionId = sessionId;
        this.payment = payment;
    }

    public SaleReceipt withAccessCode(String accessCode) {
        this.accessCode = accessCode;
        return this;
    }

    /**
     * SaleDto's checks run here, not in this class's constructor, so an operation id of 0 or a
     * null payment fails at build. If withAccessCode was never called, the access code is null.
     */
    public SaleDto build() {
        return new SaleDto(operationId, sessionId, payment, accessCode);
    }
}
