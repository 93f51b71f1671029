/*
 * Parses one 430-byte session record into dates, register blocks, totals and counters. parse first
 * checks the length, a version byte of 1 and a trailing 16-bit little-endian checksum. It then
 * reads fields at fixed offsets and hands sub-blocks to ZReportRegisters, ZReportSumTax and
 * ZReport. All setters are private, so parse is the only way to fill an instance. Only the closing
 * time, registers, document sum and cancellation count have public getters.
 */
package ru.torteza.hardware.device.print.kkm.comepay.report;

import java.util.Arrays;
import java.util.Date;

import ru.torteza.hardware.device.print.kkm.comepay.ComepayUtils;

/**
 * Z отчет в драйвере фискальной памяти комеро
 */
public final class ZReportParts {

	private Date opened; // +3
	private Date closed; // +10
	private Date writeDate; // +17
	private ZReportRegisters reg; // +21 // до 199
	private ZReportSumTax docSum; // +199
	private byte docOpened; // +239
	private byte status; // +240
	private ZReport payInOut; // +241
	private long[][] payments;
	private long[] discounts;
	private long reward;
	private int annulCount;
	private byte recovered;
	private long billSumm;

	/**
	 * время открытия смены
	 */
	private Date getOpened() {
		return opened;
	}

	private void setOpened(Date opened) {
		this.opened = opened;
	}

	/**
	 * время закрытия смены
	 */
	public final Date getClosed() {
		return closed;
	}

	private void setClosed(Date closed) {
		this.closed = closed;
	}

	/**
	 * дата создания отчета
	 */
	private Date getWriteDate() {
		return writeDate;
	}

	private void setWriteDate(Date writeDate) {
		this.writeDate = writeDate;
	}

	/**
	 * регистры
	 */
	public final ZReportRegisters getReg() {
		return reg;
	}

	private void setReg(ZReportRegisters reg) {
		this.reg = reg;
	}

	/**
	 * сумма всех чеков
	 */
	public final ZReportSumTax getDocSum() {
		return docSum;
	}

	private void setDocSum(ZReportSumTax docSum) {
		this.docSum = docSum;
	}

	/**
	 * количество открытых документов
	 */
	private byte getDocOpened() {
		return docOpened;
	}

	private void setDocOpened(byte docOpened) {
		this.docOpened = docOpened;
	}

	/**
	 * статус секции
	 */
	private byte getStatus() {
		return status;
	}

	private void setStatus(byte status) {
		this.status = status;
	}

	/**
	 * остатки денег
	 */
	private ZReport getPayInOut() {
		return payInOut;
	}

	private void setPayInOut(ZReport payInOut) {
		this.payInOut = payInOut;
	}

	/**
	 * суммы оплат
	 */
	private long[][] getPayments() {
		return payments;
	}

	private void setPayments(long[][] payments) {
		this.payments = payments;
	}

	/**
	 * касса накоплений
	 */
	private long[] getDiscounts() {
		return discounts;
	}

	private void setDiscounts(long[] discounts) {
		this.discounts = discounts;
	}

	/**
	 * касса вознаграждений
	 */
	private long getReward() {
		return reward;
	}

	private void setReward(long reward) {
		this.reward = reward;
	}

	/**
	 * количество аннулирований
	 */
	public final int getAnnulCount() {
		return annulCount;
	}

	private void setAnnulCount(int annulCount) {
		this.annulCount = annulCount;
	}

	/**
	 * потеряно счетчиков
	 */
	private byte getRecovered() {
		return recovered;
	}

	private void setRecovered(byte recovered) {
		this.recovered = recovered;
	}

	private long getBillSumm() {
		return billSumm;
	}

	private void setBillSumm(long billSumm) {
		this.billSumm = billSumm;
	}

