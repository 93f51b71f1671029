/*
 * Groups the cells of one postamat module; PostamatModel holds a list of these.
 */
package pro.obvarel.model.point.postamat.layout;

import java.util.List;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import proguard.annotation.Keep;

@Schema(description = "Модуль постамата")
@Keep
public class PostamatModuleDto {
    /**
     * Null if the JSON has no cells key; otherwise the list keeps the order of the JSON array.
     */
    @SerializedName("cells")
    private List<PostamatCellDto> cells;

    public List<PostamatCellDto> getCells() {
        return cells;
    }

    @Override
    public String toString() {
        return "PostamatModuleDto(cells=" + cells + ")";
    }
}
