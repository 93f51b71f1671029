/*
 * Identifies an order in an external system by its id, its number or both, requiring at least one
 * of the two to be present.
 */
package pro.obvarel.model2.sale.order;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import pro.obvarel.util.Preconditions;

import proguard.annotation.Keep;

@Schema(description = "Данные о заказе из внешней системы")
@Keep
public class ExtOrderIdDto {

    @Schema(description = "Идентификатор заказа во внешней системе",
            example = "d49e75fe-8613-11eb-8dcd-0242ac130003",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("id")
    private final String id;

    @Schema(description = "Номер заказа во внешней системе",
            example = "1122334455",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("number")
    private final String number;

    public ExtOrderIdDto(String id, String number) {
        // Each check demands a value only when the other one is missing. (null, "1122334455") and
        // ("d49e75fe-…", null) both pass, while (null, null) already fails at the first check, on
        // id.
        Preconditions.checkNonNullIf((number == null), id, "id");
        Preconditions.checkNonNullIf((id == null), number, "number");
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return this.id;
    }

    public String getNumber() {
        return this.number;
    }

    @Override
    public String toString() {
        return "ExtOrderIdDto(id=" + this.getId() + ", number=" + this.getNumber() + ")";
    }
}
