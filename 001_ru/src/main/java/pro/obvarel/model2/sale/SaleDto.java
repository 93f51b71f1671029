/*
 * Carries one sale to the server: its operation, session, payment and access code, as JSON fields
 * named after the Java fields. The constructor requires a positive operation id and a payment; the
 * session id and the access code may be null. SaleReceipt is the builder that calls this
 * constructor, and OfflinePacketStorage queues a sale as an EventItem.
 */
package pro.obvarel.model2.sale;

import java.util.UUID;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import proguard.annotation.Keep;

import pro.obvarel.model2.sale.payment.PaymentDto;
import pro.obvarel.util.Preconditions;

@Schema(description = "Продажа: операция, сессия, оплата и код доступа")
@Keep
public class SaleDto {
    @SerializedName("operationId")
    private final long operationId;
    @SerializedName("sessionId")
    private final UUID sessionId;
    @SerializedName("payment")
    private final PaymentDto payment;
    @SerializedName("accessCode")
    private final String accessCode;

    public SaleDto(long operationId, UUID sessionId, PaymentDto payment, String accessCode) {
        // Zero or a negative id fails, e.g. 0 throws IllegalArgumentException "operationId must be
        // positive: 0". The payment check runs only after this one passes, so when both are bad
        // the message names the operation id.
        Preconditions.checkPositive(operationId, "operationId");
        Preconditions.checkNotNull(payment, "payment");
        this.operationId = operationId;
        this.sessionId = sessionId;
        this.payment = payment;
        this.accessCode = accessCode;
    }

    public long getOperationId() {
        return operationId;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public PaymentDto getPayment() {
        return payment;
    }

    public String getAccessCode() {
        return accessCode;
    }

    @Override
    public String toString() {
        // The access code is left out, so log lines that print a sale do not show it.
        return "SaleDto(operationId=" + operationId + ", sessionId=" + sessionId + ", payment=" + payment + ")";
    }
}
