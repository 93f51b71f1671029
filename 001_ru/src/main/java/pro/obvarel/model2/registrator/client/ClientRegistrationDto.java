/*
 * Immutable request body for registering a client: the constructor takes all nine values, checks
 * only id, and the getters hand them back unchanged. Gson annotations fix the JSON key of each
 * field, and Swagger @Schema annotations document the fields for the API description. An instance
 * is also embedded whole in ClientRegistrationResultDto, whose toString prints it through this
 * class's toString.
 */
package pro.obvarel.model2.registrator.client;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import pro.obvarel.util.Preconditions;
import pro.obvarel.model2.data.DataMoleculeDto;

import proguard.annotation.Keep;

@Schema(description = "Запрос на регистрацию клиента")
@Keep
public class ClientRegistrationDto {
    @Schema(
            description = "Уникальный номер запроса. Для защиты от дублей",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "4907bc06-3d25-4801-97ae-a7bf4c82612d"
    )
    @SerializedName(value = "id")
    private final String id;

    @Schema(description = "Номер телефона клиента. Необязательный атрибут", example = "+70000000000")
    @SerializedName(value = "clientPhone")
    private final String clientPhone;

    @Schema(description = "Идентификатор VIP клиента. Необязательный атрибут", example = "AF551SDF")
    @SerializedName(value = "clientCard")
    private final String clientCard;

    @Schema(
            description = "Комментарий к регистрации, например номер заказа. Необязательный атрибут",
            example = "25-КМ-154734"
    )
    @SerializedName(value = "comment")
    private final String comment;

    @Schema(description = "Имя клиента", example = "Иван")
    @SerializedName(value = "name")
    private final String name;

    /**
     * Boxed Integer rather than int, so an absent executor can be held as null instead of 0.
     */
    @Schema(
            description = "Исполнитель, если нет, то назначает шлюз",
            example = "4"
    )
    @SerializedName(value = "idExecutor")
    private final Integer idExecutor;

    @Schema(description = "Атрибуты клиента")
    @SerializedName(value = "attributes")
    private final DataMoleculeDto attributes;

    @Schema(description = "Атрибуты валидации клиента")
    @SerializedName(value = "validateAttributes")
    private final DataMoleculeDto validateAttributes;

    /**
     * The list reference passed to the constructor is stored and returned as is, so changes made
     * to it by the caller or by a reader of getAdditionalQueueCodes show through this otherwise
     * final object.
     */
    @Schema(description = "Дополнительные коды очередей")
    @SerializedName(value = "additionalQueueCodes")
    private final List<String> additionalQueueCodes;

    public ClientRegistrationDto(
            String id,
            String clientPhone,
            String clientCard,
            String comment,
            String name, Integer idExecutor,
            DataMoleculeDto attributes,
            DataMoleculeDto validateAttributes,
            List<String> additionalQueueCodes
    ) {
        // Only id is checked; every other argument, including both DataMoleculeDto values and the
        // list, is stored even when null.
        Preconditions.checkRequired(id, "id");
        this.id = id;
        this.clientPhone = clientPhone;
        this.clientCard = clientCard;
        this.comment = comment;
        this.name = name;
        this.idExecutor = idExecutor;
        this.attributes = attributes;
        this.validateAttributes =  validateAttributes;
        this.additionalQueueCodes = additionalQueueCodes;
    }

    public String getId() {
        return id;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public String getClientCard() {
        return clientCard;
    }

    public String getComment() {
        return comment;
    }

    public String getName() {
        return name;
    }

    public Integer getIdExecutor() {
        return idExecutor;
    }

    public DataMoleculeDto getAttributes() {
        return attributes;
    }

    public DataMoleculeDto getValidateAttributes() {
        return validateAttributes;
    }

    public List<String> getAdditionalQueueCodes() {
        return additionalQueueCodes;
    }

    @Override
    public String toString() {
        // Builds the text from the getters; null fields appear as the word null, and attributes,
        // validateAttributes and the list contribute their own toString output.
        return "ClientRegistrationDto(" +
                "id=" + getId() +
                ", clientPhone=" + getClientPhone() +
                ", clientCard=" + getClientCard() +
                ", comment=" + getComment() +
                ", name=" + getName() +
                ", idExecutor=" + getIdExecutor() +
                ", attributes=" + getAttributes() +
                ", validateAttributes=" + getValidateAttributes() +
                ", additionalQueueCodes=" + getAdditionalQueueCodes() +
                ")";
    }
}
