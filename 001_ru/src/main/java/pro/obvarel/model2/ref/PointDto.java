/*
 * Holds one point's configuration as an immutable transfer object. Every field is final, is set
 * once by the single constructor, and is handed back unchanged by its getter. The @SerializedName
 * annotations fix the JSON keys Gson reads and writes, so fields can be renamed without changing
 * the wire format. The @Schema annotations give OpenAPI documentation its descriptions, required
 * flags, allowed values and examples, and @Keep tells ProGuard to keep the class. The nested
 * address, settings, languages, business-day profile and product objects are other model types
 * held by reference.
 */
package pro.obvarel.model2.ref;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.UUID;

import pro.obvarel.annotation.ScreenName;
import pro.obvarel.model2.ref.ui.GuiSettingsDto;
import pro.obvarel.model2.sale.product.ProductDto;

import proguard.annotation.Keep;

@Schema(description = "Точка")
@ScreenName(value = "point")
@Keep
public class PointDto {

    /**
     * A primitive int, so an id of 0 cannot be told apart from an absent value, unlike the
     * nullable reference fields.
     */
    @Schema(description = "Id точки", requiredMode = Schema.RequiredMode.REQUIRED, example = "2")
    @SerializedName("id")
    private final int id;

    @Schema(description = "Название точки", requiredMode = Schema.RequiredMode.REQUIRED, example = "ТЦ Волна")
    @SerializedName("name")
    private final String name;

    @Schema(description = "Код точки", requiredMode = Schema.RequiredMode.REQUIRED, example = "KA001")
    @SerializedName("code")
    private final String code;

    /**
     * Per the schema, this says whether a dynamic key must be generated to authorize at a parcel
     * locker; as a primitive it falls back to false, never null.
     */
    @SerializedName("dynamicKeyRequire")
    @Schema(description = "Признак необходимости генерации динамического ключа для авторизации на почтомате", example = "true", requiredMode = Schema.RequiredMode.REQUIRED)
    private final boolean dynamicKeyRequire;

    @SerializedName("temporaryBlocking")
    @Schema(description = "Признак временной блокировки точки", example = "true", requiredMode = Schema.RequiredMode.REQUIRED)
    private final boolean temporaryBlocking;

    /**
     * Marked required in the schema, but nothing here rejects null.
     */
    @SerializedName("staticKey")
    @Schema(description = "Уникальный код", example = "1b07c6f9-a3dd-40b0-90c5-9bf89e34a7e6", requiredMode = Schema.RequiredMode.REQUIRED)
    private final UUID staticKey;

    @Schema(description = "Адрес", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("address")
    private final AddressDto address;

    /**
     * No required mode is set, so this list may be null as well as empty; callers should check for
     * both.
     */
    @Schema(description = "Произвольные свойства точек")
    @SerializedName("properties")
    private final List<CustomPropertyDto> properties;

    @Schema(description = "Настройки GUI точки")
    @SerializedName("guiSettings")
    private final GuiSettingsDto guiSettings;

    @Schema(description = "Список языков точки")
    @SerializedName("languages")
    private final LanguagesDto languages;

    @Schema(description = "Поведение устройства самобслуживания при работе с кассовой сменой и банковским днем")
    @SerializedName("businessDayProfile")
    private final BusinessDayProfileDto businessDayProfile;

    /**
     * Schema codes: 1 registrar, 2 display board, 3 quality rating, 4 parcel locker, 5 ticket
     * office, 6 self-checkout. The constructor and getter do no range check, so a value such as 7
     * is stored and returned as is.
     */
    @Schema(description = "Тип точки:\n" +
            "1 - Регистратор;\n" +
            "2 - Табло;\n" +
            "3 - Оценка качества;\n" +
            "4 - Почтомат;\n" +
            "5 - Билетная касса;\n" +
            "6 - КСО.", allowableValues = "1,2,3,4,5,6", requiredMode = Schema.RequiredMode.REQUIRED, example = "1")
    @SerializedName("pointType")
    private final int pointType;

    @Schema(description = "Внешний вид точки", requiredMode = Schema.RequiredMode.REQUIRED, example = "obvarel")
    @SerializedName("pointView")
    private final String pointView;

    @Schema(description = "Блокировка рабочего стола при подключении клавиатуры", example = "true", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("lockDesktopOnKeyboard")
    private final boolean lockDesktopOnKeyboard;

    /**
     * Optional in the schema, so null is a valid state.
     */
    @Schema(description = "Товарная позиция для фискализации оплаты")
    @SerializedName("product")
    private final ProductDto product;

    /**
     * Assigns each argument directly with no null or range checks. Reference arguments are stored,
     * not copied: a later change to the caller's properties list shows up in getProperties.
     */
    public PointDto(int id, String name, String code, boolean dynamicKeyRequire, boolean temporaryBlocking, UUID staticKey, AddressDto address, List<CustomPropertyDto> properties, GuiSettingsDto guiSettings, LanguagesDto languages, BusinessDayProfileDto businessDayProfile, int pointType, String pointView, boolean lockDesktopOnKeyboard, ProductDto product) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.dynamicKeyRequire = dynamicKeyRequire;
        this.temporaryBlocking = temporaryBlocking;
        this.staticKey = staticKey;
        this.address = address;
        this.properties = properties;
        this.guiSettings = guiSettings;
        this.languages = languages;
        this.businessDayProfile = businessDayProfile;
        this.pointType = pointType;
        this.pointView = pointView;
        this.lockDesktopOnKeyboard = lockDesktopOnKeyboard;
        this.product = product;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public boolean isDynamicKeyRequire() {
        return dynamicKeyRequire;
    }

    public boolean isTemporaryBlocking() {
        return temporaryBlocking;
    }

    public UUID getStaticKey() {
        return staticKey;
    }

    public AddressDto getAddress() {
        return address;
    }

    /**
     * Returns the same list reference that was passed in, so changes made through it alter this
     * object's state despite the final field.
     */
    public List<CustomPropertyDto> getProperties() {
        return properties;
    }

    public GuiSettingsDto getGuiSettings() {
        return guiSettings;
    }

    public LanguagesDto getLanguages() {
        return languages;
    }

    public BusinessDayProfileDto getBusinessDayProfile() {
        return businessDayProfile;
    }

    public int getPointType() {
        return pointType;
    }

    public String getPointView() {
        return pointView;
    }

    public boolean isLockDesktopOnKeyboard() {
        return lockDesktopOnKeyboard;
    }

    public ProductDto getProduct() {
        return product;
    }

    /**
     * Builds the text through the getters in declaration order. Nested objects contribute their
     * own toString output, and null fields print as the word null.
     */
    @Override
    public String toString() {
        return "PointDto(id=" + this.getId() + ", name=" + this.getName() + ", code=" + this.getCode() + ", dynamicKeyRequire=" + this.isDynamicKeyRequire() + ", temporaryBlocking=" + this.isTemporaryBlocking() + ", staticKey=" + this.getStaticKey() + ", address=" + this.getAddress() + ", properties=" + this.getProperties() + ", guiSettings=" + this.getGuiSettings() + ", languages=" + this.getLanguages() + ", businessDayProfile=" + this.getBusinessDayProfile() + ", pointType=" + this.getPointType() + ", pointView=" + this.getPointView() + ", lockDesktopOnKeyboard=" + this.isLockDesktopOnKeyboard() + ", product=" + this.getProduct() + ")";
    }
}
