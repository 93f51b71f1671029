/*
 * Holds a product's list of variations with an optional heading and an optional index of the
 * default choice, mapped to JSON names for Gson and described for an OpenAPI schema. The
 * constructor checks that the list is present and that any default index points into it, then
 * stores all three values. Getters return the stored references, and toString prints all fields
 * for logs. @Keep tells ProGuard to keep the class.
 */
package pro.obvarel.model2.sale.product;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import pro.obvarel.util.Preconditions;

import proguard.annotation.Keep;

@Schema(description = "Вариации товара вместе с титлом")
@Keep
public class ProductVariationsDto {

    @Schema(description = "Заголовок списка вариаций", requiredMode = Schema.RequiredMode.NOT_REQUIRED, example = "Выберите цвет:")
    @SerializedName("title")
    private final String title;
    @Schema(description = "Дефолтный элемент из списка", requiredMode = Schema.RequiredMode.NOT_REQUIRED, example = "0")
    @SerializedName("defaultElement")
    private final Integer defaultElement;
    @Schema(description = "Список вариаций товара", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("variations")
    private final List<ProductVariationDto> variations;

    public ProductVariationsDto(String title, Integer defaultElement, List<ProductVariationDto> variations) {
        Preconditions.checkNotNull(variations, "variations");
        if (defaultElement != null) {
            // The bounds passed are 0 and size - 1, the first and last valid indices: three
            // variations give 0 to 2. With an empty list the upper bound is -1, below the lower
            // one. A null default skips the check entirely.
            Preconditions.checkInRange(defaultElement, 0, variations.size() - 1, "defaultElement");
        }
        this.title = title;
        this.defaultElement = defaultElement;
        // The list is stored as given, not copied, so later changes by the caller show through
        // getVariations().
        this.variations = variations;
    }

    public String getTitle() {
        return title;
    }

    public Integer getDefaultElement() {
        return defaultElement;
    }

    public List<ProductVariationDto> getVariations() {
        return variations;
    }

    @Override
    public String toString() {
        return "ProductVariationsDto(title=" + this.getTitle() + ", defaultElement=" + this.getDefaultElement() + ", variations=" + this.getVariations() + ")";
    }

}
