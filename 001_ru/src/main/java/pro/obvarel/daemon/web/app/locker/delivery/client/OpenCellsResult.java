/*
 * Serialized to JSON as an object with a cells array whose items hold door and opened; the JSON
 * names come from the SerializedName annotations, not the Java field names.
 */
package pro.obvarel.daemon.web.app.locker.delivery.client;

import java.util.List;

import com.google.gson.annotations.SerializedName;

import pro.obvarel.model.point.postamat.door.PostamatDoorDto;

/**
 * The answer to opening the cells of an operation: for each cell, its door and whether it opened.
 */
public class OpenCellsResult {

    public static class Item {
        @SerializedName("door")
        private final PostamatDoorDto door;
        @SerializedName("opened")
        private final boolean opened;

        public Item(PostamatDoorDto door, boolean opened) {
            this.door = door;
            this.opened = opened;
        }

        @Override
        public String toString() {
            return "Item{door=" + door + ", opened=" + opened + '}';
        }
    }

    @SerializedName("cells")
    private final List<Item> cells;

    /**
     * Keeps the caller's list as given, so later changes to it show in the answer.
     */
    public OpenCellsResult(List<Item> cells) {
        this.cells = cells;
    }

    @Override
    public String toString() {
        return "OpenCellsResult{cells=" + cells + '}';
    }
}
