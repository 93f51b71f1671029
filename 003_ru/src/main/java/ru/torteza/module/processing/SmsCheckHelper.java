/*
 * Static helpers for a number-entry screen keyed by the service's success-SMS-phone key.
 * needsSmsCheck decides whether the screen is needed. The create methods load a form that must
 * hold exactly one screen and rebind its first field's id to that key, or to the keeper account
 * key when the phone key is empty. The show methods initialise a CommonScreen from a description
 * and display it through the AppContext. ParseException from the create methods reaches the
 * caller, while the show methods log and swallow InitException.
 */
package ru.torteza.module.processing;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.LogChannels;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.form.FormLoader;
import ru.torteza.parser.ParseException;

public final class SmsCheckHelper {

    private SmsCheckHelper() {
    }

    /**
     * True only when the phone key is non-empty, the environment reports a printer error, the
     * service has flag 524288, and the first payment's cleared data lacks the key. Every other
     * case is false, including a missing pack or an empty payment list.
     */
    public static boolean needsSmsCheck(Environment env) {
        String ssp = env.getMenuItem().getService().getSuccessSmsPhone();
        if (ssp == null || ssp.isEmpty()) {
            return false;
        }
        if (env.isPrinterError() && env.getMenuItem().getService().isFlagExist(524288L)) {
            Pack pack = Session.getInstance().getPack();
            if (pack != null && pack.getPayments() != null && !pack.getPayments().isEmpty()) {
                Map<String, InputElement> clear = StoreHelper.clear(pack.getPayments().get(0).getData());
                if (clear.containsKey(ssp)) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    public static ScreenDescription createSmsCheckScreen(Environment env) throws ParseException {
        // Only a form with exactly one screen is accepted; zero or two screens raise
        // ParseException.
        Form f = FormLoader.loadByName(SMS_CHECK_FORM, env.getLocale());
        if (f.getScreenSequence().getScreens().size() != 1) {
            throw new ParseException("Wrong number of screens");
        }

        String ssp = env.getMenuItem().getService().getSuccessSmsPhone();
        // The first field's id becomes the phone key, so the entered value is stored under it; the
        // empty button map removes every button from the screen.
        f.getScreenSequence().getScreens().get(0).getSequence().getFields().get(0).setId(ssp);
        f.getScreenSequence().getScreens().get(0).setButtons(new HashMap<String, ButtonInit>());

        return f.getScreenSequence().getScreens().get(0);
    }

    public static void showScreen(CommonScreen screen, ScreenDescription sd, Environment env, AppContext context) {
        LOG.info("------ Show screen: " + sd.getType());
        try {
            screen.init(sd, InputScreenHelper.createScreenInit(env, new HashMap<String, Object>()));
            context.showScreen(new KeyboardFocusContentScreen(screen));
        } catch (InitException ex) {
            LOG.error(ex, ex);
        }
    }

    /**
     * Loads the preferred form and falls back to the plain SMS form on any load error, notifying
     * the problem only once. The fallback can still throw, and the loaded form must define a
     * "prev" button.
     */
    public static ScreenDescription createKeeperNumberScreen(Environment env) throws ParseException {
        Form f = null;
        try {
            f = FormLoader.loadByName(SMS_CHECK_OR_KEEPER_FORM, env.getLocale());
        } catch (Exception e) {
            ProblemNotifier.notifyProblemOnce("\"smscheck-or-keeper-number\" form is not found");
            f = FormLoader.loadByName(SMS_CHECK_FORM, env.getLocale());
        }

        if (f.getScreenSequence().getScreens().size() != 1) {
            throw new ParseException("Wrong number of screens");
        }

        String key;
        String ssp = env.getMenuItem().getService().getSuccessSmsPhone();
        // With no phone key, the value is collected under the keeper account key instead.
        if (ssp == null || ssp.isEmpty()) {
            key = KEEPER_ACCOUNT_KEY;
        } else {
            key = ssp;
        }

        f.getScreenSequence().getScreens().get(0).getSequence().getFields().get(0).setId(key);
        f.getScreenSequence().getScreens().get(0).getButtons().get("prev").setEnable(false);

        f.getScreenSequence().getScreens().get(0).setDecor("info");
        return f.getScreenSequence().getScreens().get(0);

    }

    /**
     * Prefills the screen from the first payment's stored value under the same key choice as
     * createKeeperNumberScreen. It reads the key from the pack's service rather than the
     * environment's menu item.
     */
    public static void showNumberScreenAgain(CommonScreen screen, ScreenDescription sd, Environment env, AppContext context, Pack pack) {
        LOG.info("------ Show number screen again: " + sd.getType());
        String key;
        String ssp = pack.getService().getSuccessSmsPhone();
        if (ssp == null || ssp.isEmpty()) {
            key = KEEPER_ACCOUNT_KEY;
        } else {
            key = ssp;
        }
        Map<String, Object> data = new HashMap<String, Object>();
        if (pack.getPayments().get(0).getData().get(key) != null) {
            data.put(key, pack.getPayments().get(0).getData().get(key));
        }
        try {
            screen.init(sd, InputScreenHelper.createScreenInit(env, data));
            context.showScreen(new KeyboardFocusContentScreen(screen));
        } catch (InitException ex) {
            LOG.error(ex, ex);
        }

    }
    private static final String SMS_CHECK_FORM = "smschecknumber";
    private static final String SMS_CHECK_OR_KEEPER_FORM = "smscheck-or-keeper-number";
    private static String KEEPER_ACCOUNT_KEY = "keeper_cb_account";
    private static final Logger LOG = LogChannels.payLogger;
}
