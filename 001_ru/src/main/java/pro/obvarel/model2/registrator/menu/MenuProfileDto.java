/*
 * Registration desk menu profile that Gson fills from JSON, with three boolean flags, a ticket
 * printing mode code and lists of groups and items. It declares no constructor and no setters, so
 * its fields keep the Java defaults false, 0 and null unless reflection sets them, as Gson does.
 * The getters return the stored values directly.
 */
package pro.obvarel.model2.registrator.menu;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import pro.obvarel.annotation.ScreenName;

@Schema(description = "Меню регистратора")
@ScreenName(value = "registratorMenu")
public class MenuProfileDto {

    @Schema(description = "Подтверждать на стойке регистрации постановку в очередь",
            example = "true", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("confirmQueuing")
    private boolean confirmQueuing;

    @Schema(description = "Доступна ли на точке регистрация по предварительной записи",
            example = "true", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("preRegistrationAvailable")
    private boolean preRegistrationAvailable;

    @Schema(description = "Показывать URL тикета в виде QR",
            example = "true", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("showTicketQr")
    private boolean showTicketQr;

    @Schema(description = "Настройка печати талона:\n" +
            "0 - печатать талон;\n" +
            "1 - спросить о печати талона;\n" +
            "2 - не печатать (номер демонстрируется на экране + текст \"мы бережем лес\").",
            example = "0", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("ticketOption")
    private int ticketOption;

    @Schema(description = "Список дочерних групп", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("groups")
    private List<MenuGroupDto> groups;

    @Schema(description = "Список пунктов меню", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("items")
    private List<Object> items;

    public boolean isConfirmQueuing() {
        return confirmQueuing;
    }

    public boolean isPreRegistrationAvailable() {
        return preRegistrationAvailable;
    }

    public boolean isShowTicketQr() {
        return showTicketQr;
    }

    public int getTicketOption() {
        return ticketOption;
    }

    public List<MenuGroupDto> getGroups() {
        // Returns the stored list itself, or null when the JSON had no such field, and changes
        // made through it alter this profile.
        return groups;
    }

    public List<Object> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "MenuProfileDto(confirmQueuing=" + isConfirmQueuing() +
                ", preRegistrationAvailable=" + isPreRegistrationAvailable() +
                ", showTicketQr=" + isShowTicketQr() +
                ", ticketOption=" + getTicketOption() +
                ", groups=" + getGroups() +
                ", items=" + getItems() +
                ")";
    }
}
