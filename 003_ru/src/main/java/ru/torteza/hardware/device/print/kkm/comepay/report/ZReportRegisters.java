/*
 * Decodes the register block of a session record into four sum-and-tax blocks, four operation
 * counters, four document counters and a non-fiscal document count. All offsets count from the
 * start of the whole record.
 */
package ru.torteza.hardware.device.print.kkm.comepay.report;

import java.util.Arrays;

import ru.torteza.hardware.device.print.kkm.comepay.ComepayUtils;

public final class ZReportRegisters {
	/**
	 * денежные регистры (наличные/безнал) * (приход/расход)
	 */
	private ZReportSumTax[] money;
	/**
	 * счетчики операций (наличные/безнал) * (приход/расход)
	 */
	private int[] oper;
	/**
	 * документов * закрыто
	 */

	private int[] docCount;
	/**
	 * нефискальные документы
	 */
	private int userDoc;

	/**
	 * денежные регистры (наличные/безнал) * (приход/расход)
	 */
	public final ZReportSumTax[] getMoney() {
		return money;
	}

	private void setMoney(ZReportSumTax[] money) {
		this.money = money;
	}

	/**
	 * счетчики операций (наличные/безнал) * (приход/расход)
	 */
	public final int[] getOper() {
		return oper;
	}

	private void setOper(int[] oper) {
		this.oper = oper;
	}

	/**
	 * документов * закрыто
	 */
	public final int[] getDocCount() {
		return docCount;
	}

	private void setDocCount(int[] docCount) {
		this.docCount = docCount;
	}

	/**
	 * нефискальные документы
	 */
	private int getUserDoc() {
		return userDoc;
	}

	private void setUserDoc(int userDoc) {
		this.userDoc = userDoc;
	}


	public final static ZReportRegisters parse(byte[] src, int sidx) throws Exception {
		if (src == null)
			throw new NullPointerException("SessionReg bytes");

		final ZReportRegisters regs = new ZReportRegisters();

		final ZReportSumTax[] money = new ZReportSumTax[4];
		for (int i = 0; i < money.length; i++) {
			// Each block is 40 bytes, so the four sit at 21, 61, 101 and 141 and end at 181, where
			// the counters begin.
			money[i] = ZReportSumTax.parse(src, 21 + i * 40);
		}
		regs.setMoney(money);

		final int[] oper = new int[4];
		for (int i = 0; i < oper.length; i++) {
			// The counters are 16-bit little-endian values at 181, 183, 185 and 187. Document
			// counts follow at 189 to 195, and the last value at 197 ends at byte 199, where the
			// document sum starts.
			oper[i] = ComepayUtils.readUInt16LE(src, 181 + (i << 1));
		}
		regs.setOper(oper);

		final int[] docCount = new int[4];
		for (int i = 0; i < docCount.length; i++) {
			docCount[i] = ComepayUtils.readUInt16LE(src, 189 + (i << 1));
		}
		regs.setDocCount(docCount);
		regs.setUserDoc(ComepayUtils.readUInt16LE(src, 197));

		return regs;
	}

	@Override
	public final String toString() {
		return "SessionReg{" +
				"money=" + Arrays.toString(money) +
				",\n oper=" + Arrays.toString(oper) +
				",\n docCount=" + Arrays.toString(docCount) +
				",\n userDoc=" + userDoc +
				'}';
	}
}
