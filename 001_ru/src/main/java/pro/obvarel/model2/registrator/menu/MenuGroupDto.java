/*
 * Immutable menu group record whose JSON field names are fixed by SerializedName, so Gson reads
 * and writes the same names even if ProGuard renames the fields, which Keep also protects. Schema
 * annotations describe each field for OpenAPI. The constructor passes name to
 * Preconditions.checkNotNull before storing any field, and the getters and toString only read the
 * stored values.
 */
package pro.obvarel.model2.registrator.menu;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import pro.obvarel.util.Preconditions;

import proguard.annotation.Keep;

@Schema(description = "Группа меню")
@Keep
public class MenuGroupDto {

    @Schema(description = "Id группы меню", requiredMode = Schema.RequiredMode.REQUIRED, example = "4")
    @SerializedName("id")
    private final int id;

    @Schema(description = "Id корневой группы (null если корень)", example = "1")
    @SerializedName("parentId")
    private final Integer parentId;

    @Schema(description = "Название группы меню", requiredMode = Schema.RequiredMode.REQUIRED, example = "Кредиты")
    @SerializedName("name")
    private final String name;

    @Schema(description = "URL к значку", example = "https://cdn.example/credit.png")
    @SerializedName("icon")
    private final String icon;

    @Schema(description = "Описание группы", requiredMode = Schema.RequiredMode.REQUIRED, example = "Группа по вопросам физических лиц")
    @SerializedName("description")
    private final String description;

    /**
     * @param id          Id группы меню
     * @param parentId    Id корневой группы (null если корень)
     * @param name        Название группы меню
     * @param icon        URL к значку
     * @param description Описание группы
     */
    public MenuGroupDto(int id, Integer parentId, String name, String icon, String description) {
        // Only name goes through a check; parentId, icon and description are stored as given,
        // including null.
        Preconditions.checkNotNull(name, "name");
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.icon = icon;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public Integer getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Null fields print as the text "null", for example "parentId=null" for a top-level group.
        return "MenuGroupDto(" +
                "id=" + getId() +
                ", parentId=" + getParentId() +
                ", name=" + getName() +
                ", icon=" + getIcon() +
                ", description=" + getDescription() +
                ")";
    }
}
