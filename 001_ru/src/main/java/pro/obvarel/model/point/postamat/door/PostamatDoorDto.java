/*
 * Holds one postamat cell door as read by Gson from the keys id, label, type and doorContacts, and
 * checks it in validate(). validate() throws ObjectNotValidException at the first broken rule.
 * Lombok generates the getters and toString, and no setters are declared.
 */
package pro.obvarel.model.point.postamat.door;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

import pro.obvarel.validation.json.ObjectNotValidException;
import pro.obvarel.validation.json.Validatable;

@Schema(description = "Дверца ячейки")
@Getter
@ToString
public class PostamatDoorDto implements Validatable {

    @SerializedName("id")
    @Schema(description = "Уникальный идентификатор дверцы (для заглушек отсутствует)", example = "150")
    private Integer id;

    @SerializedName("label")
    @Schema(description = "Абстрактная надпись на дверце (для заглушек отсутствует)", example = "A113")
    private String label;

    @SerializedName("type")
    @Schema(
            description = "Тип дверки:" +
                    "\n0 - обычная дверка, которую можно открыть программно;" +
                    "\n1 - ячейка-экран с замком, которую можно открыть программно;" +
                    "\n10 - ячейка-экран без замка" +
                    "\n11 - ячейка-заглушка",
            allowableValues = "0,1,10,11",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "0"
    )
    private int type;

    @SerializedName("doorContacts")
    @Schema(description = "Контакты на контроллере данной ячейки")
    private PostamatDoorContactsDto doorContacts;

    @Override
    public void validate() throws ObjectNotValidException {
        // id is optional, since blank cells have none, but a given id must be at least 1, so 0 and
        // -5 both fail.
        if (id != null && id <= 0) {
            throw new ObjectNotValidException("Id must be positive");
        }

        // type is a primitive, so an absent key leaves it 0, which passes here as an ordinary
        // door.
        if (!List.of(0, 1, 10, 11).contains(type)) {
            throw new ObjectNotValidException("Type must be equals one of: [0, 1, 10, 11]");
        }

        // Only types 0 and 1 need contacts; types 10 and 11 pass with doorContacts null.
        if (List.of(0, 1).contains(type) && doorContacts == null) {
            throw new ObjectNotValidException("Door contacts must be not null where type in: [0, 1]");
        }
    }
}
