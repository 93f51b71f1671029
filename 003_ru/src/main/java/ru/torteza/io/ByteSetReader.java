/*
 * Scans incoming bytes for one from a set of start bytes, then reads the rest of a fixed-length
 * block from the port in a single call. Bytes seen before it are recorded as skipped, bounded by
 * depth, and listed in the error once the bound is passed. Callers feed bytes until feed returns
 * false, then take the block from result.
 */
package ru.torteza.io;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Читатель на начало последовательности, например ATR контактной карты, помимо того
 * что проверяет первый символ берет остальное
 */
public final class ByteSetReader implements ReadStrategy {

    private static final int DEFAULT_DEPTH = 24;

    private final Set<Byte> targets;
    /**
     * Block length including the start byte; must be positive.
     */
    private final int needs;
    /**
     * Most non-start bytes tolerated before giving up; must be 1..255.
     */
    private final int depth;

    /**
     * Null until a start byte arrives.
     */
    private byte[] result;
    private List<Byte> skipped;

    public ByteSetReader(byte start, int needs) {
        this(start, needs, DEFAULT_DEPTH);
    }

    private ByteSetReader(byte start, int needs, int depth) {
        this(singleton(start), needs, DEFAULT_DEPTH);
    }

    private ByteSetReader(Set<Byte> targets, int needs) {
        this(targets, needs, DEFAULT_DEPTH);
    }


    private ByteSetReader(Set<Byte> targets, int needs, int depth) {
        if (targets == null || targets.isEmpty()) throw new IllegalArgumentException("Targets must be filled");
        if (needs <= 0) throw new IllegalArgumentException("Count is wrong: " + needs +", value must be positive");
        if (depth <= 0 || depth > 255) throw new IllegalArgumentException("Depth is wrong: " + depth + ", value must be in range [0..255]");

        this.targets = targets;
        this.needs = needs;
        this.depth = depth;
    }

    private static Set<Byte> singleton(byte start) {
        Set<Byte> res = new HashSet<Byte>();
        res.add(start);
        return res;
    }

    @Override
    public final boolean feed(byte b, BasePort port) throws IOException {
        // With needs 3 and start byte b, port.read(2) supplies the tail and result is b plus those
        // two bytes; returning false ends the read. If the port returns fewer bytes, the trailing
        // slots keep their zero value.
        if (targets.contains(b)) {
            if (needs > 1) {
                byte[] readed = port.read(needs - 1);
                result = new byte[needs];
                result[0] = b;
                System.arraycopy(readed, 0, result, 1, readed.length);
            } else {
                result = new byte[] {b};
            }

            return false;
        }

        if (skipped == null) skipped = new LinkedList<Byte>();

        skipped.add(b);
        // At the default depth 24, the 25th non-start byte raises the exception.
        if (skipped.size() > depth)
            throw new IOException("Can't find start byte " + ByteUtil.toHexString(targets) +", readed: " + ByteUtil.toHexString(skipped));

        return true;
    }

    @Override
    public final byte[] result() {
        return result;
    }
}
