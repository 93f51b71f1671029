/*
 * Defines integer equipment-category codes, from unknown to changer, as public static constants
 * for the ccTalk protocol package.
 */
package ru.torteza.hdw.proto.cctalk;

public class Consts {
	public static final int CAT_UNKNOWN = 0x00;
	public static final int CAT_COIN_ACCEPTOR = 0x02;
	public static final int CAT_PAYOUT = 0x03;
	public static final int CAT_BILL_VALIDATOR = 0x40;
	public static final int CAT_CHANGER = 0x55;
}
