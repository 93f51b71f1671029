/*
 * Holds the data for a postamat session being created: its key, session type, interaction channel,
 * optional coordinates and optional courier id. The constructor checks the numeric ranges before
 * any field is assigned, so an instance built through it holds only in-range type, interaction
 * type and coordinate values. Lombok supplies the getters, and toString reads the values back
 * through them.
 */
package pro.obvarel.model.point.postamat;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

import lombok.Getter;

/**
 * Lombok adds one getter per field and no setters, and every field is final, so the values are
 * fixed once the constructor returns.
 */
@Getter
@Schema(description = "Информация о создаваемой сессии")
public class PostamatSession {

    @Schema(description = "Уникальный ключ сессии",
            example = "1b07c6f9-a3dd-40b0-90c5-9bf89e34a7e6",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("sessionId")
    private final UUID sessionId;

    @Schema(description = "Тип сессии:\n" +
            "0 - Доставка/Клиентская\n" +
            "1 - Доставка/Курьерская\n" +
            "2 - Аренда/Клиентская\n" +
            "3 - Аренда/Курьерская\n" +
            "4 - Камера хранения/Клиентская\n" +
            "5 - Касса самообслуживания\n" +
            "6 - Электронная коммерция\n",
            example = "0",
            requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = "0,1,2,3,4,5,6")
    @SerializedName("type")
    private final int type;

    @Schema(description = "Тип взаимодействия с почтоматом:\n" +
            "1 - Экран почтомата\n" +
            "2 - Мобильный телефон (BLE)\n" +
            "3 - Мобильный телефон (Network)\n" +
            "4 - Удаленное открытие из бэкофиса",
            example = "1",
            requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = "1,2,3,4")
    @SerializedName("idInteractionType")
    private final int idInteractionType;

    /**
     * Boxed so the coordinate can be absent; a null value skips the constructor's range check.
     */
    @Schema(description = "Широта, от -90 до +90",
            example = "45.1525465"
    )
    @SerializedName("latitude")
    private final Double latitude;

    @Schema(description = "Долгота, от -180 до +180",
            example = "95.123456"
    )
    @SerializedName("longitude")
    private final Double longitude;

    @Schema(description = "Курьер",
            example = "1"
    )
    @SerializedName("idPerson")
    private final Integer idPerson;

    /**
     * Checks run in the order type, interaction type, latitude, longitude, and the first failure
     * throws IllegalArgumentException before any field is set; sessionId and idPerson are not
     * checked.
     */
    public PostamatSession(UUID sessionId, int type, int idInteractionType, Double latitude, Double longitude, Integer idPerson) {
        // Accepts 0 through 10 inclusive: type 6 passes, while -1 or 11 throws.
        if (type < 0 || type > 10) {
            throw new IllegalArgumentException("Type must be in range [0..10]]");
        }

        if (1 > idInteractionType || idInteractionType > 4) {
            throw new IllegalArgumentException("Id interaction type must be in range [1..4]]");
        }

        // The null test comes first, so a null latitude is never unboxed or compared here;
        // 45.1525465 passes and 91.0 throws.
        if (latitude != null && (-90 > latitude || latitude > 90)) {
            throw new IllegalArgumentException("Latitude must be in range [-90..90]]");
        }

        // Same rule with the wider bound: -180.0 and 180.0 pass, 180.5 throws.
        if (longitude != null && (-180 > longitude || longitude > 180)) {
            throw new IllegalArgumentException("Longitude must be in range [-180..180]]");
        }


        this.sessionId = sessionId;
        this.type = type;
        this.idInteractionType = idInteractionType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.idPerson = idPerson;
    }

    @Override
    public String toString() {
        return "PostamatSessionDto(sessionId=" + getSessionId() + ", type=" + getType() + ", idInteractionType="
                + getIdInteractionType() + ", latitude=" + getLatitude() + ", longitude=" + getLongitude()
                + ", idPerson=" + getIdPerson() + ")";
    }
}
