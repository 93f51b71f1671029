/*
 * Holds a door's wiring point, a controller number and a line on it, filled by Gson from the JSON
 * keys of the same names.
 */
package pro.obvarel.model.point.postamat.door;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import proguard.annotation.Keep;

@Schema(description = "Контакты дверцы на контроллере")
@Keep
public class PostamatDoorContactsDto {
    /**
     * With no setters and no constructor, only Gson fills these, and a key absent from the JSON
     * leaves its field at 0.
     */
    @SerializedName("controllerNumber")
    private int controllerNumber;
    @SerializedName("lineNumber")
    private int lineNumber;

    public int getControllerNumber() {
        return controllerNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public String toString() {
        return "PostamatDoorContactsDto(controllerNumber=" + controllerNumber + ", lineNumber=" + lineNumber + ")";
    }
}
