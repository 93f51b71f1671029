/*
 * Describes one cell as Gson reads it: its address and up to two doors, a front one and a back
 * one, each a PostamatDoorDto.
 */
package pro.obvarel.model.point.postamat.layout;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import proguard.annotation.Keep;

import pro.obvarel.model.point.postamat.door.PostamatDoorDto;

@Schema(description = "Ячейка постамата: её место и дверцы")
@Keep
public class PostamatCellDto {
    @SerializedName("address")
    private PostamatCellAddressDto address;
    /**
     * Either door stays null when its key is absent from the JSON, so a cell with only a front
     * door has a null backDoor and callers must check both.
     */
    @SerializedName("frontDoor")
    private PostamatDoorDto frontDoor;
    @SerializedName("backDoor")
    private PostamatDoorDto backDoor;

    public PostamatCellAddressDto getAddress() {
        return address;
    }

    public PostamatDoorDto getFrontDoor() {
        return frontDoor;
    }

    public PostamatDoorDto getBackDoor() {
        return backDoor;
    }

    @Override
    public String toString() {
        return "PostamatCellDto(address=" + address + ", frontDoor=" + frontDoor + ", backDoor=" + backDoor + ")";
    }
}
