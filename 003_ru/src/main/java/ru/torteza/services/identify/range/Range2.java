/*
 * Immutable inclusive range of non-negative ints tagged with a non-negative service code;
 * construction rejects a begin above the end.
 */
package ru.torteza.services.identify.range;

class Range2 {
    private final int begin;
    private final int end;
    private final short service;

    public Range2(int begin, int end, short service) {
        if (begin < 0 || end < 0 || service < 0)
            throw new IllegalArgumentException("Parameters must be positive");
        if (begin > end)
            throw new IllegalArgumentException("Begin must be ");
        this.begin = begin;
        this.end = end;
        this.service = service;
    }

    /**
     * True for a one-point range, the form used as a search probe.
     */
    public final boolean isSingle() {

        return begin == end;
    }


    /**
     * Inclusive on both ends: 10..20 contains 10..10 and 20..20 but not 9..9.
     */
    public final boolean contains(Range2 oth) {

        return begin <= oth.begin && this.end >= oth.end;
    }


    public final int getBegin() {

        return begin;
    }

    private int getEnd() {

        return end;
    }

    public final short getService() {

        return service;
    }


    @Override
    public String toString() {
        return new StringBuilder("Range{begin=").append(begin).append(", end=").append(end).append(", service=").append(service).append('}').toString();
    }
}
