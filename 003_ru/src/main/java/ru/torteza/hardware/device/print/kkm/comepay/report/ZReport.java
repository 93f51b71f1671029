/*
 * Decodes the money-balance block of a 430-byte session record into one cash value, two sums and
 * two counts, all little-endian. ZReportParts.parse calls it and keeps the result as payInOut.
 */
package ru.torteza.hardware.device.print.kkm.comepay.report;

import java.util.Arrays;

import ru.torteza.hardware.device.print.kkm.comepay.ComepayUtils;

public final class ZReport {
	private long cache;
	private long[] sum;
	private int[] count;

	/**
	 * наличность в кассе
	 */
	private long getCache() {
		return cache;
	}

	private void setCache(long cache) {
		this.cache = cache;
	}

	/**
	 * сумма внесений (sum[0]) и выемок (sum[1])
	 */
	private long[] getSum() {
		return sum;
	}

	private void setSum(long[] sum) {
		this.sum = sum;
	}

	/**
	 * количество внесений (count[0]) и выемок (count[1])
	 */
	private int[] getCount() {
		return count;
	}

	private void setCount(int[] count) {
		this.count = count;
	}

	public final static ZReport parse(byte[] src, int sidx) {
		if (src == null)
			throw new NullPointerException("PayInOut bytes");

		final ZReport pio = new ZReport();
		// Offsets count from the start of the whole record: cash is 8 bytes at 241, the two sums
		// are at 249 and 257, and the two 16-bit counts are at 265 and 267.
		pio.setCache(ComepayUtils.readUInt(src, 3 + 238, 8));

		final long[] sum = new long[2];
		for (int i = 0; i < sum.length; i++) {
			sum[i] = ComepayUtils.readUInt(src, 3 + 246 + (i << 3), 8);
		}

		pio.setSum(sum);

		final int[] count = new int[2];
		for (int i = 0; i < count.length; i++) {
			count[i] = ComepayUtils.readUInt16LE(src, 3 + 262 + (i << 1));
		}
		pio.setCount(count);

		return pio;
	}

	@Override
	public final String toString() {
		return "PayInOut{" +
				"cache=" + cache +
				", sum=" + Arrays.toString(sum) +
				", count=" + Arrays.toString(count) +
				'}';
	}
}
