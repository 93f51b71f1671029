/*
 * Describes one advertising material for a named screen region: its kind and source, how often and
 * how long it plays, its date window, and its age and gender targeting. Fields are private and
 * non-final, and the class has no setters or explicit constructor. Values therefore arrive only by
 * reflective filling, as Gson does using the @SerializedName keys. Otherwise they keep the
 * defaults 0 and null. The boxed Integer fields use null as a meaningful value rather than a
 * missing one.
 */
package pro.obvarel.model2.ref.ad;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;

import pro.obvarel.model2.FileInfoDto;

@Schema(description = "Рекламный материал")
public class AdMaterialDto {

    /**
     * The type decides which source field applies: 0 pairs with the file field for back-office
     * uploads, while 1 and 2 pair with url. Nothing in this class enforces that pairing.
     */
    @Schema(description = "Тип материала:\n" +
            "0 - файл, который грузится через бэкофис\n" +
            "1 - ролик youtube\n" +
            "2 - url внешнего медиа файла", allowableValues = "0,1,2", requiredMode = Schema.RequiredMode.REQUIRED, example = "0")
    @SerializedName("type")
    private int type;

    @Schema(description = "Код именованной области на экране", requiredMode = Schema.RequiredMode.REQUIRED, example = "MAIN_BOTTOM")
    @SerializedName("regionCode")
    private String regionCode;

    /**
     * 0 means vertical and 1 horizontal; other ints are not rejected.
     */
    @Schema(description = "Ориентация экрана:\n" +
            "0 - Вертикальная;\n" +
            "1 - Горизонтальная.", allowableValues = "0,1", requiredMode = Schema.RequiredMode.REQUIRED, example = "0")
    @SerializedName("screenOrientation")
    private int screenOrientation;

    @Schema(description = "Ссылка на материал на внешнем ресурсе (только для type 1 или 2)", example = "https://www.youtube.com/watch?v=j8XFcLT-Rx0")
    @SerializedName("url")
    private String url;

    /**
     * A primitive, so an unset frequency reads as 0.
     */
    @Schema(description = "Частота показа роликов", requiredMode = Schema.RequiredMode.REQUIRED, example = "5")
    @SerializedName("displayFrequency")
    private int displayFrequency;

    @Schema(description = "Дата начала показа материала", example = "2021-01-01")
    @SerializedName("dateBegin")
    private LocalDate dateBegin;

    @Schema(description = "Дата конца показа ролика", example = "2021-12-31")
    @SerializedName("dateEnd")
    private LocalDate dateEnd;

    @Schema(description = "Ссылка на материал в бэкофисе (только при type = 0)")
    @SerializedName("file")
    private FileInfoDto file;

    /**
     * Boxed so that null can mark content with no fixed duration; the schema limits it to static
     * content.
     */
    @Schema(description = "Длительность воспроизведения в секундах (только для статического контента)")
    @SerializedName("duration")
    private Integer duration;

    /**
     * Together with ageTo, this bounds the audience; the schema says null on either side means no
     * limit in that direction.
     */
    @Schema(description = "Возраст, начиная с которого показывается реклама. Если NULL - значит без ограничений")
    @SerializedName("ageFrom")
    private Integer ageFrom;

    @Schema(description = "Возраст, до которого показывается реклама. Если NULL - значит без ограничений")
    @SerializedName("ageTo")
    private Integer ageTo;

    /**
     * Null works opposite to the age fields: for ageFrom null lifts the limit, but here null means
     * the banner is not shown to that gender at all.
     */
    @Schema(description = "Настройка, позволяющая привязывать материал к полу пользователя(мужчина). Если стоит null - значит для данного пола баннер не показывается")
    @SerializedName("genderMale")
    private Integer genderMale;

    @Schema(description = "Настройка, позволяющая привязывать материал к полу пользователя(женщина). Если стоит null - значит для данного пола баннер не показывается.")
    @SerializedName("genderFemale")
    private Integer genderFemale;

    public int getType() {
        return type;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    public String getUrl() {
        return url;
    }

    public int getDisplayFrequency() {
        return displayFrequency;
    }

    public LocalDate getDateBegin() {
        return dateBegin;
    }

    public LocalDate getDateEnd() {
        return dateEnd;
    }

    public FileInfoDto getFile() {
        return file;
    }

    /**
     * The boxed getters below can return null, so assigning their result to an int unboxes it and
     * throws NullPointerException.
     */
    public Integer getDuration() {
        return duration;
    }

    public Integer getAgeFrom() {
        return ageFrom;
    }

    public Integer getAgeTo() {
        return ageTo;
    }

    public Integer getGenderMale() {
        return genderMale;
    }

    public Integer getGenderFemale() {
        return genderFemale;
    }

    /**
     * Joins every field through its getter in declaration order; null values print as the word
     * null.
     */
    @Override
    public String toString() {
        return "AdPlaylistItemDto(type=" + this.getType() + ", regionCode=" + this.getRegionCode() + ", screenOrientation=" + this.getScreenOrientation() + ", url=" + this.getUrl() + ", displayFrequency=" + this.getDisplayFrequency() + ", dateBegin=" + this.getDateBegin() + ", dateEnd=" + this.getDateEnd() + ", file=" + this.getFile() + ", duration=" + this.getDuration() + ", ageFrom=" + this.getAgeFrom() + ", ageTo=" + this.getAgeTo() + ", genderMale=" + this.getGenderMale() + ", genderFemale=" + this.getGenderFemale() + ")";
    }
}
