/*
 * Static helpers that test whether a screen action id equals one of a set of fixed action names,
 * ignoring case. Each method calls equalsIgnoreCase on the stored name with the argument. As a
 * result, null input gives false rather than an exception, and "NEXT", "Next" and "next" all
 * satisfy isNext. The class cannot be instantiated.
 */
package ru.torteza.input.model.screen;

/**
 * Проверки идентификаторов действий экрана (без учёта регистра)
 */
public final class ScreenActionMatcher {

	/**
	 * The private constructor prevents instances; every member is static.
	 */
	private ScreenActionMatcher() {}

	/**
	 * Names are stored in lower case, but because every comparison ignores case, their case does
	 * not affect the result.
	 */
	private static String nextAction = "next";
	private static String prevAction = "prev";
	private static String exitAction = "exit";
	private static String skipAction = "skip";
	private static String redirectAction = "redirect";
	private static String beforeAction = "before";
	private static String descAction = "desc";
	private static String editAction = "edit";
	private static String cbcAction = "cbc";
	private static String commAction = "comm";
	private static String timeoutAction = "timeout";
	private static String changeToCashAction = "changetocash";
	private static String changeToSrvAction = "changetosrv";
	private static String changeToPinAction = "changetopin";
	private static String selectAllAction = "selectall";
	private static String removeAllAction = "removeall";
	private static String previousAction = "previous";
	private static String payAction = "pay";
	private static String screenAction = "screenaction";

	public static boolean isNext(String val) {
		return nextAction.equalsIgnoreCase(val);
	}

	public static boolean isExit(String val) {
		return exitAction.equalsIgnoreCase(val);
	}

	/**
	 * Matches only "prev" in any case; "previous" is a separate check and gives false here.
	 */
	public static boolean isPrev(String val) {
		return prevAction.equalsIgnoreCase(val);
	}

	private static boolean isCbc(String val) {
		return cbcAction.equalsIgnoreCase(val);
	}

	private static boolean isComm(String val) {
		return commAction.equalsIgnoreCase(val);
	}

	public static boolean isEdit(String val) {
		return editAction.equalsIgnoreCase(val);
	}

	private static boolean isTimeout(String val) {
		return timeoutAction.equalsIgnoreCase(val);
	}

	private static boolean isChangeToCash(String val) {
		return changeToCashAction.equalsIgnoreCase(val);
	}

	private static boolean isChangeToPin(String val) {
		return changeToPinAction.equalsIgnoreCase(val);
	}

	private static boolean isChangeToSrv(String val) {
		return changeToSrvAction.equalsIgnoreCase(val);
	}

	private static boolean isSelectAll(String val) {
		return selectAllAction.equalsIgnoreCase(val);
	}

	private static boolean isRemoveAll(String val) {
		return removeAllAction.equalsIgnoreCase(val);
	}

	private static boolean isPrevious(String val) {
		// Accepts two spellings, "previous" and "previos", in any case; anything else, including
		// null, gives false.
		if (previousAction.equalsIgnoreCase(val) || "previos".equalsIgnoreCase(val)) {
			return true;
		}
		return false;
	}

	private static boolean isPay(String val) {
		return payAction.equalsIgnoreCase(val);
	}

	private static boolean isScreenAction(String val) {
		return screenAction.equalsIgnoreCase(val);
	}
}
