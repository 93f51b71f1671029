/*
 * Checks the TextUtils width helpers: fitToWidth pads with spaces on the right, align and truncate
 * cut to the width, fixLength fills an empty string out to 40 characters, and limit leaves a
 * shorter string unchanged.
 */
package ru.torteza.hardware.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TextUtilsTest {

    @Test
    void fixedWidthFieldsArePaddedOrCut() {
        assertEquals("ab  ", TextUtils.fitToWidth("ab", 4));
        assertEquals("abcd", TextUtils.align("abcdef", 4));
        assertEquals(40, TextUtils.fixLength("", 40).length());
    }

    @Test
    void limitOnlyCuts() {
        assertEquals("ab", TextUtils.limit("ab", 4));
        assertEquals("abcd", TextUtils.truncate("abcdef", 4));
    }
}
