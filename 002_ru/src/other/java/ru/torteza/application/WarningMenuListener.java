/*
 * Wraps another MenuListener and, when a menu item is chosen, first shows the service's warning
 * text in the current language, passing the choice on only if the user confirms. The locale comes
 * from onLangSelection, and the chosen item and init data are kept in fields so the dialog
 * callback can forward them later. All other calls go straight to the wrapped listener.
 */
package ru.torteza.application;

import java.awt.EventQueue;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLang;

public class WarningMenuListener implements MenuListener {

    private ApplicationContext context;

    private MenuListener listener;

    private MenuItem mi;

    private Logger log;

    private Locale locale;

    private Map<String, Object> initData;

    public WarningMenuListener(ApplicationContext context, MenuListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Нуждаюсь в контексте");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Нуждаюсь в листенере");
        }

        this.context = context;
        this.listener = listener;
        log = Logger.getLogger("pay");
    }

    @Override
    public void onUserAction(MenuItem mi, final Map<String, Object> initData) {
        // Kept in fields because the forward happens later from the dialog callback; a new
        // selection before the dialog closes replaces them.
        this.mi = mi;
        this.initData = initData;

        ServiceLang sl = null;
        // Until onLangSelection has set a locale, sl stays null and the choice is forwarded with
        // no dialog.
        if (this.locale != null && this.mi != null && this.mi.getService() != null && this.mi.getService().getLangs() != null) {
            Service srv = this.mi.getService();
            sl = srv.getLangs().get(this.locale.getLanguage());
            // With no translation for this language, the service's own name, print fields and
            // warning are used, so its default warning still shows.
            if (sl == null) {
                sl = new ServiceLang(this.locale.getLanguage(), srv.getName(), srv.getPrintName(), srv.getPrintText(), srv.getWarning());
            }
        }

        // A warning that is empty or only whitespace counts as none.
        if (sl != null && sl.getWarning() != null && !sl.getWarning().trim().isEmpty()) {
            log.info("Показываю предупреждение: " + this.mi.getService().getWarning());
            final String warning = sl.getWarning().trim();
            // The dialog is built and shown on the AWT event thread, and this method returns
            // before the user answers.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The preselected case is Ok when the system property equals "ok" ignoring
                    // case, otherwise Cancel.
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Warning, warning, 10, DC.cases(12, WarningMenuListener.this.locale),
                            ("ok".equalsIgnoreCase(SystemProp.getServiceWarningDefaultCase()))
                                    ? UserCase.Ok : UserCase.Cancel);
                    dialog.addListener(new DialogListener() {
                        @Override
                        public void dialogClosed(UserCase userCase) {
                            log.info("Пользователь выбрал " + userCase);
                            // Only Ok continues to the wrapped listener; every other case returns
                            // to the main menu.
                            if (userCase == UserCase.Ok) {
                                toNextListener();
                            } else {
                                context.toMainMenu();
                            }
                        }
                    });
                    context.showDialog(dialog);
                }
            });
        } else {
            toNextListener();
        }
    }

    void toNextListener() {
        listener.onUserAction(mi, initData);
    }

    @Override
    public Locale onLangSelection(String code) {
        // The locale the wrapped listener returns is remembered for warning lookup, and a null
        // return turns warnings off.
        this.locale = listener.onLangSelection(code);
        return this.locale;
    }

    @Override
    public void onRedirect(int type) {
        listener.onRedirect(type);
    }

    @Override
    public void onProvider(ProviderType pt) {
        listener.onProvider(pt);
    }

    @Override
    public void onUserAction(String userLook) {
        listener.onUserAction(userLook);
    }

}