	/**
	 * For each byte, the 16-bit value shifts left, gaining a 1 in bit 0 only when bit 15 was
	 * clear, then is masked and XORed with the byte. For the bytes 0x00, 0x00 the steps give 1
	 * then 3; for the single byte 0x01 the result is 0.
	 */
	private static int checksum(byte[] src, int size) {
		int cs = 0;
		for (int i = 0; i < size; i++) {
			if ((cs & 0x8000) != 0)
				cs = cs << 1;
			else
				cs = (cs << 1) | 1;
			cs &= 0xffff;      //16-bit
			cs ^= (src[i] & 0xff);   //next byte
		}
		return cs;
	}

	public final static ZReportParts parse(byte[] src) throws Exception {
		if (src == null)
			throw new NullPointerException("Session bytes");

		if (src.length != 430)
			throw new IllegalArgumentException("Session bytes len=" + src.length + ". Must be 430.");

		if (src[2] != 1)
			throw new IllegalArgumentException("Session version=" + src[2] + ". Must be 1.");

		// The value stored in bytes 428 and 429 must equal the checksum of bytes 0 to 427.
		if (ComepayUtils.readUInt16LE(src, src.length - 2) != checksum(src, src.length - 2))
			throw new IllegalArgumentException("CRC not corect");

		final ZReportParts session = new ZReportParts();

		// The opening and closing timestamps start at 3 and 10 and take seven bytes each; the
		// write date comes from three bytes at 18.
		session.setOpened(ComepayUtils.readDateTime(src, 3));
		session.setClosed(ComepayUtils.readDateTime(src, 3 + 7));
		session.setWriteDate(ComepayUtils.readDate(src, 3 + 14));

		// Registers start at 21 and the 40-byte document sum block at 199, which ends just before
		// the open-document count at 239.
		session.setReg(ZReportRegisters.parse(src, 3 + 18));
		session.setDocSum(ZReportSumTax.parse(src, 3 + 196));
		session.setDocOpened(src[3 + 236]);
		session.setStatus(src[3 + 237]);
		session.setPayInOut(ZReport.parse(src, 3 + 238));

		final long[][] payments = new long[4][4];
		for (int i = 0; i < 16; i++) {
			// Sixteen 8-byte values from 269 fill the 4x4 array row by row: i = 5 goes to
			// payments[1][1], read at 269 + 40 = 309. The last value ends at 397, where discounts
			// begin.
			payments[i / 4][i % 4] = ComepayUtils.readUInt(src, 3 + 266 + (i << 3), 8);
		}
		session.setPayments(payments);

		final long[] discounts = new long[2];
		for (int i = 0; i < discounts.length; i++) {
			discounts[i] = ComepayUtils.readUInt(src, 3 + 394 + (i << 3), 8);
		}

		session.setDiscounts(discounts);
		// Reward is 8 bytes at 413, the cancellation count 16 bits at 421 and the recovered byte
		// at 423; the bill sum is 4 bytes at 424, ending just before the checksum at 428.
		session.setReward(ComepayUtils.readUInt(src, 3 + 410, 8));
		session.setAnnulCount(ComepayUtils.readUInt16LE(src, 3 + 418));
		session.setRecovered(src[3 + 420]);
		session.setBillSumm(ComepayUtils.readBillSumm(src, 3 + 421));

		return session;
	}


	@Override
	public final String toString() {
		return "Session{" +
				"\n opened=" + opened +
				",\n closed=" + closed +
				",\n writeDate=" + writeDate +
				",\n reg=" + reg +
				",\n docSum=" + docSum +
				",\n docOpened=" + docOpened +
				",\n status=" + status +
				",\n payInOut=" + payInOut +
				",\n payments=" + Arrays.toString(payments[0]) +
				", " + Arrays.toString(payments[1]) +
				", " + Arrays.toString(payments[2]) +
				", " + Arrays.toString(payments[3]) +
				",\n discounts=" + Arrays.toString(discounts) +
				",\n reward=" + reward +
				",\n annulCount=" + annulCount +
				",\n recovered=" + recovered +
				",\n billSumm=" + billSumm +
				'}';
	}
}
