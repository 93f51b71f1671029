/*
 * Encodes each character as one byte through a character-to-byte table. Characters with no entry
 * get the '?' byte, so this encoder never reports an unmappable character.
 */
package ru.torteza.hdw.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.Map;

final class MappingEncoder extends CharsetEncoder {

    private static final byte REPLACEMENT = (byte) '?';
    private final Map<Character, Byte> table;

    public MappingEncoder(Charset cs, Map<Character, Byte> map,
                          float averageBytesPerChar, float maxBytesPerChar) {
        super(cs, 1.0f, 1.0f);
        this.table = map;
    }

    @Override
    protected final CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
        Byte res;
        while (in.hasRemaining()) {
            // Output space is checked before a character is taken, so on OVERFLOW the input is
            // left at the first character not yet encoded.
            if (out.remaining() <= 0)
                return CoderResult.OVERFLOW;
            char ch = in.get();
            res = table.get(ch);
            out.put(res != null ? res : REPLACEMENT);
        }
        return CoderResult.UNDERFLOW;
    }

}
