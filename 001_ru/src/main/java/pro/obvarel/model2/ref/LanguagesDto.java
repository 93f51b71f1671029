/*
 * Holds a point's default language code and its set of languages. Neither value is checked for
 * null, and the default is not checked against the set.
 */
package pro.obvarel.model2.ref;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedHashSet;
import java.util.Set;

import proguard.annotation.Keep;

@Schema(description = "Локали точки")
@Keep
public class LanguagesDto {

    @Schema(description = "Язык точки по умолчанию", example = "ru", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("default")
    private final String def;

    @Schema(description = "Список языков точки", example = "[ \"ru\" , \"en\" ]", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("list")
    private final Set<String> languages;

    /**
     * Starts with an empty LinkedHashSet, which keeps insertion order. getLanguages returns this
     * same set, so callers can fill it.
     */
    public LanguagesDto(String def) {
        this(def, new LinkedHashSet<>());
    }

    public LanguagesDto(String def, Set<String> languages) {
        this.def = def;
        this.languages = languages;
    }

    public String getDef() {
        return def;
    }

    public Set<String> getLanguages() {
        return languages;
    }

    @Override
    public String toString() {
        return "LanguagesDto(def=" + this.getDef() + ", languages=" + this.getLanguages() + ")";
    }
}
