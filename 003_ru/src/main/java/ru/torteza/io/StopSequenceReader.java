/*
 * Accumulates bytes until the buffer ends with any of several stop chains, and returns everything
 * read with the matching chain at its end. After each byte, every chain is compared with the
 * buffer tail, so a match is seen as soon as its last byte arrives; depth caps the length. The
 * single-array constructor wraps its argument in a one-element list for the list constructor.
 */
package ru.torteza.io;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Читает последовательность, вернее ищет в потоке этой последовательности
 * и если находит возвращает все последовательно прочитанное, включая ее объекты
 */
public final class StopSequenceReader implements ReadStrategy {

    private final List<Byte> buffer = new LinkedList<Byte>();
    private final List<byte[]> stopSequences;
    private final int maxLength;


    private StopSequenceReader(byte stopSequence, int depth) {
        this(singleton(stopSequence), 255);
    }

    public StopSequenceReader(byte[] stopRules, int depth) {
        this(singletonSequence(stopRules), depth);
    }

    public StopSequenceReader(List<byte[]> stopRules, int depth) {
        if (stopRules == null || stopRules.isEmpty()) throw new IllegalArgumentException("Stop chains is not found");
        // Zero and negative depths are rejected, so the accepted range is 1..1024.
        if (depth <= 0 || depth > 1024)
            throw new IllegalArgumentException("Depth is wrong: " + depth + ", value must be in range [0..1024]");

        this.stopSequences = stopRules;
        this.maxLength = depth;
    }

    private StopSequenceReader(byte stopSequence) {
        this(stopSequence, 255);
    }

    private static List<byte[]> singleton(byte stopSequence) {
        List<byte[]> res = new LinkedList<byte[]>();
        res.add(new byte[]{stopSequence});
        return res;
    }

    private static List<byte[]> singletonSequence(byte[] stopRules) {
        List<byte[]> res = new LinkedList<byte[]>();
        res.add(stopRules);
        return res;
    }

    @Override
    public final boolean feed(byte b, BasePort port) throws IOException {
        buffer.add(b);

        boolean endWithStop = false;
        // With chains {X,Y} and {Z} after input P X Y, chain {X,Y} matches Y and then X from the
        // end, so feed returns false and result is P X Y.
        for (byte[] chain : stopSequences) {
            boolean found = true;
            // A chain longer than the buffer can't match yet, which also keeps the backward index
            // from going negative.
            if (buffer.size() >= chain.length) {

                for (int i = 0; i < chain.length; i++) {
                    // The Byte from the list is unboxed, so values, not references, are compared.
                    if (chain[chain.length - 1 - i] != buffer.get(buffer.size() - 1 - i)) {
                        found = false;
                        break;
                    }
                }
            } else {
                found = false;
            }

            if (found) {
                endWithStop = true;
                break;
            }
        }

        if (endWithStop) return false;

        // Reached only without a match, so a chain completing on byte depth+1 is still accepted.
        if (buffer.size() > maxLength)
            throw new IOException("Can't find stop sequence, readed: " + ByteUtil.toHexString(buffer));
        return true;
    }

    @Override
    public final byte[] result() {
        return ByteUtil.unboxBytes(buffer);
    }

    /**
     * Same tail test as in feed, returning the outcome as a boolean.
     */
    private boolean endsWithStop() {
        for (byte[] chain : stopSequences) {
            boolean found = true;
            if (buffer.size() >= chain.length) {

                for (int i = 0; i < chain.length; i++) {
                    if (chain[chain.length - 1 - i] != buffer.get(buffer.size() - 1 - i)) {
                        found = false;
                        break;
                    }
                }
            } else {
                found = false;
            }

            if (found) return true;
        }

        return false;
    }
}
