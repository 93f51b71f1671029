/*
 * Holds one line of a client operation as Gson reads it: the line's id, the cell involved and a
 * door.
 */
package pro.obvarel.model.point.postamat.operation;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import proguard.annotation.Keep;

import pro.obvarel.model.point.postamat.door.PostamatDoorDto;
import pro.obvarel.model.point.postamat.layout.PostamatCellDto;

@Schema(description = "Строка операции: ячейка и её дверца")
@Keep
public class OperationLine {
    @SerializedName("id")
    private long id;
    @SerializedName("cell")
    private PostamatCellDto cell;
    /**
     * Stays null when absent from the JSON; the cell carries both of its doors, and this field
     * picks out the one for this line.
     */
    @SerializedName("door")
    private PostamatDoorDto door;

    public long getId() {
        return id;
    }

    public PostamatCellDto getCell() {
        return cell;
    }

    public PostamatDoorDto getDoor() {
        return door;
    }

    @Override
    public String toString() {
        return "OperationLine(id=" + id + ", cell=" + cell + ", door=" + door + ")";
    }
}
