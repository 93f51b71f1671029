/*
 * Checks service-user credentials and per-tab and per-button permissions. Both lookup methods read
 * the user list from ReferenceManager on every call. Each returns the first user whose login and
 * stored password string both match, or null on any failure. The permission checks treat a user's
 * access list as one string. A tab is granted when "tab:" occurs in it, and a button when the
 * button name follows that tab's colon before the next colon.
 */
package ru.torteza.system.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.ServerUser;

public final class AccessControl {

    // Список табов
    private static String mainTab = "main";
    private static String kkmTab = "kkm";
    private static String collectionTab = "collection";
    private static String logTab = "log";
    private static String cashTab = "cash";
    private static String paymentsTab = "payments";
    private static String statesTab = "states";
    private static String hopperTab = "hopper";
    private static String calibrateTab = "calibrate";

    // Список кнопок
    private static String cashMoneyCollectionAction = "cashMoneyCollection";
    private static String coinMoneyCollectionAction = "coinMoneyCollection";
    private static String coinHopperMoneyCollectionAction = "coinHopperMoneyCollection";
    private static String checkBalanceAction = "checkBalance";
    private static String closeSoftwareAction = "closeSoftware";
    private static String updateAction = "update";
    private static String localUpdateAction = "localUpdate";
    private static String minimizeSoftwareAction = "minimizeSoftware";
    private static String poweroffTerminalAction = "poweroffTerminal";
    private static String rebootTerminalAction = "rebootTerminal";
    private static String restartSoftwareAction = "restartSoftware";
    private static String startConfigAction = "startConfig";
    private static String testNetworkAction = "testNetwork";
    private static String testPrinterAction = "testPrinter";
    private static String controlPanelAction = "controlPanel";
    private static String unloadPaymentsAction = "unloadPayments";
    private static String testSellAction = "testSell";
    private static String xReportAction = "xReport";
    private static String zReportAction = "zReport";
    private static String zReportMemAction = "zReportMem";
    private static String printDateRangeAction = "printDateRange";
    private static String testFiscalClientAction = "testFiscalClient";

    /**
     * Hashes passwd with MD5 over its default-charset bytes and writes it as lowercase hex, two
     * digits per byte, so the result is 32 characters. That string is compared exactly with each
     * user's getPassword(). A null passwd throws NullPointerException instead of returning null.
     */
    public static ServerUser authenticate(String login, String passwd) {

        String md5;
        MessageDigest md;

        // Get MD5 hash
        try {
            md = MessageDigest.getInstance("MD5");
            md.reset();
            byte[] bytes = md.digest(passwd.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // The mask lifts a negative byte into 0–255 before formatting: byte -1 becomes 255
                // and prints as ff, while byte 10 prints as 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            md5 = sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            // A missing algorithm or an unreadable user list is reported the same way as a failed
            // match, with null.
            return null;
        }

        // Get users 
        ServerUser[] users = null;
        try {
            users = ReferenceManager.getInstance().getServerUsers();
        } catch (ReferenceException ex) {
            return null;
        }

        if (users != null && users.length > 0 && !md5.isEmpty()) {
            for (ServerUser su : users) {
                if (login.equals(su.getLogin()) && md5.equals(su.getPassword())) {
                    return su;
                }
            }
        }

        return null;
    }
    
    /**
     * Поиск пользователя по логину и MD5-хешу пароля.
     * 
     * @param login
     * @param passwordMD5
     * @return ServerUser
     */
    public static ServerUser findUserByPasswordHash(
            final String login, final String passwordMD5) {
        
        // The hash step of authenticate is skipped here, so passwordMD5 is compared as given. It
        // must already use the stored value's hex form and letter case. A null or empty hash is
        // rejected before the user list is read.
        if (passwordMD5 == null || passwordMD5.isEmpty()) {
            return null;
        }

        // Get users 
        ServerUser[] users = null;
        try {
            users = ReferenceManager.getInstance().getServerUsers();
        } catch (ReferenceException ex) {
            return null;
        }

        if (users != null && users.length > 0 && !passwordMD5.isEmpty()) {
            for (ServerUser su : users) {
                if (login.equals(su.getLogin()) && passwordMD5.equals(su.getPassword())) {
                    return su;
                }
            }
        }

        return null;        
    }

    public static boolean hasTabAccess(ServerUser su, String tab) {

        if (su == null) {
            return false;
        }

        if (su.getAccessList() == null
                || su.getAccessList().isEmpty()) {
            return false;
        }

        // This is a plain substring test: an access list containing "kkm:xReport" grants tab kkm.
        return su.getAccessList().contains(tab + ":");
    }

    public static boolean hasButtonAccess(ServerUser su, String tab, String button) {

        if (su == null) {
            return false;
        }

        if (su.getAccessList() == null
                || su.getAccessList().isEmpty()) {
            return false;
        }

        // Take the list "main:update,closeSoftware;kkm:xReport". Tab main with button
        // closeSoftware matches, because [^:]* runs over "update," without meeting a colon. Tab
        // main with button xReport fails, because the run after "main:" stops at the colon after
        // kkm.
        return su.getAccessList().matches("^.*" + tab + ":[^:]*" + button + ".*$");
    }
}
