/*
 * Describes cash taken during a sale: the total in kopecks according to its schema, the list of
 * cash accepted per device, and an optional cashback card issued as change. The constructor checks
 * the sum and the list, then stores all three fields. Gson maps them to the keys "cashSum",
 * "items" and "issuedCashbackCard".
 */
package pro.obvarel.model2.sale.payment.cash;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

import pro.obvarel.util.Preconditions;
import pro.obvarel.model2.cash.CashBoxItemDto;

import proguard.annotation.Keep;

@Schema(description = "Устройства с наличностью")
@Keep
@ToString
public class CashIncomeDto {
    @Schema(description = "Оплата наличкой в копейках", example = "119500", requiredMode = Schema.RequiredMode.REQUIRED)
    @Getter
    @SerializedName("cashSum")
    private final long cashSum;

    @Schema(description = "Массив принятой наличности устройствами", requiredMode = Schema.RequiredMode.REQUIRED)
    @Getter
    @SerializedName("items")
    private final List<CashBoxItemDto> items;

    @Schema(description = "Выданная карта сдачи")
    @Getter
    @SerializedName("issuedCashbackCard")
    private final CashbackCardDto issuedCashbackCard;

    public CashIncomeDto(long cashSum, List<CashBoxItemDto> items, CashbackCardDto issuedCashbackCard) {
        // The non-negative check lets a zero cash sum through. The items list reference is
        // assigned as passed, and issuedCashbackCard is not checked, so it may be null.
        Preconditions.checkNonNegative(cashSum, "cashSum");
        Preconditions.checkNotNull(items, "items");

        this.cashSum = cashSum;
        this.items = items;
        this.issuedCashbackCard = issuedCashbackCard;
    }
}
