/*
 * A one-byte-per-character charset whose 256 byte values map to the characters IBM866 gives them.
 * Two static tables are built once when the class loads, and every decoder and encoder shares
 * them. Decoding indexes the forward table by the unsigned byte. Encoding looks each char up in
 * the reverse map and reports any char not found as unmappable rather than substituting it.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.HashMap;
import java.util.Map;

/**
 * Кодировка текста ККМ (протокол АТОЛ): один байт на символ, кириллица на местах cp866, как
 * драйвер Казначея передает наименования.
 */
public final class AtolCharset extends Charset {

    private static final char[] TABLE = new char[256];
    private static final Map<Character, Byte> REVERSE = new HashMap<>();

    static {
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) {
            all[i] = (byte) i;
        }
        // Decoding all 256 byte values as one string fills TABLE, so that TABLE[b] is the IBM866
        // char for byte b; if the runtime lacks IBM866, Charset.forName throws and the class fails
        // to load.
        new String(all, Charset.forName("IBM866")).getChars(0, 256, TABLE, 0);
        for (int i = 0; i < 256; i++) {
            // If two bytes decoded to the same char, the later byte would win here, because put
            // replaces the earlier entry.
            REVERSE.put(TABLE[i], (byte) i);
        }
    }

    public AtolCharset() {
        super("x-atol", null);
    }

    @Override
    public boolean contains(Charset cs) {
        // Only another AtolCharset counts as contained, so no other charset is treated as a subset
        // of this one.
        return cs instanceof AtolCharset;
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new CharsetDecoder(this, 1.0f, 1.0f) {
            @Override
            protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
                while (in.hasRemaining()) {
                    if (!out.hasRemaining()) {
                        return CoderResult.OVERFLOW;
                    }
                    // The & 0xFF mask turns the signed byte into an index from 0 to 255, so byte
                    // -1 reads TABLE[255].
                    out.put(TABLE[in.get() & 0xFF]);
                }
                return CoderResult.UNDERFLOW;
            }
        };
    }

    @Override
    public CharsetEncoder newEncoder() {
        return new CharsetEncoder(this, 1.0f, 1.0f) {
            @Override
            protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
                while (in.hasRemaining()) {
                    // The char is only peeked here, without advancing, so that on an unmappable
                    // char or a full output it stays unread for the caller to handle or retry.
                    Byte b = REVERSE.get(in.get(in.position()));
                    if (b == null) {
                        return CoderResult.unmappableForLength(1);
                    }
                    if (!out.hasRemaining()) {
                        return CoderResult.OVERFLOW;
                    }
                    in.get();
                    out.put(b);
                }
                return CoderResult.UNDERFLOW;
            }
        };
    }
}
