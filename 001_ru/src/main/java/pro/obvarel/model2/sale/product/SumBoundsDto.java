/*
 * Carries lower and upper payment limits in kopecks, exposed only through getters. There is no
 * constructor or setter, so values come from deserialization by the serialized names; otherwise
 * both stay 0.
 */
package pro.obvarel.model2.sale.product;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Ограничение на суммы для оплаты")
public class SumBoundsDto {

    /**
     * Kopecks: the example 10000 is 100 rubles, and 100000 for maxSum is 1000 rubles. Nothing here
     * checks that minSum does not exceed maxSum.
     */
    @Schema(description = "Минимальная сумма оплаты в копейках", example = "10000")
    @SerializedName("minSum")
    private long minSum;
    @Schema(description = "Максимальная сумма оплаты в копейках", example = "100000")
    @SerializedName("maxSum")
    private long maxSum;

    public long getMinSum() {
        return minSum;
    }

    public long getMaxSum() {
        return maxSum;
    }

    @Override
    public String toString() {
        return "SumBoundsDto(minSum=" + this.getMinSum() + ", maxSum=" + this.getMaxSum() + ")";
    }

}
