/*
 * Immutable response body returned after a client registration: it carries the system id, the
 * ticket UUID, the queue, the printable number and optional print and seating data, plus the
 * original ClientRegistrationDto. The constructor checks id, uuid, idQueue, number and priority
 * before assigning any field, then stores the rest as given. Gson annotations set the JSON keys,
 * and Swagger @Schema annotations document each field. The PRIORITY_ constants name the low end of
 * the priority values.
 */
package pro.obvarel.model2.registrator.client;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

import pro.obvarel.util.Preconditions;
import pro.obvarel.model2.data.DataMoleculeDto;

import proguard.annotation.Keep;

@Schema(description = "Результат регистрации клиента")
@Keep
public class ClientRegistrationResultDto {
    /**
     * Primitive long, so it can never be null; the constructor's check therefore receives a boxed
     * number, never a null reference.
     */
    @Schema(description = "Уникальный номер регистрации в системе Acme. Не должно показываться клиенту",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "45646781546463")
    @SerializedName(value = "id")
    private final long id;

    @Schema(description = "UUID талона. Нужно для формирования URL талона",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "d05fc825-9aa2-4ee9-b549-513063af4dff")
    @SerializedName(value = "uuid")
    private final UUID uuid;

    @Schema(description = "Очередь",
            example = "1")
    @SerializedName(value = "idQueue")
    private final int idQueue;

    @Schema(description = "Номер талона электронной очереди. Должен быть распечатан на принтере",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "СКЛ-95")
    @SerializedName(value = "number")
    private final String number;

    @Schema(description = "Данные для печати в виде баркода.",
            example = "СКЛ-95")
    @SerializedName(value = "barcode")
    private final String barcode;

    @Schema(description = "Номер обслуживающего стола. Опциональный атрибут. Возвращается только\n" +
            "в том случае, если стратегия назначения позволяет назначить менеджера\n" +
            "в момент регистрации талона",
            example = "Депозиты-1")
    @SerializedName(value = "seat")
    private final String seat;

    @Schema(description = "Инструкция по поиску локации для обслуживания.",
            example = "Для получения товара проследуйте в левую дверь, далее спуститесь в подвал и ожидайте получения товара у окна 'Выдача'")
    @SerializedName(value = "findInstruction")
    private final String findInstruction;

    @Schema(description = "Приоритетность о обслуживании. Чем больше значение, тем приоритетнее",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "1"
    )
    @SerializedName(value = "priority")
    private final int priority;

    @Schema(description = "Данные для печати в виде рекламы.",
            example = "Только сегодня: 2 пары носков 'Красавчик' по цене 3")
    @SerializedName(value = "printMessage")
    private final String printMessage;

    @Schema(description = "Атрибуты клиента")
    @SerializedName(value = "attributes")
    private final DataMoleculeDto attributes;

    /**
     * Holds the request this result answers; it is stored without a check and printed through
     * ClientRegistrationDto.toString, so a null appears as null.
     */
    @Schema(description = "Первичный запрос на создание талона",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName(value = "registration")
    private final ClientRegistrationDto registration;

    public ClientRegistrationResultDto(long id, UUID uuid, int idQueue, String number, String barcode, String seat, String findInstruction, int priority, String printMessage, DataMoleculeDto attributes, ClientRegistrationDto registration) {
        // The primitives id and idQueue are boxed as Long and Integer objects to be passed to
        // checkRequiredNumber, so the check sees a numeric value such as 0, never a null.
        Preconditions.checkRequiredNumber((Number) Long.valueOf(id), "id");
        Preconditions.checkRequired(uuid, "uuid");
        Preconditions.checkRequiredNumber(Integer.valueOf(idQueue), "idQueue");
        Preconditions.checkRequired(number, "number");
        // The priority check is given PRIORITY_NORMAL (0) as the lower bound and the literal 5 as
        // the upper bound; the three named constants cover 0, 1 and 2 of that span.
        Preconditions.checkRange(priority, PRIORITY_NORMAL, 5, "priority");
        this.id = id;
        this.uuid = uuid;
        this.idQueue = idQueue;
        this.number = number;
        this.barcode = barcode;
        this.seat = seat;
        this.findInstruction = findInstruction;
        this.priority = priority;
        this.printMessage = printMessage;
        this.attributes = attributes;
        this.registration = registration;
    }

    /**
     * These are static compile-time constants, so the constructor above can use PRIORITY_NORMAL
     * even though it is declared later in the class.
     */
    public static final int PRIORITY_NORMAL = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_VERY_HIGH = 2;

    @Override
    public String toString() {
        // Prints every field through its getter in declaration order; the nested registration
        // expands to the full ClientRegistrationDto(...) text, and optional strings that were null
        // show as null.
        return "ClientRegistrationResultDto(" +
                "id=" + getId() +
                ", uuid=" + getUuid() +
                ", idQueue=" + getIdQueue() +
                ", number=" + getNumber() +
                ", barcode=" + getBarcode() +
                ", seat=" + getSeat() +
                ", findInstruction=" + getFindInstruction() +
                ", priority=" + getPriority() +
                ", printMessage=" + getPrintMessage() +
                ", attributes=" + getAttributes() +
                ", registration=" + getRegistration() +
                ")";
    }

    public long getId() {
        return id;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getIdQueue() {
        return idQueue;
    }

    public String getNumber() {
        return number;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getSeat() {
        return seat;
    }

    public String getFindInstruction() {
        return findInstruction;
    }

    public int getPriority() {
        return priority;
    }

    public String getPrintMessage() {
        return printMessage;
    }

    public DataMoleculeDto getAttributes() {
        return attributes;
    }

    public ClientRegistrationDto getRegistration() {
        return registration;
    }
}
