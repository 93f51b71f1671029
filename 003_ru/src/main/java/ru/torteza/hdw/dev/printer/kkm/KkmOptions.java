/*
 * Immutable settings for a register connection: printer or register mode, width, scroll, two
 * passwords and a presenter mode value, none of them validated.
 */
package ru.torteza.hdw.dev.printer.kkm;

/**
 * Настройки для подключения ПРТ
 */
public class KkmOptions {
	/**
	 * Work-mode codes 0 to 2; the instance itself keeps the mode only as the boolean printerMode.
	 */
	private static int WORK_MODE_PRINTER = 0;
	private static int WORK_MODE_KKM = 1;
	private static int WORK_MODE_UNKNOWN = 2;

	/**
	 * True selects printer mode, which KkmDriver maps to device type 0 and to POS status reads.
	 */
	private final boolean printerMode;
	private final int width;
	private final int scroll;
	private final String adminPassword;
	private final String operatorPassword;
	private final int presenterMode;

	public KkmOptions(boolean printer, int width, int scroll, String adminPassword, String operatorPassword, int presenterMode) {
		this.printerMode = printer;
		this.width = width;
		this.scroll = scroll;
		this.adminPassword = adminPassword;
		this.operatorPassword = operatorPassword;
		this.presenterMode = presenterMode;
	}

	public final boolean isPrinterMode() {
		return printerMode;
	}

	public final int getWidth() {
		return width;
	}

	public final int getScroll() {
		return scroll;
	}

	public final String getAdminPassword() {
		return adminPassword;
	}

	public final String getOperatorPassword() {
		return operatorPassword;
	}

	public final int getPresenterMode() {
		return presenterMode;
	}
}
