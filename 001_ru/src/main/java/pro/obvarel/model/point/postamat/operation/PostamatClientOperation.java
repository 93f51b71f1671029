/*
 * Carries one client-side operation on a postamat parcel. It holds hashed operation and client
 * codes, the amount to pay and the client state. It also links to the main operation, the
 * multi-parcel and its box operations, and carries optional biometric data. Lombok generates a
 * constructor that takes every field in declaration order, plus a getter for each field. Nothing
 * is checked on construction, so the allowed values in the schema annotations are not enforced
 * here. hasAmountSum derives the payment requirement from amountSum, and toString lists all fields
 * through the getters.
 */
package pro.obvarel.model.point.postamat.operation;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import pro.obvarel.model.point.postamat.order.PostOperationBiometry;

@Schema(description = "Клиентская операция")
@Getter
@AllArgsConstructor
public class PostamatClientOperation {
    @SerializedName("operationId")
    @Schema(description = "Уникальный идентификатор клиентской операции",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "1")
    private final long operationId;

    @Schema(description = "Идентификатор основной операции")
    @SerializedName("postOperationId")
    private final long postOperationId;

    @SerializedName("codeSha256")
    @Schema(description = "Код операции",
            example = "5329de7198e794837ed905d50178999de80da443c64f8a618e24742f36607e5e")
    private final String codeSha256;

    @SerializedName("accessTokenSha256")
    @Schema(description = "Код клиента",
            example = "5329de7198e794837ed905d50178999de80da443c64f8a618e24742f36607e5e")
    private final String accessTokenSha256;

    /**
     * A whole number of kopecks: 350000 is 3500 roubles, and 0 marks an order that needs no
     * payment.
     */
    @SerializedName("amountSum")
    @Schema(description = "Сумма оплаты заказа в копейках (0 - оплата не требуется)",
            example = "350000", requiredMode = Schema.RequiredMode.REQUIRED)
    private final long amountSum;

    /**
     * Per the schema list, values below 1000 are non-final states, 1000 is the single successful
     * final state and 1100 the unsuccessful one.
     */
    @SerializedName("clientState")
    @Schema(description = "Нефинальные статусы:\n" +
            "0 - Новая (Находится в ячейке)\n" +
            "1 - Извлекается\n" +
            "2 - Извлечено пассивно(возможна отмена, те возврат неподошедшего)\n" +
            "4 - Отмена пассивно\n\n" +
            "Финальные статусы(Успех):\n" +
            "1000 - Извлечено\n\n" +
            "Финальные статусы(Не успех):\n" +
            "1100 - Отмена (финальный)",
            example = "0",
            requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = "0,1,2,4,1000,1100")
    private final int clientState;

    @SerializedName("parcelId")
    @Schema(description = "Уникальный идентификатор мультипосылки",
            example = "2",
            requiredMode = Schema.RequiredMode.REQUIRED)
    private final long parcelId;

    @SerializedName("extractClientStepId")
    @Schema(description = "Операция извлечения посылки персоной",
            example = "2",
            requiredMode = Schema.RequiredMode.REQUIRED)
    private final int extractClientStepId;

    @SerializedName("postOperationBiometry")
    @Schema(description = "Биометрические данные для получения заказа")
    private final PostOperationBiometry postOperationBiometry;

    @SerializedName("parcelOperations")
    @Schema(description = "Операции над коробками")
    private final List<OperationLine> parcelOperations;

    /**
     * True only for a strictly positive sum: 350000 gives true, while 0 or any negative value
     * gives false.
     */
    public boolean hasAmountSum(){
       return amountSum > 0;
    }

    @Override
    public String toString() {
        return "PostamatClientOperationDto(operationId=" + getOperationId() + ", postOperationId="
                + getPostOperationId() + ", codeSha256=" + getCodeSha256() + ", accessTokenSha256="
                + getAccessTokenSha256() + ", amountSum=" + getAmountSum() + ", clientState=" + getClientState()
                + ", parcelId=" + getParcelId() + ", extractClientStepId=" + getExtractClientStepId()
                + ", postOperationBiometry=" + getPostOperationBiometry() + ", parcelOperations="
                + getParcelOperations() + ")";
    }
}
