/*
 * Describes a product showcase screen as read by Gson. It carries behaviour params, default group
 * params, two flags, an optional Integer extItemsIdWebservice and three lists. The lists hold
 * plain Object elements, so their contents stay untyped. The class only exposes its fields through
 * getters and a toString.
 */
package pro.obvarel.model2.showcase;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import pro.obvarel.annotation.ScreenName;

/**
 * ScreenName marks the class with the screen name showcase, and the Schema texts document it for
 * the API description.
 */
@Schema(description = "Товарная витрина")
@ScreenName(name = "showcase")
public class ShowcaseDto {
    /**
     * Параметры
     */
    @Schema(description = "Параметры витрины", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    @SerializedName("params")
    private ShowcaseParamsDto params;

    /**
     * Параметры групп по-умолчанию
     */
    @Schema(description = "Параметры групп по-умолчанию", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    @SerializedName("defaultGroupParams")
    private ShowcaseGroupParamsDto defaultGroupParams;

    /**
     * Признак подтверждения добавления товара в корзину, если его сканируют
     */
    @Schema(description = "Признак подтверждения добавления товара в корзину, если его сканируют", requiredMode = Schema.RequiredMode.REQUIRED, example = "true")
    @SerializedName("scanConfirm")
    private boolean scanConfirm;

    /**
     * Веб-сервис для запроса товара во внешней системе
     */
    @Schema(description = "Веб-сервис для запроса товара во внешней системе", example = "1")
    @SerializedName("extItemsIdWebservice")
    private Integer extItemsIdWebservice;

    /**
     * Доступность проверки товара во внешней системе
     */
    @Schema(description = "Доступность проверки товара во внешней системе", example = "true", allowableValues = "true,false")
    @SerializedName("onlineSearchAvailable")
    private boolean onlineSearchAvailable;

    /**
     * Товарные группы
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("groups")
    private List<Object> groups;

    /**
     * Товарные позиции
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("items")
    private List<Object> items;

    /**
     * Кнопки
     */
    @Schema
    @SerializedName("buttons")
    private List<Object> buttons;

    public ShowcaseParamsDto getParams() {
        return this.params;
    }

    public ShowcaseGroupParamsDto getDefaultGroupParams() {
        return this.defaultGroupParams;
    }

    /**
     * Primitive flags read false when the key is missing from the JSON, since Gson leaves absent
     * fields at their defaults.
     */
    public boolean getScanConfirm() {
        return this.scanConfirm;
    }

    /**
     * Boxed, so unlike the flags it is null when the key is missing.
     */
    public Integer getExtItemsIdWebservice() {
        return this.extItemsIdWebservice;
    }

    public boolean getOnlineSearchAvailable() {
        return this.onlineSearchAvailable;
    }

    /**
     * Gson turns the elements into generic values: objects become maps, arrays become lists and
     * numbers become Double, so 5 reads back as 5.0.
     */
    public List<Object> getGroups() {
        return this.groups;
    }

    public List<Object> getItems() {
        return this.items;
    }

    /**
     * Not marked required, so it may be null. Each list getter returns the stored list itself, not
     * a copy.
     */
    public List<Object> getButtons() {
        return this.buttons;
    }

    @Override
    public String toString() {
        return "ShowcaseDto(params=" + this.getParams() + ", defaultGroupParams=" + this.getDefaultGroupParams() + ", scanConfirm=" + this.getScanConfirm() + ", extItemsIdWebservice=" + this.getExtItemsIdWebservice() + ", onlineSearchAvailable=" + this.getOnlineSearchAvailable() + ", groups=" + this.getGroups() + ", items=" + this.getItems() + ", buttons=" + this.getButtons() + ")";
    }
}
