/*
 * Holds the point's update address as a string, filled by Gson from the url key.
 */
package pro.obvarel.model2.ref;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import proguard.annotation.Keep;

@Schema(description = "Профиль обновления точки")
@Keep
public class UpdateProfileDto {
    /**
     * Null when the key is absent; no format check is made here.
     */
    @Schema(description = "Адрес обновления")
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "UpdateProfileDto(url=" + url + ")";
    }
}
