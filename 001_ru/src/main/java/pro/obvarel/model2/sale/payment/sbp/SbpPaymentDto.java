/*
 * Holds one SBP payment: the operation, the external transaction id and optional technical data,
 * under the Gson keys "sbpOperation", "extTxnId" and "data". The two-argument constructor forwards
 * to the three-argument one with null data. PaymentBuilder's SBP constructor takes an instance of
 * this class and sets type code 1.
 */
package pro.obvarel.model2.sale.payment.sbp;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.ToString;

import pro.obvarel.util.Preconditions;

import proguard.annotation.Keep;

@Schema(description = "Платеж СБП")
@Keep
@ToString
public class SbpPaymentDto {
    @Schema(description = "Операция СБП", requiredMode = Schema.RequiredMode.REQUIRED)
    @Getter
    @SerializedName("sbpOperation")
    private final SbpOperationDto sbpOperation;

    @Schema(description = "Идентификатор операции во внешней системе", requiredMode = Schema.RequiredMode.REQUIRED)
    @Getter
    @SerializedName("extTxnId")
    private final String extTxnId;

    @Schema(description = "Техническая информация СБП платежа", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    @Getter
    @SerializedName("data")
    private final String data;

    public SbpPaymentDto(SbpOperationDto sbpOperation, String extTxnId) {
        // This path leaves data null, which its NOT_REQUIRED schema allows. The operation and id
        // still go through the checks in the full constructor.
        this(sbpOperation, extTxnId, null);
    }

    public SbpPaymentDto(SbpOperationDto sbpOperation, String extTxnId, String data) {
        // Only the operation and the external id are null-checked, and data is stored unchecked.
        Preconditions.checkNotNull(sbpOperation, "sbpOperation");
        Preconditions.checkNotNull(extTxnId, "extTxnId");
        this.sbpOperation = sbpOperation;
        this.extTxnId = extTxnId;
        this.data = data;
    }
}
