/*
 * Carries one order for Gson serialization: an optional external order reference, a loyalty
 * operation, a cart, free-form attributes, and the pre- and post-payment sums. The constructor
 * checks only the two sums, and it stores every object reference as given, so any of them may be
 * null. The shorter constructor is for orders without sums and sets both sums to zero.
 */
package pro.obvarel.model2.sale.order;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import pro.obvarel.util.Preconditions;
import pro.obvarel.model2.data.DataMoleculeDto;
import pro.obvarel.model2.sale.cart.CartDto;
import pro.obvarel.model2.sale.loyalty.LoyaltyOperationDto;

import proguard.annotation.Keep;

@Schema(description = "Заказ")
@Keep
public class OrderDto {

    @Schema(description = "Идентификатор операции во внешней системе")
    @SerializedName("externalId")
    private final ExtOrderIdDto externalId;

    @Schema(description = "Система лояльности")
    @SerializedName("loyalty")
    private final LoyaltyOperationDto loyalty;

    @Schema(description = "Сумма предоплаты заказа",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("prePaymentSum")
    private final long prePaymentSum;

    @Schema(description = "Сумма постоплаты заказа",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("postPaymentSum")
    private final long postPaymentSum;

    @Schema()
    @SerializedName("cart")
    private final CartDto cart;

    @Schema()
    @SerializedName("attributes")
    private final DataMoleculeDto attributes;

    /**
     * The arguments put cart before the sums, unlike the field declarations. The JSON keys come
     * from the SerializedName annotations, not from this order.
     */
    public OrderDto(
            ExtOrderIdDto externalId,
            LoyaltyOperationDto loyalty,
            CartDto cart,
            long prePaymentSum,
            long postPaymentSum,
            DataMoleculeDto attributes
    ) {
        // Both sums must be non-negative. Zero passes, so the 0L values from the shorter
        // constructor are accepted.
        Preconditions.checkNonNegative(prePaymentSum, "prePaymentSum");
        Preconditions.checkNonNegative(postPaymentSum, "postPaymentSum");
        this.externalId = externalId;
        this.loyalty = loyalty;
        this.cart = cart;
        this.prePaymentSum = prePaymentSum;
        this.postPaymentSum = postPaymentSum;
        this.attributes = attributes;
    }

    public OrderDto(
            ExtOrderIdDto externalId,
            LoyaltyOperationDto loyalty,
            CartDto cart,
            DataMoleculeDto attributes
    ) {
        // Delegates with both sums set to 0L, so an order built this way returns 0 from
        // getPrePaymentSum and from getPostPaymentSum.
        this(externalId, loyalty, cart, 0L, 0L, attributes);
    }

    public ExtOrderIdDto getExternalId() {
        return this.externalId;
    }

    public LoyaltyOperationDto getLoyalty() {
        return this.loyalty;
    }

    public long getPrePaymentSum() {
        return this.prePaymentSum;
    }

    public long getPostPaymentSum() {
        return this.postPaymentSum;
    }

    public CartDto getCart() {
        return this.cart;
    }

    public DataMoleculeDto getAttributes() {
        return this.attributes;
    }

    @Override
    public String toString() {
        return "OrderDto(externalId=" + this.getExternalId() + ", loyalty=" + this.getLoyalty() + ", prePaymentSum=" + this.getPrePaymentSum() + ", postPaymentSum=" + this.getPostPaymentSum() + ", cart=" + this.getCart() + ", attributes=" + this.getAttributes() + ")";
    }
}
