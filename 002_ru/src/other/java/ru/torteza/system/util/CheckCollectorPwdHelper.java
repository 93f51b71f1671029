/*
 * Runs the collector password prompt and exposes its outcome through static flags that are read
 * after the continuation fires. checkPassword clears the flags, checks whether a password is
 * configured on any server user or on the point, then shows the entry dialog. The entered text is
 * hashed to lowercase hex MD5 and matched first against server users, then against the point. A
 * wrong entry re-enters checkPassword with the next attempt number; success, timeout, cancel, a
 * final failure or a setup problem invokes the caller's Runnable. The flags describe only the most
 * recent run.
 */
package ru.torteza.system.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CollectorPasswordPanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.module.ModuleHelper;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.ServerUser;

public class CheckCollectorPwdHelper {

    /**
     * Total dialogs shown: attempts are numbered 0 to 4, and a retry is started only while the
     * current number is below 4.
     */
    private final static int MAX_ATTEMPS = 5;
    private static boolean cancel;
    private static boolean timeout;
    private static boolean passwordSet;
    private static boolean correctPassword;
    private static ServerUser serverUser;
    private final static Logger log = Logger.getLogger("maintenance");
    
    public static void checkPassword(final ApplicationContext context, final Runnable nextListener, final int attemp) {
        // Flags are cleared first so getters read after the continuation reflect this run only;
        // attemp is the zero-based attempt number, 0 on the first call.
        cancel = false;
        timeout = false;
        correctPassword = false;
        serverUser = null;

        passwordSet = checkCollectorPwdSet();

        if (passwordSet) {

            if (attemp == 0) {
                log.info("Пароль инкассатора задан, показываю экран для ввода пароля");
            }

            try {
                CustomPanel cp = ComponentFactory.getInstance().createDialogPanel("panel.collector.password");

                if (cp != null) {
                    // A non-zero attempt tells the panel that a previous entry failed.
                    if (cp instanceof CollectorPasswordPanel) {
                        ((CollectorPasswordPanel) cp).setFailAttemp(attemp != 0);
                    }

                    final CustomPopupDialog dialog = new CustomPopupDialog(cp, 20, UserCase.Timeout);

                    dialog.addListener(new CustomDialogListener() {

                        @Override
                        public void onClose(Object data) {
                            // String data is the entered password, UserCase.Timeout marks expiry,
                            // and any other value is treated as cancel.
                            if (data instanceof String) {
                                log.info("Проверяем введенный пароль");
                                String inputPwd = getMd5((String) data);
                                serverUser = getServerUser(inputPwd);
                                // A server user match stores that user; failing that, the point
                                // password is compared with the same digest.
                                if (serverUser == null && !checkPwdPoint(inputPwd)) {
                                    log.info("Пароль неверный");
                                    // Example: a wrong entry at attempt 3 opens attempt 4, while a
                                    // wrong entry at attempt 4 falls through with correctPassword
                                    // false. The return keeps this callback from also invoking the
                                    // continuation.
                                    if (attemp < (MAX_ATTEMPS - 1)) {
                                        checkPassword(context, nextListener, attemp + 1);
                                        return;
                                    }
                                } else {
                                    correctPassword = true;
                                    log.info("Пароль верный");
                                }
                            } else if (UserCase.Timeout.equals(data)) {
                                log.info("Истек таймаут на экране ввода пароля инкассатора");
                                timeout = true;
                            } else {
                                log.info("Отмена на экране ввода пароля инкассатора");
                                cancel = true;
                            }
                            ModuleHelper.invoke(nextListener);
                        }

                    });
                    UserAction.getInstance().update();
                    context.showDialog(dialog);

                } else {
                    // With no panel the check is treated as if no password were set, and the flow
                    // continues.
                    passwordSet = false;
                    ModuleHelper.invoke(nextListener);
                }
            } catch (Exception ex) {
                log.error(ex);
                passwordSet = false;
                ModuleHelper.invoke(nextListener);
            }

        } else {
            log.info("Пароль инкассатора не задан");
            ModuleHelper.invoke(nextListener);
        }
    }

    /**
     * True when at least one server user has a non-blank collector password; a lookup failure
     * counts as none.
     */
    private static boolean checkPwdServerUsers() {
        ServerUser[] users = null;

        try {
            users = ReferenceManager.getInstance().getServerUsers();
        } catch (ReferenceException ex) {
            return false;
        }

        if (users != null && users.length > 0) {
            for (ServerUser su : users) {
                if (su.getCollectorPassword() != null && !su.getCollectorPassword().trim().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null password only asks whether the point has a non-blank collector password; otherwise
     * the point password must equal it exactly. A missing point or a lookup failure gives false.
     */
    public static boolean checkPwdPoint(String password) {
        try {

            Point point = ReferenceManager.getInstance().getPoint();
            if (point == null) {
                return false;
            }
            String pwd = point.getCollectorPassword();

            if (pwd == null || pwd.trim().isEmpty()) {
                return false;
            }

            if (password == null || pwd.equals(password)) {
                return true;
            }

            return false;

        } catch (ReferenceException ex) {
            return false;
        }
    }

    /**
     * Passing null turns checkPwdPoint into a presence check, so this is true when either source
     * has a password configured.
     */
    public static boolean checkCollectorPwdSet() {

        boolean result = checkPwdServerUsers() || checkPwdPoint(null);

        return result;
    }

    /**
     * Returns the first user whose stored collector password equals the given string exactly, or
     * null when none matches or the lookup fails. checkPassword passes the MD5 hex here, so only
     * stored values in that form can match.
     */
    public static ServerUser getServerUser(String password) {
        ServerUser[] users = null;

        try {
            users = ReferenceManager.getInstance().getServerUsers();
        } catch (ReferenceException ex) {
            return null;
        }

        if (users != null && users.length > 0) {
            for (ServerUser su : users) {
                if (su.getCollectorPassword() != null && su.getCollectorPassword().equals(password)) {
                    return su;
                }
            }
        }

        return null;
    }

    /**
     * Digest of the string's bytes in the platform default charset, written as two lowercase hex
     * digits per byte. For example, byte -1 masks to 255 and becomes ff, and byte 10 becomes 0a,
     * giving 32 characters in total.
     */
    private static String getMd5(String source) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            byte[] result = md.digest(source.getBytes());
            StringBuilder sb = new StringBuilder();

            for (byte bt : result) {
                sb.append(String.format("%02x", bt & 0xff));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }

    public static boolean isCancel() {
        return cancel;
    }

    public static boolean isTimeout() {
        return timeout;
    }

    public static boolean isCorrectPassword() {
        return correctPassword;
    }

    public static ServerUser getServerUser() {
        return serverUser;
    }

    public static boolean isPasswordSet() {
        return passwordSet;
    }

}
