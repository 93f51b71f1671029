/*
 * Decodes each byte into one character by looking it up in a byte-to-character table. Bytes with
 * no entry become '?'.
 */
package ru.torteza.hdw.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.Map;

final class MappingDecoder extends CharsetDecoder {

    private final Map<Byte, Character> table;

    public MappingDecoder(Charset cs, Map<Byte, Character> map,
                          float averageCharsPerByte, float maxCharsPerByte) {
        super(cs, 0.7f, 1.0f);
        this.table = map;
    }

    @Override
    protected final CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
        Character res;
        while (in.hasRemaining()) {
            byte value = in.get();
            // The byte is taken before the output check. So when the output buffer is full,
            // overflow steps the input back by one, and the same byte is decoded on the next call.
            if (!out.hasRemaining())
                return overflow(in);
            res = table.get(value);
            out.put(res != null ? res : '?');
        }
        return CoderResult.UNDERFLOW;
    }

    private static CoderResult overflow(ByteBuffer in) {
        in.position(in.position() - 1);
        return CoderResult.OVERFLOW;
    }

}
