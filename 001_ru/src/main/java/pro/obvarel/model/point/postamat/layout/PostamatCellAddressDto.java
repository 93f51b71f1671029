/*
 * Locates one cell by its block and its number within the block, as plain ints read by Gson.
 */
package pro.obvarel.model.point.postamat.layout;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import proguard.annotation.Keep;

@Schema(description = "Место ячейки: блок и номер в блоке")
@Keep
public class PostamatCellAddressDto {
    /**
     * Both fields default to 0 when their key is missing, so a real 0 cannot be told apart from an
     * absent value.
     */
    @SerializedName("block")
    private int block;
    @SerializedName("number")
    private int number;

    public int getBlock() {
        return block;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return "PostamatCellAddressDto(block=" + block + ", number=" + number + ")";
    }
}
