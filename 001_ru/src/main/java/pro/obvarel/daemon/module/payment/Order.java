/*
 * Holds what one payment covers: the cart items and three sums as long values. The constructor
 * throws IllegalArgumentException on a null or empty item list; the sums are not checked, so zero
 * or negative values pass. The list is stored as given, not copied, and every field is final.
 */
package pro.obvarel.daemon.module.payment;

import java.util.List;

import pro.obvarel.model2.sale.cart.CartItemDto;

/**
 * What a payment pays for: the cart items, with the sums paid before and after and the discount.
 */
public class Order {

    private final List<CartItemDto> items;
    private final long prePaymentSum;
    private final long postPaymentSum;
    private final long discountSum;

    public Order(List<CartItemDto> items, long prePaymentSum, long postPaymentSum, long discountSum) {
        if (items == null || items.isEmpty()) throw new IllegalArgumentException("Order has no items");
        this.items = items;
        this.prePaymentSum = prePaymentSum;
        this.postPaymentSum = postPaymentSum;
        this.discountSum = discountSum;
    }

    public List<CartItemDto> getItems() {
        return items;
    }

    public long getPrePaymentSum() {
        return prePaymentSum;
    }

    public long getPostPaymentSum() {
        return postPaymentSum;
    }

    public long getDiscountSum() {
        return discountSum;
    }

    @Override
    public String toString() {
        // Prints every item, so the text grows with the cart.
        return "Order{items=" + items + ", prePaymentSum=" + prePaymentSum + ", postPaymentSum=" + postPaymentSum
                + ", discountSum=" + discountSum + '}';
    }
}
