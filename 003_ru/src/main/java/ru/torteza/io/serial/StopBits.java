/*
 * Enum of stop-bit settings; the code is ten times the stop-bit count (One 10, OneHalf 15, Two
 * 20), so 1.5 can travel as an integer, while the name is the display text.
 */
package ru.torteza.io.serial;

public enum StopBits {

    One(10, "1"),
    OneHalf(15, "1.5"),
    Two(20, "2");
    private final int code;
    private final String name;

    StopBits(int code, String name) {

        this.code = code;
        this.name = name;
    }

    /**
     * Matches only by exact name, so "1.5" finds OneHalf; null, empty or unknown names throw.
     */
    public static StopBits value(String name) {
        if (name != null && !name.isEmpty()) {
            for (StopBits db : StopBits.values())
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
