/*
 * Describes a cashback card issued as change. It carries the card's pin code and a Sum amount
 * under the JSON keys "pinCode" and "sum".
 */
package pro.obvarel.model2.sale.payment.cash;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.ToString;

import pro.obvarel.util.Preconditions;

import proguard.annotation.Keep;

import ru.ralriro.currency.Sum;

@Schema(description = "Карта сдачи")
@Keep
@ToString
public class CashbackCardDto {
    @Schema(description = "Пин код выданной карты сдачи", example = "ASD123", requiredMode = Schema.RequiredMode.REQUIRED)
    @Getter
    @SerializedName("pinCode")
    private final String pinCode;

    @Schema(description = "Сумма выданной карты сдачи", requiredMode = Schema.RequiredMode.REQUIRED)
    @Getter
    @SerializedName("sum")
    private final Sum sum;

    public CashbackCardDto(String pinCode, Sum sum) {
        // The pin code is checked against a length of 16 and the sum is checked for null before
        // either field is assigned.
        Preconditions.checkLength(pinCode, 16, "pinCode");
        Preconditions.checkNotNull(sum, "sum");

        this.pinCode = pinCode;
        this.sum = sum;
    }
}
