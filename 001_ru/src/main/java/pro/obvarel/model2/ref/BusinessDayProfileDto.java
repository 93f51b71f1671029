/*
 * Holds the point's cash-register shift settings as Gson reads them: a time of day for closing the
 * shift and two switches.
 */
package pro.obvarel.model2.ref;

import java.time.LocalTime;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import proguard.annotation.Keep;

@Schema(description = "Профиль бизнес-дня точки (смена ККМ)")
@Keep
public class BusinessDayProfileDto {
    /**
     * Read through the LocalTime adapter of JsonUtils when the mapper comes from createMapper, so
     * "23:55" becomes 23:55. Unparsable text surfaces from JsonMapper.fromJson as
     * JsonSyntaxException, and a null or missing value leaves the field null.
     */
    @Schema(description = "Время автоматического закрытия смены", example = "23:55")
    @SerializedName("fiscalAutoCloseShift")
    private LocalTime fiscalAutoCloseShift;
    /**
     * Both switches are false when their keys are absent.
     */
    @Schema(description = "Закрывать смену по истечении")
    @SerializedName("fiscalCloseShiftOnExpire")
    private boolean fiscalCloseShiftOnExpire;
    @Schema(description = "Открывать смену после закрытия")
    @SerializedName("fiscalOpenShiftAfterClose")
    private boolean fiscalOpenShiftAfterClose;

    public LocalTime getFiscalAutoCloseShift() {
        return fiscalAutoCloseShift;
    }

    public boolean isFiscalCloseShiftOnExpire() {
        return fiscalCloseShiftOnExpire;
    }

    public boolean isFiscalOpenShiftAfterClose() {
        return fiscalOpenShiftAfterClose;
    }

    @Override
    public String toString() {
        return "BusinessDayProfileDto(fiscalAutoCloseShift=" + fiscalAutoCloseShift + ", fiscalCloseShiftOnExpire="
                + fiscalCloseShiftOnExpire + ", fiscalOpenShiftAfterClose=" + fiscalOpenShiftAfterClose + ")";
    }
}
