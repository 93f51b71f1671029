package ru.torteza.iso7816;

/**
 * One entry of a data object list: a tag and the length its value takes in the list's data.
 */
public class TagAndLength {

    private final Tag tag;
    private final int length;

    public TagAndLength(Tag tag, int length) {
        this.tag = tag;
        this.length = length;
    }

    public Tag getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return tag + " " + length;
    }
}
