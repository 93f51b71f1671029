/*
 * Shopping cart of item lines with a debt flag, which the constructor refuses to build from a null
 * or empty list. The calc methods add up per-line sums as longs, and two methods walk each
 * top-level item together with its direct nested items. toFiscalCartByTree turns that walk into a
 * new cart made of each line's fiscal rows.
 */
package pro.obvarel.model2.sale.cart;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedList;
import java.util.List;

import proguard.annotation.Keep;

@Schema(description = "Корзина товаров. Нужна, чтобы записать доставку, предоплаты, бонусы, тип системы налогообложения и т д")
@Keep
public class CartDto {

    @Schema(description = "Товар внутри корзины", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("items")
    private final List<CartItemDto> items;

    @Schema(description = "Данная корзина является долгом. На такую корзину не должны начисляться дисконты", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("debt")
    private final boolean debt;

    /**
     * Корзина - массив товаров
     *
     * @param items Корзина. Не может быть пустой или null
     * @param debt  Это долг. На такую корзину не должны начисляться дисконты
     */
    public CartDto(List<CartItemDto> items, boolean debt) {
        // Gives the invariant that a cart made through this constructor always holds at least one
        // item.
        if (items == null || items.isEmpty())
            throw new IllegalArgumentException("Items is null or empty");
        this.items = items;
        this.debt = debt;
    }

    public CartDto(List<CartItemDto> items) {
        // The one-argument form always sets debt to false.
        this(items, false);
    }

    /**
     * @return сумма по строкам чека
     */
    @Schema(hidden = true)
    public long calcItemsSum() {
        // Adds each line's getSum in a long; for example, lines of 100 and 250 give 350, and a
        // null list gives 0.
        long sum = 0;
        if (items != null)
            for (CartItemDto item : items)
                sum += item.getSum();
        return sum;
    }

    /**
     * @return скидка по строкам чека
     */
    @Schema(hidden = true)
    public long calcItemsDiscountSum() {
        // Works like calcItemsSum but adds each line's discount sum.
        long sum = 0;
        if (items != null)
            for (CartItemDto item : items)
                sum += item.getDiscountSum();
        return sum;
    }

    /**
     * @return сумма amountSum по строкам чека
     */
    @Schema(hidden = true)
    public long calcItemsAmountSum() {
        // Works like calcItemsSum but adds each line's amount sum.
        long sum = 0;
        if (items != null)
            for (CartItemDto item : items)
                sum += item.getAmountSum();
        return sum;
    }

    /**
     * @return главный + вложенные в одном плоском списке
     */
    @Schema(hidden = true)
    public List<CartItemDto> getItemsByTree() {
        // Flattens one level only: for items A with nested A1 and A2, followed by B, the result is
        // A, A1, A2, B, and items nested inside A1 are not included.
        List<CartItemDto> treeItems = new LinkedList<>();
        for (CartItemDto item : items) {
            treeItems.add(item);
            if (item.getNestedItems() != null)
                treeItems.addAll(item.getNestedItems());
        }
        return treeItems;
    }

    /**
     * @return новую корзину, состоящую из фискальных строк товаров
     */
    @Schema(hidden = true)
    public CartDto toFiscalCartByTree() {
        // Each top-level item and each of its direct nested items is expanded by toFiscalList in
        // the same parent-then-children order.
        List<CartItemDto> itemsFiscal = new LinkedList<>();
        for (CartItemDto item : items) {
            itemsFiscal.addAll(item.toFiscalList());
            if (item.getNestedItems() != null)
                for (CartItemDto nestedItem : item.getNestedItems())
                    itemsFiscal.addAll(nestedItem.toFiscalList());
        }
        // The new cart uses the one-argument constructor, so its debt is false whatever this
        // cart's flag is, and it throws IllegalArgumentException if no fiscal rows were produced.
        return new CartDto(itemsFiscal);
    }

    public List<CartItemDto> getItems() {
        return items;
    }

    public boolean isDebt() {
        return debt;
    }

    @Override
    public String toString() {
        return "CartDto(" +
                "items=" + getItems() +
                ", debt=" + isDebt() +
                ")";
    }
}
