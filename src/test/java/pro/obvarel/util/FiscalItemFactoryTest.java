/*
 * Checks that a discounted cart item whose amount does not divide evenly by its quantity becomes
 * two fiscal items, and that their price times count adds up to the item's amount.
 */
package pro.obvarel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import pro.obvarel.model2.sale.cart.CartItemDto;
import pro.obvarel.model2.sale.cart.CartItemDtoBuilder;
import pro.obvarel.model2.sale.product.ProductDto;

import ru.torteza.hdw.dev.printer.FiscalItem;

class FiscalItemFactoryTest {

    @Test
    void discountedItemSplitsIntoTwoPricesThatAddUpToTheAmount() {
        ProductDto product = new ProductDto(1, "Coffee", 1, 1, null, 3334, null, null, null, null, null, null,
                null, null, null, null, 0, null, null, null, null, null, null);
        // Price 3334, quantity 3000 in thousandths (the last assertion multiplies the amount by
        // 1000), discount 2: 3 x 3334 = 10002, minus 2 = 10000, which 3 cannot split evenly, so
        // two units go at 3333 and one at 3334, 6666 + 3334 = 10000.
        CartItemDto item = new CartItemDtoBuilder(product, 3334, 3000).setDiscountSum(2).build();

        List<FiscalItem> items = FiscalItemFactory.toFiscalItems(item);

        assertEquals(2, items.size());
        assertEquals(3333, items.get(0).getPrice());
        assertEquals(2000, items.get(0).getCount());
        assertEquals(3334, items.get(1).getPrice());
        assertEquals(1000, items.get(1).getCount());
        assertEquals(item.getAmountSum() * 1000, items.stream().mapToLong(i -> i.getPrice() * i.getCount()).sum());
    }
}
