/*
 * Describes an ungrouped product list screen with a scan confirmation flag and items. Unlike
 * ShowcaseDto, the items list is typed, so Gson binds each element to ProductDto.
 */
package pro.obvarel.model2.showcase;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import pro.obvarel.annotation.ScreenName;
import pro.obvarel.model2.sale.product.ProductDto;

@Schema(description = "Список товарных позиций без группировки")
@ScreenName(name = "showcaseList")
public class ShowcaseListDto {
    /**
     * Признак подтверждения добавления товара в корзину, если его сканируют
     */
    @Schema(description = "Признак подтверждения добавления товара в корзину, если его сканируют", requiredMode = Schema.RequiredMode.REQUIRED, example = "true")
    @SerializedName("scanConfirm")
    private boolean scanConfirm;

    /**
     * Список товарных позиций
     */
    @Schema(description = "Список товарных позиций", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("items")
    private List<ProductDto> items;

    /**
     * Reads false when scanConfirm is absent from the JSON.
     */
    public boolean getScanConfirm() {
        return this.scanConfirm;
    }

    /**
     * Returns the stored list, or null when the key is missing.
     */
    public List<ProductDto> getItems() {
        return this.items;
    }

    /**
     * Prints each ProductDto through its own toString.
     */
    @Override
    public String toString() {
        return "ShowcaseListDto(scanConfirm=" + this.getScanConfirm() + ", items=" + this.getItems() + ")";
    }
}
