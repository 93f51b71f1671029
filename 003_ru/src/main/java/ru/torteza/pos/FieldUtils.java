package ru.torteza.pos;

/**
 * Field validation and formatting utils for Payments' fields
 */
public final class FieldUtils {

	private FieldUtils() {
		// Throwing here also blocks instantiation through reflection.
		throw new IllegalStateException("Utility class");
	}

	/** Максимальная длина поля с наименованием */
	private static final int NAME_LIMIT = 60;

	/** Максимальная длина поля с произвольным текстом */
	private static final int TEXT_LIMIT = 100;

	/** Максимальная длина поля с кодом */
	private static final int CODE_LIMIT = 20;

	/** Максимальное количество значащих цифр в целочисленном поле */
	private static final int INT_LIMIT = 5;

	/** Максимальная длина поля с описанием */
	private static final int DESCRIPTION_LIMIT = 50;

	/** Максимальная длина поля с адресом */
	private static final int ADDRESS_LIMIT = 60;

	/** Максимальная длина поля с длинным текстом */
	private static final int LONG_TEXT_LIMIT = 1000;

	public static String truncateName(String val) {
		return truncate(val, NAME_LIMIT);
	}

	public static String truncateText(String val) {
		return truncate(val, TEXT_LIMIT);
	}

	public static String truncateCode(String val) {
		return truncate(val, CODE_LIMIT);
	}

	/**
	 * Keeps the first five characters of the decimal text: 1234567 gives 12345, and the minus sign
	 * counts, so -123456 gives -1234.
	 */
	public static int parseTruncatedInt(int val) {
		return Integer.parseInt(truncate(val + "", INT_LIMIT));
	}

	public static String truncateDescription(String val) {
		return truncate(val, DESCRIPTION_LIMIT);
	}

	public static String truncateAddress(String val) {
		return truncate(val, ADDRESS_LIMIT);
	}

	public static String truncateLongText(String val) {
		return truncate(val, LONG_TEXT_LIMIT);
	}

	private static final int INT_MIN_VALUE = -2147483648;

	private static final int INT_MAX_VALUE = 2147483647;

	/**
	 * Returns a long, but always within int range; 3000000000 becomes 2147483647.
	 */
	public static long clampToInt(long val) {
		if (val < INT_MIN_VALUE) return INT_MIN_VALUE;
		if (val > INT_MAX_VALUE) return INT_MAX_VALUE;
		return val;
	}

	/**
	 * Обрезка полей + удаление нулевых символов
	 */
	private static String truncate(String value, int restriction) {
		// Null passes through unchanged.
		if (value == null) {
			return value;
		}
		// Cutting happens before NUL removal, so a value containing NUL characters can end up
		// shorter than the limit.
		String str = value.length() <= restriction ? value : value.substring(0, restriction);
		return str.replaceAll("\0", "");
	}
}
