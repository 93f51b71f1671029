/*
 * Parses a data object list into tag and length pairs, reading until the bytes run out, and
 * answers whether a tag is listed. EMVApplication builds one from a stored list, and EMVSession
 * walks its pairs in order to assemble command data.
 */
package ru.torteza.emv;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.torteza.iso7816.Tag;
import ru.torteza.iso7816.TagAndLength;

/**
 * Data Object List (PDOL, CDOL1/2, TDOL, DDOL; EMV Book 3 section 5.4): tags and lengths only,
 * whose values the terminal concatenates in list order.
 */
public class DOL {

    private final List<TagAndLength> items = new ArrayList<TagAndLength>();

    public DOL(byte[] data) {
        InputStream is = new ByteArrayInputStream(data);
        try {
            while (is.available() > 0) {
                Tag tag = EMVUtil.readTag(is);
                // Each length is one byte, 0 to 255. A tag with no byte after it is refused
                // instead of being kept with a guessed length.
                int len = is.read();
                if (len < 0) {
                    throw new IllegalArgumentException("DOL truncated");
                }
                items.add(new TagAndLength(tag, len));
            }
        } catch (IOException ex) {
            throw new IllegalArgumentException("Invalid DOL", ex);
        }
    }

    public List<TagAndLength> getTagAndLengthList() {
        return Collections.unmodifiableList(items);
    }

    public boolean hasTag(Tag tag) {
        for (TagAndLength tal : items) {
            if (tal.getTag().equals(tag)) {
                return true;
            }
        }
        return false;
    }
}
