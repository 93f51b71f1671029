/*
 * Builds CartItemDto instances. The constructor takes and checks the required product, price and
 * count, and the chained setters fill the optional fields. build passes everything to the
 * CartItemDto constructor, which applies its own checks.
 */
package pro.obvarel.model2.sale.cart;

import java.util.List;

import pro.obvarel.model2.data.DataMoleculeDto;
import pro.obvarel.model2.sale.AgentDto;
import pro.obvarel.model2.sale.product.ProductDto;
import pro.obvarel.model2.sale.product.ProductVariationDto;

public class CartItemDtoBuilder {
    private final ProductDto product;
    private final long price;
    private final int count;

    // optional fields
    private ProductVariationDto variation;
    /**
     * Defaults to 4, which the CartItemDto field comment describes as full prepayment.
     */
    private int paymentMethod = 4;
    /**
     * No setter here assigns totalSum or totalTaxSum, so build always passes null and the item's
     * sum is derived from its price and count.
     */
    private Long totalSum;
    private Long totalTaxSum;
    private long discountSum;
    private AgentDto agent;
    private DataMoleculeDto attributes;
    private List<CartItemDto> nestedItems;

    public CartItemDtoBuilder(ProductDto product, long price, int count) {
        if (product == null) {
            throw new IllegalArgumentException("ProductDto is null");
        }
        if (price < 0) {
            throw new IllegalArgumentException("Wrong price: " + price);
        }
        if (count <= 0) {
            throw new IllegalArgumentException("Wrong count: " + count);
        }
        this.product = product;
        this.price = price;
        this.count = count;
    }

    public CartItemDtoBuilder setVariation(ProductVariationDto variation) {
        this.variation = variation;
        return this;
    }

    public CartItemDtoBuilder setPaymentMethod(int paymentMethod) {
        this.paymentMethod = paymentMethod;
        return this;
    }

    /**
     * Not checked here; the CartItemDto constructor rejects a negative value when build is called.
     */
    public CartItemDtoBuilder setDiscountSum(long discountSum) {
        this.discountSum = discountSum;
        return this;
    }

    public CartItemDtoBuilder setAttributes(DataMoleculeDto attributes) {
        this.attributes = attributes;
        return this;
    }

    public CartItemDtoBuilder setAgent(AgentDto agent) {
        this.agent = agent;
        return this;
    }

    public CartItemDtoBuilder setNestedItems(List<CartItemDto> nestedItems) {
        this.nestedItems = nestedItems;
        return this;
    }

    /**
     * Each call creates a new item; the attributes, agent and nested item list are passed by
     * reference.
     */
    public CartItemDto build() {
        return new CartItemDto(product, variation, price, count, paymentMethod, totalSum, totalTaxSum, discountSum, attributes, agent, nestedItems);
    }
}
