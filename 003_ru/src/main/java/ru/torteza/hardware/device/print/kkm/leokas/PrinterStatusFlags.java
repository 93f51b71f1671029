/*
 * Wraps a status word and tests single bits of it: each hasFlagN is true when the bit of value N
 * is set. For example, flags 0x0022 make hasFlag32 and hasFlag2 true and the other checks false.
 * describe passes the same word to LeoMessages.statusFlagsText, which lists the names of the set
 * bits followed by the hex value. The word is final, so an instance never changes.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

public final class PrinterStatusFlags {

    private static int FLAG_1 = 0x0001;
    private static int FLAG_2 = 0x0002;
    private static int FLAG_8 = 0x0008;
    private static int FLAG_16 = 0x0010;
    private static int FLAG_32 = 0x0020;
    private static int FLAG_2048 = 0x0800;
    private static int FLAG_4096 = 0x1000;
    private static int FLAG_8192 = 0x2000;
    private static int FLAG_16384 = 0x4000;
    private static int FLAG_32768 = 0x8000;

    /**
     * Raw word as passed in. Only bits that have a matching constant are tested here.
     */
    private final int flags;

    public PrinterStatusFlags(int flags) {

        this.flags = flags;
    }

    private int getFlags() {
        return flags;
    }

    public final boolean hasFlag32() {
        return (flags & FLAG_32) != 0;
    }

    public final boolean hasFlag8192() {
        return (flags & FLAG_8192) != 0;
    }

    public final boolean hasFlag4096() {
        return (flags & FLAG_4096) != 0;
    }

    private boolean hasFlag16384() {
        return (flags & FLAG_16384) != 0;
    }

    public final boolean hasFlag16() {
        return (flags & FLAG_16) != 0;
    }

    public final boolean hasFlag8() {
        return (flags & FLAG_8) != 0;
    }

    public final boolean hasFlag2() {
        return (flags & FLAG_2) != 0;
    }

    public final boolean hasFlag1() {
        return (flags & FLAG_1) != 0;
    }

    public final String describe() {
        return LeoMessages.statusFlagsText(flags);
    }


    @Override
    public final String toString() {
        return "Status{" +
                "flags=" + flags +
                '}';
    }
}
