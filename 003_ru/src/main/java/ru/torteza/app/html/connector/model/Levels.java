/*
 * Holds private static int values for levels 0 to 10 and four sizes. Level 0 is plain 0. Each
 * other level repeats its number in all four hex digits, from 0x1111 for level 1 to 0xaaaa for
 * level 10.
 */
package ru.torteza.app.html.connector.model;

public final class Levels {

	private static int LEVEL_0 = 0;
	private static int LEVEL_1 = 0x1111; //===уровень 1 =====================================
	private static int LEVEL_2 = 0x2222; //===уровень 2 =====================================
	private static int LEVEL_3 = 0x3333; //===уровень 3 =====================================
	private static int LEVEL_4 = 0x4444; //===уровень 4 =====================================
	private static int LEVEL_5 = 0x5555; //===уровень 5 =====================================
	private static int LEVEL_6 = 0x6666; //===уровень 6 =====================================
	private static int LEVEL_7 = 0x7777; //===уровень 7 =====================================
	private static int LEVEL_8 = 0x8888; //===уровень 8 =====================================
	private static int LEVEL_9 = 0x9999; //===уровень 9 =====================================
	/**
	 * 0xaaaa is 43690 in decimal, which fits in an int with no sign change.
	 */
	private static int LEVEL_10 = 0xaaaa; //===уровень 10 =====================================

	/**
	 * The sizes are declared in the order 4, 2, 5, 6, not sorted by value.
	 */
	private static int SIZE_4 = 4;
	private static int SIZE_2 = 2;
	private static int SIZE_5 = 5;
	private static int SIZE_6 = 6;

}
