/*
 * Enum of serial data-bit counts, each pairing a numeric code passed to native port setup with a
 * text name used for parsing and display.
 */
package ru.torteza.io.serial;

public enum DataBits {

    Five(5, "5"), Six(6, "6"), Seven(7, "7"), Eight(8, "8");
    private final int code;
    private final String name;

    DataBits(int code, String name) {

        this.code = code;
        this.name = name;
    }

    /**
     * Matches only by exact name, so "8" gives Eight; null, empty or unmatched text throws
     * IllegalArgumentException.
     */
    public static DataBits value(String name) {
        if (name != null && !name.isEmpty()) {
            for (DataBits db : values())
                if (name.equals(db.getName()))
                    return db;

            throw new IllegalArgumentException("name is wrong");
        }
        else
            throw new IllegalArgumentException("name is required");
    }

    public final int getCode() {

        return code;
    }

    public final String getName() {

        return name;
    }
}
