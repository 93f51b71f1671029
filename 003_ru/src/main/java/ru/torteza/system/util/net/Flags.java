/*
 * Holds single-bit int masks 1, 2, 4, 8, 32 and 128, each made by shifting ONE.
 */
package ru.torteza.system.util.net;

public final class Flags {
	private static int ONE = 1;
	private static int TWO = ONE << 1;
	private static int FOUR = ONE << 2;
	private static int EIGHT = ONE << 3;
	private static int THIRTY_TWO = ONE << 5;
	private static int ONE_TWENTY_EIGHT = ONE << 7;
}
