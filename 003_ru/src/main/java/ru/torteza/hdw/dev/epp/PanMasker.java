/*
 * Static string helpers for card data: star masks over a PAN, the 12 characters before its last
 * one, and the name field of track 1. Each PAN helper first requires a non-null PAN of 16 to 18
 * characters.
 */
package ru.torteza.hdw.dev.epp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PanMasker {

    private PanMasker() {
    }
    private static final String SHORT_MASK = "******";
    private static final String FULL_MASK = "************";

    @SuppressWarnings("unused")
    private static String padPanTail(String pan) {
        validatePan(pan);
        return "0000".concat(pan.substring(pan.length() - 13, pan.length() - 1));
    }

    @SuppressWarnings("unused")
    private static String maskAllButLast4(String pan) {
        validatePan(pan);
        return buildStarMask(pan.length() - 4)
                .concat(pan.substring(pan.length() - 4));
    }

    @SuppressWarnings("unused")
    private static String maskMiddleDigits(String pan) {
        validatePan(pan);
        // Keeps the first 6 and last 4 characters, so a 16-character PAN gets 6 stars and an
        // 18-character one gets 8.
        return pan.substring(0, 6)
                .concat(buildStarMask(pan.length() - 10))
                .concat(pan.substring(pan.length() - 4));
    }

    @SuppressWarnings("unused")
    private static String extractTrack1Name(String track1) {
        if (track1 == null) {
            throw new NullPointerException("track1");
        }
        // Captures the first run of word characters, dots, hyphens or slashes between two carets;
        // a space inside breaks the match and yields an empty string.
        String pattern = "\\^((\\w|\\.|-|/)+)\\^";
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(track1);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String buildStarMask(int len) {
        if (len == 12) {
            return FULL_MASK;
        }
        // Starts from 12 stars when len exceeds 12 and from 6 otherwise, then appends up to len,
        // so a len under 6 still returns 6 stars.
        StringBuilder sb = new StringBuilder(len > 12 ? FULL_MASK : SHORT_MASK);
        while (sb.length() < len) {
            sb.append('*');
        }
        return sb.toString();
    }

    private static void validatePan(String pan) {
        if (pan == null) {
            throw new NullPointerException("Pan");
        }
        if (pan.length() < 16 || pan.length() > 18) {
            throw new IllegalArgumentException("Pan length must "
                    + "be in range [16..18] symbols");
        }
    }
}
