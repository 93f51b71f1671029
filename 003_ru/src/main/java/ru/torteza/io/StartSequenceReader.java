/*
 * Searches the stream for a two- or three-byte start sequence, keeping only bytes that could still
 * begin it. Once the sequence is complete, it reads the rest of a fixed-length frame from the
 * port.
 */
package ru.torteza.io;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Читатель на начало последовательности, например ATR контактной карты, помимо того
 * что проверяет первый символ берет остальное
 */
public final class StartSequenceReader implements ReadStrategy {

    private static final int DEFAULT_DEPTH = 24;

    private final List<Byte> buffer = new LinkedList<Byte>();
    private final byte[] startSequence;
    private final int needs;
    private final int maxSkip;

    private List<Byte> skipped;

    private StartSequenceReader(byte[] start, int needs) {
        this(start, needs, DEFAULT_DEPTH);
    }

    private StartSequenceReader(byte[] start, int needs, int depth) {
        if (start == null || start.length < 2 || start.length > 3)
            throw new IllegalArgumentException("Start len must be in range 2..3");

        if (needs < start.length)
            throw new IllegalArgumentException("Count is wrong: " + needs + ", value must be equals or great start len");

        this.startSequence = start;
        this.needs = needs;
        this.maxSkip = DEFAULT_DEPTH;
    }

    @Override
    public final boolean feed(byte b, BasePort port) throws IOException {
        buffer.add(b);

        // Drops bytes from the front one at a time, so overlapping candidates survive: with start
        // {A,B} and input X A A B, X is dropped, A A fails and loses its first A, then A B
        // matches.
        while (!buffer.isEmpty() && !matchesPrefix()) {
            if (skipped == null) skipped = new LinkedList<Byte>();

            skipped.add(buffer.get(0));
            // Uses >=, so with 24 the 24th dropped byte ends the search.
            if (skipped.size() >= maxSkip)
                throw new IOException("Can't find start sequence, readed: " + ByteUtil.toHexString(skipped));

            // Продолжаем искать
            buffer.remove(0);
        }

        // Here the buffer equals the start sequence; needs minus its length more bytes are
        // appended.
        if (buffer.size() == startSequence.length) {
            // Готово, нужно дочитать достаточно
            if (needs > startSequence.length) {
                // Дочитываем все значения
                for (byte pb : port.read(needs - buffer.size())) buffer.add(pb);
            }
            return false;
        }

        return true;
    }

    private boolean matchesPrefix() {
        // A buffer shorter than the sequence counts as a match while it agrees so far; the Byte is
        // unboxed, so values are compared.
        for (int i = 0; i < buffer.size() && i < startSequence.length; i++) {
            if (buffer.get(i) != startSequence[i]) return false;
        }

        return true;
    }

    @Override
    public final byte[] result() {
        return ByteUtil.unboxBytes(buffer);
    }
}
