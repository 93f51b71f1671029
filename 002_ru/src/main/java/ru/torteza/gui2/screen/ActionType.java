/*
 * Holds the standard action names as string constants, with case-insensitive checks for some of
 * them. Each isX method calls equalsIgnoreCase on its constant with the given action, so "next",
 * "NEXT" and "Next" all match, and a null action returns false instead of throwing.
 */
package ru.torteza.gui2.screen;

/**
 * Список стандартных типов действий
 *
 */
public class ActionType {
    public static final String NEXT = "Next";
    public static final String EXIT = "Exit";
    public static final String CBC = "Cbc";
    public static final String EDIT = "Edit";
    public static final String COMMISSION = "Commission";
    public static final String OFFER = "Offer";
    public static final String REDIRECT = "Redirect";
    public static final String SEARCH = "Search";
    public static final String SKIP = "Skip";
    public static final String PREV = "Prev";
    public static final String INFO = "Info";
    public static final String BEFORE = "Before";
    public static final String DESC = "Desc";
    public static final String PINRESTORE = "PinRestore";
    public static final String PAYPART = "PayPart";
    /**
     * Unlike the other constants, this value is lower case with an underscore. Since matching
     * ignores case, isSMSSuccess accepts both "sms_success" and "SMS_SUCCESS".
     */
    public static final String SMS_SUCCESS = "sms_success";

    /**
     * The constant is the receiver and the argument is the parameter, so callers may pass null
     * without a check and get false.
     */
    public static boolean isNext(String action) {
        return NEXT.equalsIgnoreCase(action);
    }

    public static boolean isExit(String action) {
        return EXIT.equalsIgnoreCase(action);
    }

    public static boolean isPrev(String action) {
        return PREV.equalsIgnoreCase(action);
    }

    public static boolean isCbc(String action) {
        return CBC.equalsIgnoreCase(action);
    }

    public static boolean isEdit(String action) {
        return EDIT.equalsIgnoreCase(action);
    }

    public static boolean isCommission(String action) {
        return COMMISSION.equalsIgnoreCase(action);
    }

    public static boolean isSearch(String action) {
        return SEARCH.equalsIgnoreCase(action);
    }

    public static boolean isOffer(String action) {
        return OFFER.equalsIgnoreCase(action);
    }

    public static boolean isInfo(String action) {
        return INFO.equalsIgnoreCase(action);
    }

    public static boolean isPinRestore(String action) {
        return PINRESTORE.equalsIgnoreCase(action);
    }

    public static boolean isPayPart(String action) {
        return PAYPART.equalsIgnoreCase(action);
    }

    public static boolean isSMSSuccess(String action) {
        return SMS_SUCCESS.equalsIgnoreCase(action);
    }
}
