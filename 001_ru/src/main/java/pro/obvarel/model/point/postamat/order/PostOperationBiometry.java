/*
 * Holds the user token and the optional similarity score used for a biometric check when an order
 * is collected.
 */
package pro.obvarel.model.point.postamat.order;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;

/**
 * With no argument constructor and no setters, both fields start null and can be filled only
 * reflectively, for example by Gson using the serialized names.
 */
@Getter
public class PostOperationBiometry {
    @Schema(description = "Идентификатор пользователя, по которому будет проводится биометрическая сверка",
            example = "325507450247",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("userToken")
    private String userToken;

    @Schema(description = "Коэффициент схожести",
            example = "85")
    @SerializedName("similarity")
    private Integer similarity;

    @Override
    public String toString() {
        return "PostOperationBiometryDto(userToken=" + getUserToken() + ", similarity=" + getSimilarity() + ")";
    }
}
