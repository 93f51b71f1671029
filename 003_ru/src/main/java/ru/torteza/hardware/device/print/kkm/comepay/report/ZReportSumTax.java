/*
 * Holds one 40-byte money block: an 8-byte total followed by four 8-byte tax amounts, all
 * little-endian. ZReportRegisters and ZReportParts use it for each money register and for the
 * document sum.
 */
package ru.torteza.hardware.device.print.kkm.comepay.report;

import java.util.Arrays;

import ru.torteza.hardware.device.print.kkm.comepay.ComepayUtils;

public final class ZReportSumTax {
	private long sum;
	private long[] tax;

	public ZReportSumTax() {
	}

	private ZReportSumTax(long sum, long[] tax) {
		this.sum = sum;
		this.tax = tax;
	}

	/**
	 * сумма всех документов
	 */
	public final long getSum() {
		return sum;
	}

	private void setSum(long sum) {
		this.sum = sum;
	}

	/**
	 * сумма всех налогов
	 */
	public final long[] getTax() {
		return tax;
	}

	private void setTax(long[] tax) {
		this.tax = tax;
	}

	public final static ZReportSumTax parse(byte[] src, int sidx) {
		if (src == null)
			throw new NullPointerException("SumTax bytes");

		final ZReportSumTax result = new ZReportSumTax();
		result.setSum(ComepayUtils.readUInt(src, sidx, 8));
		final long[] taxes = new long[4];
		for (int i = 0; i < taxes.length; i++) {
			// Tax i sits at sidx + 8 + 8i, so with sidx 21 the taxes are read at 29, 37, 45 and
			// 53.
			taxes[i] = ComepayUtils.readUInt(src, sidx + 8 + (i << 3), 8);
		}
		result.setTax(taxes);
		return result;
	}

	@Override
	public final String toString() {
		return "SumTax{" +
				"sum=" + sum +
				", tax=" + Arrays.toString(tax) +
				'}';
	}
}
