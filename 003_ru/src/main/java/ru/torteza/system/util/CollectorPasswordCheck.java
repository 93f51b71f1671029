/*
 * Decides whether a collector password is configured, either on any server user or on the point,
 * and if so shows a password dialog before running the given continuation. Entered text is hashed
 * to an MD5 hex string and compared with the stored values: a server user match is tried first,
 * then the point password. A wrong entry reopens the dialog with a higher attempt count until the
 * limit is reached. Results are kept in static fields that each call resets first, so callers read
 * the getters from inside the continuation, after the dialog cycle ends.
 */
package ru.torteza.system.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CollectorPasswordPanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.module.PaymentHelper;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.ServerUser;

/**
 * Holds no instances; all state is static and describes only the most recent dialog cycle.
 */
public final class CollectorPasswordCheck {
    private static final int maxAttempts = 5;
    private static boolean cancelled;
    private static boolean timedOut;
    private static boolean required;
    private static boolean verified;
    private static ServerUser matchedUser;
    private static final Logger log = Logger.getLogger("maintenance");

    public static void showPasswordDialog(final AppContext context, final Runnable nextListener, final int attemp) {
        cancelled = false;
        timedOut = false;
        verified = false;
        matchedUser = null;
        // Recomputed on every call, so a password configured or removed between calls is picked up
        // on the next dialog.
        required = hasCollectorPassword();
        if (required) {
            // Only the first dialog of a cycle is logged, not the retries.
            if (attemp == 0)
                log.info("Пароль инкассатора задан, показываю экран для ввода пароля");
            try {
                CustomPanel cp;
                // A null panel means no dialog can be shown, so the check is treated as not
                // required and the flow continues at once.
                if ((cp = ComponentFactory.getInstance().createDialogPanel("panel.collector.password")) == null) {
                    required = false;
                    PaymentHelper.runIfPresent(nextListener);
                    return;
                }
                if (cp instanceof CollectorPasswordPanel) {
                    CollectorPasswordPanel pp = (CollectorPasswordPanel)cp;
                    // Tells the panel a previous entry failed; attempt 0 is the first try, so only
                    // retries are flagged.
                    pp.setFailAttemp(attemp != 0);
                }
                CustomPopupDialog dialog = new CustomPopupDialog(cp, 20, UserCase.Timeout);
                dialog.addListener(new CustomDialogListener() {
                    @Override
                    public void onClose(Object data) {
                        if (data instanceof String) {
                            log.info("Проверяем введенный пароль");
                            // stored collector passwords are compared as MD5 hex digests
                            String inputPwd = CollectorPasswordCheck.md5Hex((String)data);
                            matchedUser = CollectorPasswordCheck.findUserByPassword(inputPwd);
                            // A match on the point password sets verified but leaves matchedUser
                            // null; only a server user match fills it.
                            if (matchedUser != null || CollectorPasswordCheck.checkPointPassword(inputPwd)) {
                                verified = true;
                                log.info("Пароль верный");
                            } else {
                                log.info("Пароль неверный");
                                // Attempts 0 to 3 reopen the dialog, so at most five entries are
                                // made: a wrong entry on attempt 4 falls through with verified
                                // still false and the continuation runs.
                                if (attemp < 4) {
                                    CollectorPasswordCheck.showPasswordDialog(context, nextListener, attemp + 1);
                                    // Returning here keeps the continuation from running for this
                                    // dialog; it runs once, when the final dialog of the cycle
                                    // closes.
                                    return;
                                }
                            }
                        } else if (UserCase.Timeout.equals(data)) {
                            log.info("Истек таймаут на экране ввода пароля инкассатора");
                            timedOut = true;
                        } else {
                            log.info("Отмена на экране ввода пароля инкассатора");
                            cancelled = true;
                        }
                        PaymentHelper.runIfPresent(nextListener);
                    }
                });
                UserAction.getInstance().update();
                context.showDialog(dialog);
                // Returning on success leaves the continuation to the dialog listener, so it runs
                // after the user acts, not now.
                return;
            } catch (Exception ex) {
                log.error(ex);
                required = false;
                PaymentHelper.runIfPresent(nextListener);
            }
        } else {
            log.info("Пароль инкассатора не задан");
            PaymentHelper.runIfPresent(nextListener);
        }
    }

    /**
     * Returns true on the first server user with a non-blank collector password; a reference
     * error, a null list or an empty list all give false.
     */
    private static boolean usersHaveCollectorPassword() {
        ServerUser[] users;
        try {
            users = ReferenceManager.getInstance().getServerUsers();
        } catch (ReferenceException e) {
            return false;
        }
        if (users != null && users.length > 0) {
            for (ServerUser su : users) {
                if (su.getCollectorPassword() == null || su.getCollectorPassword().trim().isEmpty())
                    continue;
                return true;
            }
        }
        return false;
    }

    /**
     * With a null password only checks that the point has a collector password set.
     */
    public static boolean checkPointPassword(String password) {
        try {
            Point point;
            if ((point = ReferenceManager.getInstance().getPoint()) == null)
                return false;
            String pwd;
            if ((pwd = point.getCollectorPassword()) == null || pwd.trim().isEmpty())
                return false;
            if (password != null && !pwd.equals(password))
                return false;
            return true;
        } catch (ReferenceException e) {
            return false;
        }
    }

    /**
     * True when either source has a password; the point check with null only tests that one is
     * set.
     */
    public static boolean hasCollectorPassword() {
        if (CollectorPasswordCheck.usersHaveCollectorPassword() || CollectorPasswordCheck.checkPointPassword(null))
            return true;
        return false;
    }

    /**
     * Scans users in array order and returns the first whose stored password equals the argument
     * exactly. A null argument never matches, and a reference error gives null.
     */
    public static ServerUser findUserByPassword(String password) {
        ServerUser[] users;
        try {
            users = ReferenceManager.getInstance().getServerUsers();
        } catch (ReferenceException e) {
            return null;
        }
        if (users != null && users.length > 0) {
            for (ServerUser su : users) {
                if (su.getCollectorPassword() == null || !su.getCollectorPassword().equals(password))
                    continue;
                return su;
            }
        }
        return null;
    }

    /**
     * Each digest byte is masked to 0..255 and printed as two lowercase hex digits, so byte -1
     * becomes "ff" and the 16-byte MD5 digest becomes 32 characters. The input is encoded with the
     * platform default charset.
     */
    private static String md5Hex(String source) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            byte[] result = messageDigest.digest(source.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte bt : result) {
                sb.append(String.format("%02x", bt & 255));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * This getter and the others below report the last dialog cycle and are meaningful once the
     * continuation has been run.
     */
    public static boolean isCancelled() {
        return cancelled;
    }

    public static boolean isTimedOut() {
        return timedOut;
    }

    public static boolean isVerified() {
        return verified;
    }

    public static ServerUser getMatchedUser() {
        return matchedUser;
    }

    public static boolean isRequired() {
        return required;
    }
}
