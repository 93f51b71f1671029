/*
 * Request to reserve funds on an external payment instrument. It carries the instrument, the
 * remaining sum to pay, the sum to write off and an optional cart. The short constructor forwards
 * to the full one with a null cart, so both paths run the same checks. Gson writes the fields
 * under the keys given in their annotations.
 */
package pro.obvarel.model2.sale.payment.ext.api;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.ToString;

import pro.obvarel.util.Preconditions;
import pro.obvarel.model2.sale.cart.CartDto;
import pro.obvarel.model2.sale.payment.ext.ExtPaymentInstrumentDto;

import proguard.annotation.Keep;

@Schema(description = "Запрос на резервирование средств по платежному средству")
@Keep
@ToString
public class ExtPaymentReserveRequestDto {
    @Schema(description = "Форма для валидации", requiredMode = Schema.RequiredMode.REQUIRED)
    @Getter
    @SerializedName("extPaymentInstrument")
    private final ExtPaymentInstrumentDto extPaymentInstrument;

    @Schema(description = "Оставшаяся сумма оплаты. Сумма корзины за минусом скидок и других оплат",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @Getter
    @SerializedName("sumPayment")
    private final long sumPayment;

    @Schema(description = "Сумма списания", requiredMode = Schema.RequiredMode.REQUIRED)
    @Getter
    @SerializedName("sumWriteOff")
    private final long sumWriteOff;

    @Schema(description = "Корзина товаров", requiredMode = Schema.RequiredMode.REQUIRED)
    @Getter
    @SerializedName("cart")
    private final CartDto cart;

    public ExtPaymentReserveRequestDto(ExtPaymentInstrumentDto extPaymentInstrument, long sumPayment, long sumWriteOff) {
        // Delegating keeps validation in one place. The cart stays null, and Gson by default
        // leaves a null field out of the JSON.
        this(extPaymentInstrument, sumPayment, sumWriteOff, null);
    }

    public ExtPaymentReserveRequestDto(ExtPaymentInstrumentDto extPaymentInstrument, long sumPayment, long sumWriteOff, CartDto cart) {
        // The instrument is null-checked, but the cart is assigned without a check.
        Preconditions.checkNotNull(extPaymentInstrument, "extPaymentInstrument");
        // Both sums go through checkPositive. PaymentBuilder's sum setters are looser and accept
        // 0.
        Preconditions.checkPositive(sumPayment, "sumPayment");
        Preconditions.checkPositive(sumWriteOff, "sumWriteOff");

        this.extPaymentInstrument = extPaymentInstrument;
        this.sumPayment = sumPayment;
        this.sumWriteOff = sumWriteOff;
        this.cart = cart;
    }
}
