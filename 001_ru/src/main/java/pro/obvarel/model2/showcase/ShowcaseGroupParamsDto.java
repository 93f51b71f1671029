/*
 * Holds the layoutType and componentType strings that set how a product group is laid out and
 * drawn. ShowcaseDto uses this type for its default group params.
 */
package pro.obvarel.model2.showcase;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Настройки товарной группы")
public class ShowcaseGroupParamsDto {
    /**
     * Тип используемого слоя
     */
    @Schema(description = "Тип используемого слоя", requiredMode = Schema.RequiredMode.REQUIRED, example = "vertical1x")
    @SerializedName("layoutType")
    private String layoutType;

    /**
     * Тип используемых компонентов(кнопок, плашек) на слое
     */
    @Schema(description = "Тип используемых компонентов(кнопок, плашек) на слое", requiredMode = Schema.RequiredMode.REQUIRED, example = "abonement")
    @SerializedName("componentType")
    private String componentType;

    /**
     * Both strings are free text with no check against allowed values. An absent key leaves null,
     * because the required mark only affects the schema.
     */
    public String getLayoutType() {
        return this.layoutType;
    }

    public String getComponentType() {
        return this.componentType;
    }

    @Override
    public String toString() {
        return "ShowcaseGroupParamsDto(layoutType=" + this.getLayoutType() + ", componentType=" + this.getComponentType() + ")";
    }
}
