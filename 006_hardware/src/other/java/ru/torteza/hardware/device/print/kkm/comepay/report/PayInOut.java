/*
 * Holds a block decoded from a 28-byte span: one 8-byte cache value, two 8-byte sums and two
 * 16-bit counts, all little-endian. Session reads it at offset 241, so it ends just where the
 * payments table starts at 269.
 */
package ru.torteza.hardware.device.print.kkm.comepay.report;

import java.util.Arrays;

import ru.torteza.hardware.device.print.kkm.comepay.ComepayUtil;

public class PayInOut {

    private long cache;
    private long[] sum;
    private int[] count;

    public long getCache() {
        return cache;
    }

    public void setCache(long cache) {
        this.cache = cache;
    }

    public long[] getSum() {
        return sum;
    }

    public void setSum(long[] sum) {
        this.sum = sum;
    }

    public int[] getCount() {
        return count;
    }

    public void setCount(int[] count) {
        this.count = count;
    }

    public static PayInOut parse(byte[] src, int sidx) {
        if (src == null) {
            throw new NullPointerException("PayInOut bytes");
        }
        PayInOut pio = new PayInOut();
        // Relative to sidx the cache is at 0..7, the sums at 8..23 and the counts at 24..27.
        pio.setCache(ComepayUtil.parseLong(src, sidx, 8));

        long[] sum = new long[2];
        for (int i = 0; i < 2; i++) {
            sum[i] = ComepayUtil.parseLong(src, sidx + 8 + i * 8, 8);
        }
        pio.setSum(sum);
        int[] count = new int[2];
        for (int i = 0; i < 2; i++) {
            // With sidx 241, the counts are read at 265 and 267.
            count[i] = ComepayUtil.parseShort(src, sidx + 8 + 16 + i * 2);
        }
        pio.setCount(count);
        return pio;
    }

    @Override
    public String toString() {
        return "PayInOut{" +
                "cache=" + cache +
                ", sum=" + Arrays.toString(sum) +
                ", count=" + Arrays.toString(count) +
                '}';
    }
}
