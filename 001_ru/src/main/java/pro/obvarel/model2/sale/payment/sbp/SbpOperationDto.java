/*
 * Carries one SBP payment as its sum. Per the schema the sum is in kopecks, so the example 35000
 * is 350 rubles. The constructor accepts any value, including zero or a negative sum.
 */
package pro.obvarel.model2.sale.payment.sbp;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import proguard.annotation.Keep;

@Schema(description = "Операция оплаты через СБП")
@Keep
public class SbpOperationDto {
    @Schema(description = "Сумма оплаты в копейках", example = "35000")
    @SerializedName("sum")
    private final long sum;

    public SbpOperationDto(long sum) {
        this.sum = sum;
    }

    public long getSum() {
        return sum;
    }

    @Override
    public String toString() {
        return "SbpOperationDto(sum=" + sum + ")";
    }
}
