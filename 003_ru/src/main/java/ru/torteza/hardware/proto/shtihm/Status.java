/*
 * Value holder for device status: a flags word, mode and submode numbers, and two error bytes,
 * each set through its own setter. Two instances are equal only when all five fields match, and
 * hashCode is built from the same five, so equal objects always hash alike.
 */
package ru.torteza.hardware.proto.shtihm;

import java.util.Objects;

/**
 * Status bytes.
 */
public final class Status{
	
	private static int FLAG_2 = 0x02;
	private static int FLAG_128 = 0x80;
	private static int FLAG_512 = 0x200;
	
	private static int CODE_0 = 0;
	private static int CODE_1 = 1;
	private static int CODE_2 = 2;
	private static int CODE_3 = 3;
	private static int CODE_4 = 4;
	private static int CODE_5 = 5;
	private static int CODE_6 = 6;
	private static int CODE_7 = 7;
	private static int CODE_8 = 8;
	
	private static int SUB_0 = 0;
	private static int SUB_1 = 1;
	private static int SUB_2 = 2;
	private static int SUB_3 = 3;
	private static int SUB_4 = 4;
	private static int SUB_5 = 5;
	
	private int flags;
	private int mode;
	private int submode;
	private int errFm;
	private int errEklz;

	public Status() {
	}

	private int getErrEklz() {
		return errEklz;
	}

	public final void setErrEklz(int loadByte) {
		this.errEklz = loadByte;
	}

	private int getErrFm() {
		return errFm;
	}

	public final void setErrFm(int fmByte) {
		this.errFm = fmByte;
	}

	public final int getFlags() {
		return flags;
	}

	public final void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Device mode.
	 */
	public final int getMode() {
		return mode;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final int getSubmode() {
		return submode;
	}

	public final void setSubmode(int subMode) {
		this.submode = subMode;
	}

	@Override
	public final boolean equals(Object obj) {
		// Uses instanceof, so null and other types give false; since the class is final, no
		// subclass can take part.
		if(obj instanceof Status){
			Status status = (Status)obj;
			return (errEklz == status.errEklz) &&
				(errFm == status.errFm) &&
			        (flags == status.flags) &&
			        (mode == status.mode) &&
			        (submode == status.submode);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(flags, mode, submode, errFm, errEklz);
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Status[");
		// Flags and both error bytes print as lowercase hex padded to two digits, so 10 shows as
		// 0x0a while 0x200 keeps all three digits; mode and submode print in decimal.
		sb.append("flags=").append(String.format("0x%02x", flags))
				.append(",mode=").append(mode)
				.append(",submode=").append(submode)
				.append(",err-fm=").append(String.format("0x%02x", errFm))
				.append(",err-eklz=").append(String.format("0x%02x", errEklz));
		sb.append(']');
		return sb.toString();
	}
}
