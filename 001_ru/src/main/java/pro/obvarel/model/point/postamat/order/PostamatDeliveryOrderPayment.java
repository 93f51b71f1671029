/*
 * Represents the payment for a postamat delivery order, tying a session key and a client operation
 * id to a sale. The constructor passes each argument to Preconditions before assigning any field.
 * The fields are final and have no getters, so their values are exposed only through toString or
 * reflective serialization.
 */
package pro.obvarel.model.point.postamat.order;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

import pro.obvarel.util.Preconditions;
import pro.obvarel.model2.sale.SaleDto;

@Schema(description = "Оплата заказа")
public class PostamatDeliveryOrderPayment {
    @Schema(description = "Уникальный ключ сессии",
            example = "1b07c6f9-a3dd-40b0-90c5-9bf89e34a7e6",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("sessionId")
    private final UUID sessionId;

    @Schema(description = "Уникальный идентификатор операция получения посылки клиентом",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "1")
    @SerializedName("operationId")
    private final long operationId;

    @SerializedName("sale")
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private final SaleDto sale;


    public PostamatDeliveryOrderPayment(UUID sessionId, long operationId, SaleDto sale) {
        Preconditions.checkNotNull(sessionId, "sessionId");
        Preconditions.checkPositive(operationId, "operationId");
        Preconditions.checkNotNull(sale, "sale");

        this.sessionId = sessionId;
        this.operationId = operationId;
        this.sale = sale;
    }

    @Override
    public String toString() {
        // Reads the fields directly because this class declares no getters.
        return "PostamatDeliveryOrderPaymentDto{sessionId=" + sessionId + ", operationId=" + operationId + ", sale="
                + sale + "}";
    }
}
