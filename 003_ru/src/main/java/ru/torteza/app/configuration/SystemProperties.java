/*
 * Reads JVM system properties by fixed key, trims surrounding whitespace, and turns some values
 * into booleans or an int. Every getter goes through getTrimmedProperty or getPropertyOrDefault.
 * So an absent key yields null from string getters, the given default where one exists, and false
 * from most boolean getters. The boolean flags differ in what they accept: Boolean.parseBoolean
 * needs "true" in any case, while others compare against words such as "disable", "on" or
 * "dynamic", ignoring case.
 */
package ru.torteza.app.configuration;

public final class SystemProperties {


	public static final String getJavaVersion() {
		return getProperty("java.version");
	}


	public static final String getAppHome() {
		return getProperty("app.home");
	}


	public static final String getUserHome() {
		return getProperty("user.home");
	}


	public static final String getUserDir() {
		return getProperty("user.dir");
	}


	public static final String getTerminalDir() {
		return getProperty("terminal.dir");
	}


	public static final String getOsName() {
		return getProperty("os.name");
	}


	public static final String getOsVersion() {
		return getProperty("os.version");
	}


	public static final String getOsArch() {
		return getProperty("os.arch");
	}


	public static final String getUpdateVersion() {
		return getProperty("update.version");
	}


	public static final String getClassPath() {
		return getProperty("java.class.path");
	}


	public static final String getVlcLibPath() {
		return getProperty("vlc-lib-path");
	}


	public static final String getCashinStubKey() {
		return getProperty("cashin-stub-key");
	}


	public static final String getPrinterEncoding() {
		return getProperty("printer.encoding");
	}


	public static final boolean isBindToDisplay() {
		// Boolean.parseBoolean returns true only for "true", ignoring case, so an absent or
		// misspelled value returns false.
		return Boolean.parseBoolean(getProperty("bind-to-display-00"));
	}


	public static final String getLoadKeyPasswordDialog() {
		return getProperty("loadkey.password.dialog");
	}


	public static final String getCurrency() {
		return getProperty("currency");
	}


	public static final boolean isNoSend() {
		return Boolean.parseBoolean(getProperty("no-send"));
	}


	public static final boolean isNoUpdate() {
		return Boolean.parseBoolean(getProperty("no-update"));
	}


	public static final boolean isNamEnabled() {
		return Boolean.parseBoolean(getProperty("nam-enable"));
	}


	public static final String getStartModule() {
		return getProperty("start-module");
	}


	public static final boolean isClickCheckerDisabled() {
		// Any value other than "disable", ignoring case, including an absent one, makes this
		// return false.
		return "disable".equalsIgnoreCase(getProperty("click-checker"));
	}


	// enabled unless explicitly set to "false"
	public static final boolean isFqueueResend() {
		return !"false".equalsIgnoreCase(getProperty("fqueue.resend"));
	}


	public static final String getServiceWarningDefault() {
		// The default "ok" applies only when the key is missing; a value set to spaces yields the
		// empty string after trimming.
		return getPropertyOrDefault("service.warning.default", "ok");
	}


	public static final int getAppPort() {
		// An absent key gives 10555. A present value that is not a decimal int after trimming
		// makes Integer.parseInt throw NumberFormatException: " 8080 " gives 8080, but "port"
		// throws.
		return Integer.parseInt(getPropertyOrDefault("app.port", "10555"));
	}


	public static final String getHttpProxyHost() {
		return getProperty("http.proxyHost");
	}


	private static boolean isCashinCcnetDynamicBillTable() {
		return "dynamic".equalsIgnoreCase(getProperty("cashin.ccnet.billtable"));
	}


	public static final boolean isSmartHopperSplit() {
		return Boolean.parseBoolean(getProperty("smart-hopper-split"));
	}


	public static final boolean isCollectionAuto() {
		// Unlike the other parseBoolean flags, an absent key counts as true; only a present value
		// other than "true" turns this off.
		return Boolean.parseBoolean(getPropertyOrDefault("collection.auto", "true"));
	}


	public static final boolean isPrintJammSensorOn() {
		return "on".equalsIgnoreCase(getProperty("hardware.print.custom.sensor.jamm"));
	}


	public static final boolean isEpsonKanjiDisabled() {
		return "disable".equalsIgnoreCase(getProperty("printer.epson500.kanji"));
	}


	private static String getProperty(String prob) {
		return getTrimmedProperty(prob);
	}


	public static final String getMoneyCollScript() {
		return getProperty("money-coll-script");
	}


	private static String getTrimmedProperty(String prop) {
		// Trimming means " true " is read as "true"; a null from an absent key is returned
		// untouched.
		String str = System.getProperty(prop);
		if (str != null) {
			str = str.trim();
		}
		return str;
	}


	private static String getPropertyOrDefault(String prop, String def) {
		// The default is used only when the key is missing and is trimmed like a real value; str
		// can be null here only if def is null.
		String str = System.getProperty(prop, def);
		if (str != null) {
			str = str.trim();
		}
		return str;
	}
}
