/*
 * Holds one loyalty card as serialized by Gson and described for OpenAPI: its kind, the form the
 * user entered, the card's id in the loyalty system, a title, an optional discount and a bonus
 * balance. The constructor checks the fields when an instance is created, and validate repeats the
 * same rules for instances that come from deserialization, because Gson can fill final fields
 * without running this constructor. A Bonus card must carry a bonus balance, while a Discount card
 * may leave it null. The fields are private and final with no setters, so an instance does not
 * change after it is built.
 */
package pro.obvarel.model2.sale.loyalty;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import pro.obvarel.util.Preconditions;
import pro.obvarel.model2.data.DataMoleculeDto;
import pro.obvarel.validation.json.ObjectNotValidException;
import pro.obvarel.validation.json.Validatable;

import proguard.annotation.Keep;

@Schema(description = "Карта системы лояльности")
@Keep
public class LoyaltyCardDto implements Validatable {

    @Schema(description = "Тип карты:\n" +
            "Bonus - карта с бонусами (копим/тратим)\n" +
            "Discount - дисконтная (скидочная) карта\n",
            requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = "Bonus,Discount"
    )
    @SerializedName("type")
    private final Type type;

    @Schema(description = "Форма, которую ввел пользователь",
            requiredMode = Schema.RequiredMode.REQUIRED
    )
    @SerializedName("form")
    private final DataMoleculeDto form;

    @Schema(description = "Идентификатор карты/счета на стороне системы лояльности",
            example = "AAA123456",
            requiredMode = Schema.RequiredMode.REQUIRED
    )
    @SerializedName("extId")
    private final String extId;

    @Schema(description = "Титл карты",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "Золотой счастливчик"
    )
    @SerializedName("title")
    private final String title;

    /**
     * Optional for both card types: neither the constructor nor validate checks it, so it may be
     * null and getDiscount then returns null.
     */
    @Schema(description = "Дисконт по карте",
            example = "15"
    )
    @SerializedName("discount")
    private final Integer discount;

    /**
     * Required only for Bonus cards; a Discount card may leave it null.
     */
    @Schema(description = "Баланс бонусной системы (обязателен для типа - Bonus)")
    @SerializedName("bonus")
    private final LoyaltyBonusDto bonus;

    public LoyaltyCardDto(
            Type type,
            DataMoleculeDto form,
            String extId,
            String title,
            Integer discount,
            LoyaltyBonusDto bonus
    ) {
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(form, "form");
        Preconditions.checkNotNull(extId, "extId");
        Preconditions.checkNotNull(title, "title");
        // The bonus balance is demanded only when the type is Bonus. For example, a Discount card
        // with a null bonus passes, but a Bonus card with a null bonus is rejected here.
        Preconditions.checkNonNullIf(type == Type.Bonus, bonus, "bonus");

        this.type = type;
        this.form = form;
        this.extId = extId;
        this.title = title;
        this.discount = discount;
        this.bonus = bonus;
    }

    /**
     * Проверяет корректность данных
     *
     * @throws ObjectNotValidException если тип, форма или титл карты не заданы
     */
    @Override
    public void validate() throws ObjectNotValidException {
        // The checks run in order and the first failure throws, so a card missing both type and
        // form reports only the type. extId is checked only for null, unlike title, so an empty
        // extId passes.
        if (this.type == null) {
            throw new ObjectNotValidException("Type is null");
        }
        if (this.form == null) {
            throw new ObjectNotValidException("Form is null");
        }
        if (this.extId == null) {
            throw new ObjectNotValidException("ExtId is null");
        }
        // isBlank also rejects titles made only of whitespace, such as "  ". The bonus rule is
        // reached only after every other field has passed.
        if (this.title == null || this.title.isBlank()) {
            throw new ObjectNotValidException("Title is null or blank");
        } else if (this.type == Type.Bonus && this.bonus == null) {
            throw new ObjectNotValidException("Bonus is null");
        }
    }

    public Type getType() {
        return this.type;
    }

    public DataMoleculeDto getForm() {
        return this.form;
    }

    public String getExtId() {
        return this.extId;
    }

    public String getTitle() {
        return this.title;
    }

    public Integer getDiscount() {
        return this.discount;
    }

    public LoyaltyBonusDto getBonus() {
        return this.bonus;
    }

    @Override
    public String toString() {
        return "LoyaltyCardDto(type=" + this.getType() + ", form=" + this.getForm() + ", extId=" + this.getExtId() + ", title=" + this.getTitle() + ", discount=" + this.getDiscount() + ", bonus=" + this.getBonus() + ")";
    }

    /**
     * Gson maps the JSON strings "Bonus" and "Discount" to these constants through their
     * SerializedName values.
     */
    public enum Type {
        @SerializedName("Bonus")
        Bonus,
        @SerializedName("Discount")
        Discount
    }
}
