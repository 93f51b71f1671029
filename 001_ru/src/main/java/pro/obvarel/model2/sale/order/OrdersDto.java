/*
 * Wraps a list of orders under the JSON key "orders". The list is stored and returned as the same
 * reference without any check, so it may be null or empty.
 */
package pro.obvarel.model2.sale.order;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import proguard.annotation.Keep;

@Schema(description = "Список заказов")
@Keep
public class OrdersDto {

    @Schema(description = "Список заказов")
    @SerializedName("orders")
    private final List<OrderDto> orders;

    public OrdersDto(List<OrderDto> orders) {
        this.orders = orders;
    }

    public List<OrderDto> getOrders() {
        return this.orders;
    }

    @Override
    public String toString() {
        return "OrdersDto(orders=" + this.getOrders() + ")";
    }
}
