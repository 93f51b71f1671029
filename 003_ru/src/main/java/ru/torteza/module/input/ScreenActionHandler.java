/*
 * Checks run in a fixed order, and each can stop the action: blacklist, then the point's secret
 * number, then the #invalid marker. A next action reaches the subclass's handleAction only when
 * all of them pass or the user agrees. Every check that shows a dialog returns at once and
 * continues from the dialog's listener. So handleAction or the cancel listener runs when the
 * dialog closes, not before onAction returns. The Environment given to init or setEnvironment
 * supplies the locale, service and point.
 */
package ru.torteza.module.input;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.context.AppContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.screen.ScreenPopupDialog;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.PaymentHelper;
import ru.torteza.provider.ProviderType;
import ru.torteza.provider.ProviderVerifier;
import ru.torteza.reference.bwlist.PersonalNumber;
import ru.torteza.reference.service.Service;

/**
 * Базовый обработчик действий экрана ввода. Действие "далее" сначала проверяется: номер из
 * чёрного списка, секретный номер точки (предложение открыть сервисное меню) и отметка #invalid
 * (вопрос, платить ли по неопознанным данным); остальные действия сразу идут в handleAction.
 */
public abstract class ScreenActionHandler extends ScreenAdapter {

    /**
     * Shows every dialog and popup that this handler opens.
     */
    private final AppContext context;
    private final Logger log = Logger.getLogger("pay");
    /**
     * While null, onAction skips all checks and passes even next actions straight on.
     */
    private Environment environment;
    private PersonalNumber[] personalNumbers;

    public ScreenActionHandler(AppContext context) {
        this.context = context;
    }

    public void init(Environment environment) {
        setEnvironment(environment);
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    /**
     * null loads the list from the references at each check.
     */
    public void setPersonalNumbers(PersonalNumber[] personalNumbers) {
        this.personalNumbers = personalNumbers;
    }

    public abstract void handleAction(String action, Map<String, Object> data, Runnable cancelListener);

    /**
     * Declared final: subclasses react through handleAction and cannot skip the checks made here.
     */
    @Override
    public final void onAction(final String action, final Map<String, Object> data, final Runnable cancelListener) {
        log.info("User action: " + action);
        if (!ActionType.isNext(action) || environment == null) {
            handleAction(action, data, cancelListener);
            return;
        }
        final Locale locale = environment.getLocale();
        // With no menu item or no service, the blacklist check gets sid -1 and a null service type
        // id.
        final Service service = environment.getMenuItem() == null ? null : environment.getMenuItem().getService();
        final int sid = service == null ? -1 : service.getId();
        final Short stid = service == null ? null : service.getServiceTypeId();
        if (ProviderVerifier.matchesBlackList(personalNumbers, data, sid, stid)) {
            log.info("It is unwanted client, show error");
            final InputElement num = (InputElement) data.get("id1");
            // The message names the number held by the "id1" element, or an empty string when that
            // entry is missing. Closing the dialog in any way runs the cancel listener, and the
            // action goes no further.
            final DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                    MessageFormat.format(LocalizedMessages.get("Provider.mobile.phone.black", locale), num != null ? num.getValueTitle() : ""),
                    20, DC.cases(8, locale), UserCase.Ok);
            dialog.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase userCase) {
                    PaymentHelper.runIfPresent(cancelListener);
                }
            });
            context.showDialog(dialog);
            return;
        }
        // The secret number is compared with the raw value of every input element, so a match in
        // any field counts; the first match shows the dialog and ends the check.
        final String phone = environment.getPoint() == null ? null : environment.getPoint().getSecretPhone();
        if (phone != null && data != null) {
            for (Object obj : data.values()) {
                if (obj instanceof InputElement && phone.equals(((InputElement) obj).getValue())) {
                    log.info("User input secret number, show dialog");
                    final DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                            LocalizedMessages.get("ServiceMenu.open.question", locale), 20, DC.cases(7, locale), UserCase.Ok);
                    dialog.addListener(new DialogListener() {
                        @Override
                        public void dialogClosed(UserCase userCase) {
                            // Ok opens the admin provider and drops the action; any other close
                            // goes on to the #invalid check as if no number had matched.
                            if (userCase == UserCase.Ok) {
                                log.info("Go to admin module");
                                AppEnvironment.getInstance().open(ProviderType.AdminProvider);
                            } else {
                                checkInvalid(action, data, cancelListener);
                            }
                        }
                    });
                    context.showDialog(dialog);
                    return;
                }
            }
        }
        checkInvalid(action, data, cancelListener);
    }

    /**
     * #invalid marks data the provider did not recognise; it is removed before asking.
     */
    private void checkInvalid(final String action, final Map<String, Object> data, final Runnable cancelListener) {
        if (data == null || !data.containsKey("#invalid")) {
            handleAction(action, data, cancelListener);
            return;
        }
        // Removed before asking, so if the user agrees, handleAction never sees the marker, and a
        // repeated onAction with the same map does not ask again.
        data.remove("#invalid");
        log.info("Invalid input data. Ask about payment");
        final DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                LocalizedMessages.get("Provider.universal.number.unknown", environment.getLocale()), 20,
                DC.cases(6, environment.getLocale()), UserCase.Cancel);
        dialog.addListener(new DialogListener() {
            @Override
            public void dialogClosed(UserCase userCase) {
                // Only Ok continues: the fault is reported and handleAction runs; any other answer
                // goes to the cancel listener.
                if (userCase == UserCase.Ok) {
                    log.info("User confirm wrong data");
                    if (environment.getMenuItem() != null) {
                        // The report text is the values collection as a string, such as "[a, b]"
                        // for two values, taken after the marker was removed; without a menu item
                        // nothing is reported.
                        new ProviderVerifier(context).reportNumberFault(environment.getMenuItem(), String.valueOf(data.values()));
                    }
                    handleAction(action, data, cancelListener);
                } else {
                    PaymentHelper.runIfPresent(cancelListener);
                }
            }
        });
        context.showDialog(dialog);
    }

    @Override
    public void onLocale(Locale locale) {
        // Without an environment the new locale is dropped; with one, later dialogs built here use
        // it.
        if (environment != null) {
            environment.setLocale(locale);
        }
    }

    /**
     * Shows the screen as a popup; if it can't be built, the listener gets an Exit action.
     */
    @Override
    public void showPopup(ScreenDescription sd, ScreenInit si, ScreenListener listener) {
        final CommonScreen screen = CommonScreenStore.getScreen(sd.getType(), sd.getDecor());
        // Both when no screen exists for the type and decor and when init fails, the listener gets
        // Exit with an immutable empty map and no cancel listener.
        if (screen == null) {
            listener.onAction("Exit", Collections.<String, Object>emptyMap(), null);
            return;
        }
        try {
            screen.init(sd, si);
            context.showDialog(new ScreenPopupDialog(screen, 30, "Exit", true, listener));
        } catch (InitException ex) {
            listener.onAction("Exit", Collections.<String, Object>emptyMap(), null);
        }
    }
}
