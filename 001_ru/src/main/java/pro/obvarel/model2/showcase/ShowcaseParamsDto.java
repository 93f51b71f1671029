/*
 * Holds the single directPayment flag for showcase behaviour, read by Gson and exposed by a getter
 * and toString. An absent key leaves the flag false.
 */
package pro.obvarel.model2.showcase;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Настройки поведения витрины")
public class ShowcaseParamsDto {
    /**
     * Прямой переход к оплате после добавления товара в корзину
     */
    @Schema(description = "Прямой переход к оплате после добавления товара в корзину", requiredMode = Schema.RequiredMode.REQUIRED, example = "true")
    @SerializedName("directPayment")
    private boolean directPayment;

    public boolean getDirectPayment() {
        return this.directPayment;
    }

    @Override
    public String toString() {
        return "ShowcaseParamsDto(directPayment=" + this.getDirectPayment() + ")";
    }
}
