/*
 * Holds the id of a cashback card accepted as payment. Gson serializes it under "id" and the
 * Swagger schema documents it.
 */
package pro.obvarel.model2.sale.payment.cash;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.ToString;

import pro.obvarel.util.Preconditions;

import proguard.annotation.Keep;

@Schema(description = "Принятая карта сдачи")
@Keep
@ToString
public class AcceptedCashbackCardDto {
    @Schema(description = "Идентификатор принятой карты сдачи", example = "500100")
    @Getter
    @SerializedName("id")
    private final long id;

    public AcceptedCashbackCardDto(long id) {
        // The id is checked with Preconditions.checkPositive before assignment.
        Preconditions.checkPositive(id, "id");
        this.id = id;
    }
}
