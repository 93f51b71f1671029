/*
 * Turns one cart item into one or two printer fiscal items whose unit prices times counts match
 * the cart item's value. With no total sum and no discount the stored price and count pass
 * through; otherwise the amount sum times 1000 is spread over the count so every unit price is
 * whole. Product, agent and mark data are copied into each item.
 */
package pro.obvarel.util;

import java.util.LinkedList;
import java.util.List;

import pro.obvarel.model2.sale.AgentDto;
import pro.obvarel.model2.sale.cart.CartItemDto;

import ru.torteza.hdw.dev.printer.AgentData;
import ru.torteza.hdw.dev.printer.AgentInfo;
import ru.torteza.hdw.dev.printer.FiscalItem;

/**
 * Converts cart items into fiscal items for the printer.
 */
public final class FiscalItemFactory {

    public static List<FiscalItem> toFiscalItems(CartItemDto cartItemDto) {
        List<FiscalItem> result = new LinkedList<>();
        if (cartItemDto.getTotalSum() == null && cartItemDto.getDiscountSum()== 0) {
            //no splitting by price, send item with fixed price and count
            result.add(createFiscalItem(cartItemDto, cartItemDto.getPrice(), cartItemDto.getCount()));
        } else {
            // Count is the divisor, so a zero count throws ArithmeticException here.
            if (cartItemDto.getAmountSum() * 1000L % cartItemDto.getCount() == 0) {
                //perfect divide to integer price
                long price = cartItemDto.getAmountSum() * 1000L / cartItemDto.getCount();
                result.add(createFiscalItem(cartItemDto, price, cartItemDto.getCount()));
            } else {

                //no perfect divide one price for any item in sale. create two items with different price
                long totalPrice = cartItemDto.getAmountSum() * 1000L;
                // Example: amount 10, count 3 gives total 10000, lower price 3333 and countLower =
                // 3*3334 - 10000 = 2, so 2 units at 3333 plus 1 at 3334 make 10000.
                long priceLower = totalPrice / cartItemDto.getCount();
                // countLower equals count minus the division remainder, so with a positive count
                // both items get at least one unit.
                int countLower = (int) (cartItemDto.getCount() * (priceLower + 1) - totalPrice);
                result.add(createFiscalItem(cartItemDto, priceLower, countLower));
                result.add(createFiscalItem(cartItemDto, priceLower + 1, cartItemDto.getCount() - countLower));
            }
        }
        return result;
    }

    private static FiscalItem createFiscalItem(CartItemDto cartItemDto, long price, int count) {
        return new FiscalItem(
                cartItemDto.getProduct().getSubjectType(),
                cartItemDto.getName(),
                cartItemDto.getPaymentMethod(),
                price,
                count,
                null,
                null,
                cartItemDto.getProduct().getTaxId(),
                cartItemDto.getProduct().getTaxSystemId(),
                toAgentData(cartItemDto.getAgent()),
                cartItemDto.getMarkCode()
        );
    }

    public static AgentData toAgentData(AgentDto agentDto) {
        // No agent gives null agent data in the fiscal item.
        if (agentDto == null) {
            return null;
        } else {
            return new AgentData(
                    agentDto.getAgentType(),
                    new AgentInfo(
                            agentDto.getTaxNumber(),
                            agentDto.getName(),
                            agentDto.getNormalizedPhones()
                    )
            );
        }
    }

}
