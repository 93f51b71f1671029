/*
 * Immutable rule that Jackson builds through the annotated constructor from the JSON properties
 * key, title, flags, begin, end and titleId, telling which slice of a barcode fills which input
 * key.
 */
package ru.torteza.input.model.field.barcode;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A fixed-position part of a barcode: characters begin (inclusive) to end (exclusive) go into an
 * input element under key.
 */
public class BlockRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String title;
    private final int flags;
    /**
     * With begin 2 and end 6 the block takes four characters, those at indexes 2 to 5; the
     * constructor does not check the two bounds against each other.
     */
    private final int begin;
    private final int end;
    private final String titleId;

    @JsonCreator
    public BlockRule(@JsonProperty("key") String key, @JsonProperty("title") String title,
            @JsonProperty("flags") int flags, @JsonProperty("begin") int begin, @JsonProperty("end") int end,
            @JsonProperty("titleId") String titleId) {
        this.key = key;
        this.title = title;
        this.flags = flags;
        this.begin = begin;
        this.end = end;
        this.titleId = titleId;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public int getFlags() {
        return flags;
    }

    public int getBegin() {
        return begin;
    }

    public int getEnd() {
        return end;
    }

    public String getTitleId() {
        return titleId;
    }

    @Override
    public String toString() {
        // Shows only key and the bounds; title, flags and titleId are left out.
        return "BlockRule{key=" + key + ", begin=" + begin + ", end=" + end + '}';
    }
}
