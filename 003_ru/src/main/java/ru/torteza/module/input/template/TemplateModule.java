/*
 * Runs a payment-template flow with several steps. The user first chooses whether to use a
 * template. They then log in, either on a login screen followed by a password screen or on one
 * combined screen. The server's template list is fetched and shown, and prepareSave collects a
 * login and a name for saving a new template. init must run before start or prepareSave, because
 * both need appContext, environment and collectedData. Each step loads a screen from the
 * "templates" scenario, binds an inner ScreenActionHandler to it and records a RestorePoint so
 * that restore can reopen that step. The handlers share collectedData and report either the result
 * or an empty map to the Lifecycle given to start, or to the one given to prepareSave.
 */
package ru.torteza.module.input.template;

import i18n.LocalizedMessages;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Session;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.control.CashManager;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.NestedData;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.ScreenActionHandler;
import ru.torteza.reference.menu.MenuItem;

public class TemplateModule
        implements Restorable {
    /**
     * Screen ids of the scenario and keys of collectedData; the methods below use the same strings
     * as literals.
     */
    private static final String CHOOSE_TEMPLATE_ID = "choose-template";
    private static final String LOGIN_ID = "login";
    private static final String PASSWORD_ID = "password";
    private static final String LOGIN_PASSWORD_ID = "login-password";
    private static final String TEMPLATES_ID = "templates";
    private static final String LOGIN_SAVE_COMPLEX_ID = "login-save-complex";
    private static final String LOGIN_SAVE_ID = "login-save";
    private static final String NAME_SAVE_ID = "name-save";
    private static final String KEEPER_LOGIN_KEY = "keeper.login";
    private static final String KEEPER_PASSWORD_KEY = "keeper.password";
    private static final String KEEPER_TEMPLATE_NAME_KEY = "keeper.template.name";
    private static final String CHOOSE_TEMPLATE_KEY = "choose-template";
    /**
     * Source of dialogs, screens, the main menu and the request executor; set by init and needed
     * by every later call.
     */
    AppContext appContext;
    Environment environment;
    /**
     * Lifecycle passed to start; the choose, login and templates steps report to it with setup,
     * show, hide, pause, resume or dispose.
     */
    Lifecycle listener;
    /**
     * Lifecycle passed to the latest prepareSave; the three save handlers report to it instead of
     * to listener.
     */
    private Lifecycle callerListener;
    /**
     * Loader for the "templates" scenario; loadDescription asks it for the scenario in the current
     * locale each time a screen is shown.
     */
    private ScenarioLoader scenarios = new ScenarioLoader("templates");
    /**
     * Input of every screen merged so far, plus the nested template data under its own id; it is
     * passed into each screen's init and sent with server requests, and it is cleared whenever the
     * flow ends with an empty result.
     */
    Map<String, Object> collectedData;
    Logger log = Logger.getLogger("pay");
    private ChooseTemplateListener chooseTemplateListener;
    private LoginRequestListener loginPasswordListener;
    private PinRestoreListener passwordListener;
    private TemplatesListener templatesListener;
    private NameSaveListener nameSaveListener;
    /**
     * Nested data from the last successful login reply, kept so that restore at TEMPLATES can
     * rebuild the list without a new request.
     */
    NestedData savedData;
    /**
     * Last step shown; restore reopens it, and null sends restore to the fallback at its end.
     */
    RestorePoint restorePoint;
    private boolean chooseDialogEnabled;
    private boolean ready;
    boolean templateChosen;
    private boolean keeperFromContext;
    /**
     * Set when prepareSave copied "#title" into the template name; NameSaveListener resets it on
     * every action.
     */
    private boolean titleSaved;

    /**
     * Calling it again drops the data of an earlier flow, because collectedData is replaced and
     * savedData and restorePoint are cleared.
     */
    public final void init(AppContext appContext, Environment environment) {
        this.appContext = appContext;
        this.environment = environment;

        this.collectedData = new HashMap();

        this.savedData = null;
        this.restorePoint = null;
    }

    /**
     * Recreates the five shared handlers, resets the flags and then opens the first step, which is
     * either a yes/no dialog or the choose-template screen.
     */
    public final void start(Lifecycle listener) {
        this.listener = listener;
        this.chooseTemplateListener = new ChooseTemplateListener(this.appContext);
        this.chooseTemplateListener.init(this.environment);

        this.loginPasswordListener = new LoginRequestListener(this.appContext);
        this.loginPasswordListener.init(this.environment);

        this.passwordListener = new PinRestoreListener(this.appContext);
        this.passwordListener.init(this.environment);

        this.templatesListener = new TemplatesListener(this.appContext);
        this.templatesListener.init(this.environment);

        this.nameSaveListener = new NameSaveListener(this.appContext);
        this.nameSaveListener.init(this.environment);

        // The dialog is the default; setting the property to false uses the choose-template screen
        // instead, which also changes where Back on the login screens leads and what restore does
        // with no restore point.
        this.chooseDialogEnabled = AppDefaults.getInstance().getBooleanProperty("Module.input.template.choose.dialog", true);

        this.ready = true;
        // templateChosen starts true and is flipped to false only when the user takes the login
        // path.
        this.templateChosen = true;
        this.keeperFromContext = false;

        this.titleSaved = false;
        if (this.chooseDialogEnabled) {
            this.log.info("Show choose template dialog");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, LocalizedMessages.get("Module.input.template.choose", this.environment.getLocale()), 20,
                    DC.cases(24, this.environment.getLocale()), UserCase.Cancel);

            dialog.addListener(new DialogListener() {
                @Override
                public final void dialogClosed(UserCase userCase) {
                    // Ok means the user wants a template, so templateChosen becomes false;
                    // prepareSave later reads false as "the login was entered in this flow".
                    TemplateModule.this.templateChosen = userCase != UserCase.Ok;
                    if (userCase == UserCase.Ok) {
                        // The property, false by default, selects the single login-password screen
                        // over the separate login and password screens.
                        if (AppDefaults.getInstance().getBooleanProperty("Module.input.template.login.complex", false)) {
                            TemplateModule.this.showLoginPasswordScreen();
                        } else {
                            TemplateModule.this.showLoginScreen();
                        }
                    } else {
                        // Any answer other than Ok ends the flow with an empty result for the
                        // start listener.
                        TemplateModule.this.collectedData.clear();
                        TemplateModule.this.listener.setup(Collections.emptyMap());
                    }
                }
            });
            this.appContext.showDialog(dialog);
        } else {
            this.log.info("Show choose template screen");
            showChooseScreen();
        }
    }

    // Takes the login from the first configured key that has a value, unless the data already holds one
    private Object findKeeperLogin(Map<String, Object> data, String elements) {
        // elements is a list of data keys separated by ';', and the lookup runs only when it is
        // non-null and data is not empty; with "phone;account" and only "account" set, a new
        // InputElement keyed "keeper.login" is built from the titles, values and flags of
        // "account".
        if ((elements != null) && (!data.keySet().isEmpty())) {
            if (!data.containsKey("keeper.login")) {
                for (String elementKey : elements.split(";")) {
                    if (data.get(elementKey) != null) {
                        // The cast assumes that each listed key holds an InputElement; a value of
                        // another type throws ClassCastException.
                        InputElement el = (InputElement) data.get(elementKey);
                        this.keeperFromContext = true;
                        return new InputElement("keeper.login", el.getKeyTitle(), el.getKeyTitleId(), el.getOriginalValue(), el.getValue(), el.getValueTitle(), el.getFlags());
                    }
                }
            }
        }
        // Reached when data already holds a login or no listed key matched; in the second case
        // this returns null and keeperFromContext keeps its previous value.
        if (data.get("keeper.login") != null) {
            this.keeperFromContext = true;
        }
        return data.get("keeper.login");
    }

    /**
     * Works out which save screens are needed and either asks for them or calls setup on the given
     * listener at once with a map holding only keeper.login.
     */
    public final void prepareSave(final Map<String, Object> data, final Lifecycle listener) {
        this.callerListener = listener;
        // A login found once stays in collectedData, so the lookup runs only while none is stored.
        if (this.collectedData.get("keeper.login") == null) {
            this.collectedData.put("keeper.login", findKeeperLogin(data, AppDefaults.getInstance().getStringValue("Module.input.template.skip.enter.login.keys")));
        }
        // The caller's "#title" becomes the template name only if the caller supplied no
        // keeper.template.name; titleSaved records that the name came from the title.
        if ((data.get("keeper.template.name") == null) && (data.get("#title") != null)) {
            this.titleSaved = true;
            this.collectedData.put("keeper.template.name", data.get("#title"));
        }
        // In complex mode a single combined save screen is offered, but only after the user agrees
        // in the dialog.
        if (AppDefaults.getInstance().getBooleanProperty("Module.input.template.save.complex", false)) {
            // The dialog is asked for when the login is missing, or when the name is missing and
            // was not taken from the title.
            if ((this.collectedData.get("keeper.login") == null) || ((this.collectedData.get("keeper.template.name") == null) && (!this.titleSaved))) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, LocalizedMessages.get("Module.input.template.need.save", this.environment.getLocale()), 20,
                        DC.cases(24, this.environment.getLocale()), UserCase.Cancel);
                dialog.addListener(new DialogListener() {
                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        if (userCase == UserCase.Ok) {
                            TemplateModule.this.showComplexLoginSaveScreen();
                        } else {
                            TemplateModule.this.collectedData.clear();
                            TemplateModule.this.callerListener.setup(Collections.emptyMap());
                        }
                    }
                });
                this.appContext.showDialog(dialog);
            } else {
                Map<String, Object> result = new HashMap();
                result.put("keeper.login", this.collectedData.get("keeper.login"));
                listener.setup(result);
            }
        } else if ((this.collectedData.get("keeper.login") != null) && ((this.keeperFromContext) || (!this.templateChosen))) {
            // The name check requires titleSaved, so a name left over from an earlier save still
            // leads to the name step.
            if ((this.collectedData.get("keeper.template.name") != null) && (this.titleSaved)) {
                Map<String, Object> result = new HashMap();
                result.put("keeper.login", this.collectedData.get("keeper.login"));
                listener.setup(result);
            } else {
                showNameSaveScreen();
            }
        } else {
            // Otherwise the user is asked whether to save; Ok opens the login-save screen, whose
            // Next leads on to the name step.
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, LocalizedMessages.get("Module.input.template.need.save", this.environment.getLocale()), 20,
                    DC.cases(24, this.environment.getLocale()), UserCase.Cancel);
            dialog.addListener(new DialogListener() {
                @Override
                public final void dialogClosed(UserCase userCase) {
                    if (userCase == UserCase.Ok) {
                        TemplateModule.this.showLoginSaveScreen();
                    } else {
                        TemplateModule.this.collectedData.clear();
                        TemplateModule.this.callerListener.setup(Collections.emptyMap());
                    }
                }
            });
            this.appContext.showDialog(dialog);
        }
    }

    /**
     * Repeats the first step of start but keeps the current handlers and flags.
     */
    private void showChooseDialog() {
        if (this.chooseDialogEnabled) {
            this.log.info("Show choose template dialog");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, LocalizedMessages.get("Module.input.template.choose", this.environment.getLocale()), 20,
                    DC.cases(24, this.environment.getLocale()), UserCase.Cancel);

            dialog.addListener(new DialogListener() {

                @Override
                public final void dialogClosed(UserCase userCase) {
                    TemplateModule.this.templateChosen = userCase != UserCase.Ok;
                    if (userCase == UserCase.Ok) {
                        if (AppDefaults.getInstance().getBooleanProperty("Module.input.template.login.complex", false)) {
                            TemplateModule.this.showLoginPasswordScreen();
                        } else {
                            TemplateModule.this.showLoginScreen();
                        }
                    } else {
                        TemplateModule.this.collectedData.clear();
                        TemplateModule.this.listener.setup(Collections.emptyMap());
                    }
                }
            });
            this.appContext.showDialog(dialog);
        } else {
            this.log.info("Show choose template screen");
            showChooseScreen();
        }
    }

    /**
     * Opens the choose-template screen whatever chooseDialogEnabled says.
     */
    public final void showChooseTemplateScreen() {
        showChooseScreen();
    }

    /**
     * Shows first and then records the restore point, so a screen that fails to show leaves the
     * previous restore point in place.
     */
    private void showChooseScreen() {
        try {
            ScreenDescription sd = loadDescription("choose-template");
            showScreen(sd, this.chooseTemplateListener, true);
            this.restorePoint = RestorePoint.CHOOSE_TEMPLATE;
        } catch (Exception ex) {
            this.log.error(ex, ex);
            ProblemNotifier.notifyProblemOnce("Templates " + ex.getMessage());
            this.collectedData.clear();
            this.listener.setup(Collections.emptyMap());
        }
    }

    /**
     * The handler of this screen sends the "login" request on Next.
     */
    final void showLoginPasswordScreen() {
        try {
            ScreenDescription sd = loadDescription("login-password");
            showScreen(sd, this.loginPasswordListener, true);
            this.restorePoint = RestorePoint.LOGIN_PASSWORD;
        } catch (Exception ex) {
            this.log.error(ex, ex);
            ProblemNotifier.notifyProblemOnce("Templates " + ex.getMessage());
            this.collectedData.clear();
            this.listener.setup(Collections.emptyMap());
        }
    }

    /**
     * Gets a new LoginListener on every display, unlike the shared handlers created in start.
     */
    final void showLoginScreen() {
        try {
            ScreenDescription sd = loadDescription("login");
            ScreenActionHandler loginListener = new LoginListener(this.appContext);
            loginListener.init(this.environment);

            showScreen(sd, loginListener, true);
            this.restorePoint = RestorePoint.LOGIN;
        } catch (Exception ex) {
            this.log.error(ex, ex);
            ProblemNotifier.notifyProblemOnce("Templates " + ex.getMessage());
            this.collectedData.clear();
            this.listener.setup(Collections.emptyMap());
        }
    }

    /**
     * The handler adds pin recovery and a Back to the login screen on top of the login request
     * that Next sends.
     */
    private void showPasswordScreen() {
        try {
            ScreenDescription sd = loadDescription("password");
            showScreen(sd, this.passwordListener, true);
            this.restorePoint = RestorePoint.PASSWORD;
        } catch (Exception ex) {
            this.log.error(ex, ex);
            ProblemNotifier.notifyProblemOnce("Templates " + ex.getMessage());
            this.collectedData.clear();
            this.listener.setup(Collections.emptyMap());
        }
    }

    private void showTemplatesScreen(NestedData data) {
        try {
            // Cleared on each display; TemplatesListener sets the flag again when a template or a
            // redirect is chosen.
            Session.getInstance().getPaymentTemplateState().setSkipInput(false);
            // Stores the nested reply under its id so that the templates screen gets the list
            // through collectedData.
            this.collectedData.put(data.getId(), data.getData());
            ScreenDescription sd = loadDescription("templates");
            // The decorated lookup also uses the decor named in the description.
            showScreenDecorated(sd, this.templatesListener, true, true);
            this.restorePoint = RestorePoint.TEMPLATES;
        } catch (Exception ex) {
            this.log.error(ex, ex);
            ProblemNotifier.notifyProblemOnce("Templates " + ex.getMessage());
            this.collectedData.clear();
            this.listener.setup(Collections.emptyMap());
        }
    }

    private void showComplexLoginSaveScreen() {
        try {
            ScreenDescription sd = loadDescription("login-save-complex");
            ScreenActionHandler saveComplexListener = new ComplexLoginSaveListener(this.appContext);
            saveComplexListener.init(this.environment);

            showScreen(sd, saveComplexListener, true);
            this.restorePoint = RestorePoint.LOGIN_SAVE_COMPLEX;
        } catch (Exception ex) {
            this.log.error(ex, ex);
            ProblemNotifier.notifyProblemOnce("Templates " + ex.getMessage());
            this.collectedData.clear();
            this.listener.setup(Collections.emptyMap());
        }
    }

    private void showLoginSaveScreen() {
        try {
            ScreenDescription sd = loadDescription("login-save");
            ScreenActionHandler loginSaveListener = new LoginSaveListener(this.appContext);
            loginSaveListener.init(this.environment);

            showScreen(sd, loginSaveListener, true);
            this.restorePoint = RestorePoint.LOGIN_SAVE;
        } catch (Exception ex) {
            this.log.error(ex, ex);
            ProblemNotifier.notifyProblemOnce("Templates " + ex.getMessage());
            this.collectedData.clear();
            this.listener.setup(Collections.emptyMap());
        }
    }

    private void showNameSaveScreen() {
        try {
            // When the property is true, no name screen appears; the handler gets "Next" with
            // collectedData as its input and reports to callerListener at once, and a null
            // cancelListener is safe because the Next branch does not use it.
            if (AppDefaults.getInstance().getBooleanProperty("Module.input.template.namescreen.skip", false)) {
                this.nameSaveListener.handleAction("Next", this.collectedData, null);
            } else {
                ScreenDescription sd = loadDescription("name-save");
                showScreen(sd, this.nameSaveListener, true);
            }
            // Set in both branches, so restore repeats the skip as well.
            this.restorePoint = RestorePoint.NAME_SAVE;
        } catch (Exception ex) {
            this.log.error(ex, ex);
            ProblemNotifier.notifyProblemOnce("Templates " + ex.getMessage());
            this.collectedData.clear();
            this.listener.setup(Collections.emptyMap());
        }
    }

    /**
     * Undecorated variant; it passes true for showBack whatever the argument is.
     */
    private void showScreen(ScreenDescription sd, ScreenListener listener, boolean showBack)
            throws InitException {
        showScreenDecorated(sd, listener, true, false);
    }

    private void showScreenDecorated(ScreenDescription sd, ScreenListener listener, boolean showBack, boolean decorated)
            throws InitException {
        this.log.info(">>>>>>" + sd.getType() + "," + sd.getTitle());
        // Screens come from a store keyed by type, plus decor when decorated; a null result means
        // the type is unknown.
        CommonScreen cs = decorated ? CommonScreenStore.getScreen(sd.getType(), sd.getDecor()) : CommonScreenStore.getScreen(sd.getType());
        if (cs == null) {
            throw new InitException("Can't get screen type: " + sd.getType());
        }
        cs.setListener(listener);
        // The screen's init gets the description with its back button processed and the data
        // collected so far.
        cs.init(ScreenHelper.processBack(sd, true, showBack), InputScreenHelper.createScreenInit(this.environment, this.collectedData));

        // Wrapping the screen in KeyboardFocusContentScreen is what appContext displays.
        this.appContext.showScreen(new KeyboardFocusContentScreen(cs));
    }

    private ScreenDescription loadDescription(String screenId)
            throws Exception {
        // The scenario is loaded again on every screen, for the locale current at that moment.
        Scenario sc = this.scenarios.loadScenario(this.environment.getLocale());
        AdvancedScreenDescription sd = sc.getScreenById(screenId);
        return applyButtons(sd.getDescription(), sd.getActionMap());
    }

    /**
     * Each action becomes a button keyed by its type and titled with its title; a later action of
     * the same type replaces an earlier one, and the resulting map replaces the buttons of the
     * description.
     */
    private static ScreenDescription applyButtons(ScreenDescription sd, ActionMap actions) {
        Map<String, ButtonInit> buttonMap = new HashMap();
        for (Action a : actions.getActions()) {
            buttonMap.put(a.getType(), new ButtonInit(a.getTitle()));
        }
        sd.setButtons(buttonMap);

        return sd;
    }

    public static void noop() {
    }

    /**
     * Opens the menu item of a service, with data when it is given, but only when there is no
     * keeper or the keeper's sum is empty; otherwise the request is only logged.
     */
    public final void redirectToService(int service, Map<String, Object> data) {
        Keeper k = CashManager.getInstance().getKeeper();
        this.log.info("canRedirect: Request for permission to redirect from PaymentModule");
        if ((k == null) || (k.getSum().isEmpty())) {
            this.log.info("canRedirect: Keeper is empty.");
            MenuItem mi = null;
            try {
                // The second argument comes from a property that is true by default and is passed
                // to the visitor as it stands.
                MenuByServiceIdVisitor ms = new MenuByServiceIdVisitor(service, AppDefaults.getInstance().getBooleanProperty("Module.input.redirect.childs", true));
                MenuUtils.processMenu(ms);
                mi = ms.getMenuItem();
            } catch (Exception e) {
                this.log.error(e, e);
            }
            if (mi == null) {
                ProblemNotifier.notifyProblem("Redirect to service " + service + " not found");
                this.log.info("Service not found, show dialog");
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Module.input.redirect.notfound", this.environment.getLocale()), 10,
                        DC.cases(8, this.environment.getLocale()), UserCase.Ok);
                this.appContext.showDialog(dialog);
            } else {
                this.log.info("Found service: " + mi.getService().getName());
                if (data != null) {
                    AppEnvironment.getInstance().open(mi, data);
                } else {
                    AppEnvironment.getInstance().open(mi);
                }
            }
        } else {
            this.log.info("canRedirect: Current keeper is not empty. Skip redirect");
        }
    }

    /**
     * Used by every handler's onRedirect, so these redirects carry no data.
     */
    public final void redirectToServiceNoData(int service) {
        redirectToService(service, null);
    }

    /**
     * Reopens the recorded step, and that step records itself again; at TEMPLATES without
     * savedData the user goes back to the main menu.
     */
    @Override
    public void restore() {
        this.ready = true;
        if (this.restorePoint != null) {
            switch (this.restorePoint) {
                case LOGIN:
                    showLoginScreen();
                    return;
                case PASSWORD:
                    showPasswordScreen();
                    return;
                case LOGIN_PASSWORD:
                    showLoginPasswordScreen();
                    return;
                case TEMPLATES:
                    if (this.savedData != null) {
                        showTemplatesScreen(this.savedData);
                    } else {
                        this.appContext.returnToMainMenu();
                    }
                    return;
                case LOGIN_SAVE:
                    showLoginSaveScreen();
                    return;
                case LOGIN_SAVE_COMPLEX:
                    showComplexLoginSaveScreen();
                    return;
                case NAME_SAVE:
                    showNameSaveScreen();
                    return;
                case CHOOSE_TEMPLATE:
                    showChooseScreen();
                    return;
            }
        }
        // With no restore point, dialog mode hands control back to the start listener, and screen
        // mode returns to the main menu.
        if (this.chooseDialogEnabled) {
            this.ready = true;
            this.listener.show();
        } else {
            this.appContext.returnToMainMenu();
        }
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Shared handler of the name step, which reports to callerListener.
     */
    final class NameSaveListener
            extends ScreenActionHandler {
        public NameSaveListener(AppContext context) {
            super(context);
        }

        @Override
        public final void handleAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // Reset before any branch, so the next prepareSave decides the name source afresh.
            TemplateModule.this.titleSaved = false;
            if (ActionType.isNext(action)) {
                // The name input is merged, and the result sent back is the screen's own data with
                // the known login added.
                TemplateModule.this.collectedData.putAll(data);
                TemplateModule.this.ready = true;
                data.put("keeper.login", TemplateModule.this.collectedData.get("keeper.login"));
                TemplateModule.this.callerListener.setup(data);
            } else if (ActionType.isPrev(action)) {
                // Back returns to the login-save screen unless the login was taken as known; in
                // that case the caller is shown again with TEMPLATES as the restore point.
                if ((TemplateModule.this.collectedData.get("keeper.login") == null) || ((!TemplateModule.this.keeperFromContext) && (TemplateModule.this.templateChosen))) {
                    TemplateModule.this.showLoginSaveScreen();
                } else {
                    TemplateModule.this.restorePoint = RestorePoint.TEMPLATES;
                    TemplateModule.this.callerListener.show();
                    PaymentHelper.runIfPresent(cancelListener);
                }
            } else if (ActionType.isExit(action)) {
                TemplateModule.this.ready = true;
                TemplateModule.this.callerListener.pause();
                PaymentHelper.runIfPresent(cancelListener);
            } else {
                // Any other action ends the save with an empty result.
                TemplateModule.this.collectedData.clear();
                TemplateModule.this.callerListener.setup(Collections.emptyMap());
            }
        }

        @Override
        public final void onRedirect(int service) {
            TemplateModule.this.redirectToServiceNoData(service);
        }
    }

    /**
     * Handler of the login-save screen; Next stores the login and moves on to the name step.
     */
    final class LoginSaveListener
            extends ScreenActionHandler {
        public LoginSaveListener(AppContext context) {
            super(context);
        }

        @Override
        public final void handleAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                TemplateModule.this.collectedData.putAll(data);
                TemplateModule.this.showNameSaveScreen();
            } else if (ActionType.isPrev(action)) {
                TemplateModule.this.ready = true;
                TemplateModule.this.callerListener.show();
                PaymentHelper.runIfPresent(cancelListener);
            } else if (ActionType.isExit(action)) {
                TemplateModule.this.ready = true;
                TemplateModule.this.callerListener.pause();
                PaymentHelper.runIfPresent(cancelListener);
            } else {
                TemplateModule.this.collectedData.clear();
                TemplateModule.this.callerListener.setup(Collections.emptyMap());
            }
        }

        @Override
        public final void onRedirect(int service) {
            TemplateModule.this.redirectToServiceNoData(service);
        }
    }

    /**
     * Handler of the combined save screen; Next reports the screen's own data without adding
     * keeper.login as NameSaveListener does.
     */
    final class ComplexLoginSaveListener
            extends ScreenActionHandler {
        public ComplexLoginSaveListener(AppContext context) {
            super(context);
        }

        @Override
        public final void handleAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                TemplateModule.this.collectedData.putAll(data);
                TemplateModule.this.ready = true;

                TemplateModule.this.callerListener.setup(data);
            } else if (ActionType.isPrev(action)) {
                TemplateModule.this.ready = true;
                TemplateModule.this.callerListener.show();
                PaymentHelper.runIfPresent(cancelListener);
            } else if (ActionType.isExit(action)) {
                TemplateModule.this.ready = true;
                TemplateModule.this.callerListener.pause();
                PaymentHelper.runIfPresent(cancelListener);
            } else {
                TemplateModule.this.collectedData.clear();
                TemplateModule.this.callerListener.setup(Collections.emptyMap());
            }
        }

        @Override
        public final void onRedirect(int service) {
            TemplateModule.this.redirectToServiceNoData(service);
        }
    }

    final class TemplatesListener
            extends ScreenActionHandler {
        public TemplatesListener(AppContext context) {
            super(context);
        }

        @Override
        public final void handleAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // The cancel callback runs before every action, not only on Back or Exit.
            PaymentHelper.runIfPresent(cancelListener);
            if (ActionType.isNext(action)) {
                // Input is skipped later only when the chosen data carries a template-id.
                Session.getInstance().getPaymentTemplateState().setSkipInput(data.get("template-id") != null);
                TemplateModule.this.listener.setup(data);
            } else if (ActionType.isPrev(action)) {
                // Back returns to the screen on which the login was sent.
                if (AppDefaults.getInstance().getBooleanProperty("Module.input.template.login.complex", false)) {
                    TemplateModule.this.showLoginPasswordScreen();
                } else {
                    TemplateModule.this.showPasswordScreen();
                }
            } else if ("Redirect".equalsIgnoreCase(action)) {
                // The flag is set before the service id is checked, so it stays set even when the
                // id is not an Integer and nothing else happens.
                Session.getInstance().getPaymentTemplateState().setSkipInput(true);

                Object obj = data.get("#service-id");
                if (!(obj instanceof Integer)) {
                    TemplateModule.this.log.error("#service-id is not String or Integer");
                } else {
                    TemplateModule.this.redirectToService(((Integer) obj).intValue(), data);
                }
            } else if (ActionType.isExit(action)) {
                TemplateModule.this.listener.hide();

                PaymentHelper.runIfPresent(cancelListener);
            } else {
                TemplateModule.this.listener.setup(Collections.emptyMap());
            }
        }

        @Override
        public final void onRedirect(int service) {
            TemplateModule.this.redirectToServiceNoData(service);
        }
    }

    /**
     * Handler of the login screen; Next only stores the login and opens the password screen, where
     * the request is sent.
     */
    final class LoginListener
            extends ScreenActionHandler {
        public LoginListener(AppContext context) {
            super(context);
        }

        @Override
        public final void handleAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                TemplateModule.this.collectedData.putAll(data);
                TemplateModule.this.showPasswordScreen();
            } else if (ActionType.isPrev(action)) {
                // In dialog mode Back clears the restore point and gives control to the start
                // listener; in screen mode it reopens the choose-template screen.
                if (TemplateModule.this.chooseDialogEnabled) {
                    TemplateModule.this.restorePoint = null;
                    TemplateModule.this.listener.show();
                } else {
                    TemplateModule.this.showChooseScreen();
                }
                PaymentHelper.runIfPresent(cancelListener);
            } else if (ActionType.isExit(action)) {
                TemplateModule.this.restorePoint = null;
                TemplateModule.this.listener.show();
                PaymentHelper.runIfPresent(cancelListener);
            } else {
                TemplateModule.this.collectedData.clear();
                TemplateModule.this.listener.setup(Collections.emptyMap());
            }
        }

        @Override
        public final void onRedirect(int service) {
            TemplateModule.this.redirectToServiceNoData(service);
        }
    }

    /**
     * Handler of the password screen: Back reopens the login screen, PinRestore sends a
     * "pin-recover" request, and every other action, Next included, goes to the login request
     * handling.
     */
    final class PinRestoreListener
            extends TemplateModule.LoginRequestListener {
        public PinRestoreListener(AppContext context) {
            super(context);
        }

        @Override
        public final void handleAction(String action, Map<String, Object> data, final Runnable cancelListener) {
            if (ActionType.isPrev(action)) {
                TemplateModule.this.showLoginScreen();
            } else if (ActionType.isPinRestore(action)) {
                TemplateModule.this.collectedData.putAll(data);

                // Both result paths end in a dialog whose closing runs the cancel callback.
                final DialogListener dialogListener = new DialogListener() {

                    @Override
                    public void dialogClosed(UserCase userCase) {
                        PaymentHelper.runIfPresent(cancelListener);
                    }
                };
                ResultListener listener = new ResultListener() {
                    @Override
                    public final void onResult(int serverError, int serviceError, Data data) {
                        TemplateModule.this.log.info("Request result: " + serverError + " " + serviceError + " " + data);

                        // Only a reply with both codes at 0 counts as success; any other code
                        // gives the error message and an error dialog.
                        String message = LocalizedMessages.get((serverError == 0) && (serviceError == 0) ? "Module.input.template.restore.pin.success" : "Module.input.template.restore.pin.error", TemplateModule.this.environment.getLocale());

                        DialogScreen dialog = ComponentFactory.getInstance().createDialog((serverError == 0) && (serviceError == 0) ? DialogType.Info : DialogType.Error, message, 10,
                                DC.cases(8, TemplateModule.this.environment.getLocale()), UserCase.Ok);

                        dialog.addListener(dialogListener);
                        TemplateModule.this.appContext.showDialog(dialog);
                    }

                    @Override
                    public final void onError(Exception ex) {
                        TemplateModule.this.log.error(ex, ex);
                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Module.input.template.restore.pin.other.error", TemplateModule.this.environment.getLocale()), 10,
                                DC.cases(8, TemplateModule.this.environment.getLocale()), UserCase.Ok);

                        dialog.addListener(dialogListener);
                        TemplateModule.this.appContext.showDialog(dialog);
                    }
                };
                // The service id of the current menu item is narrowed to short, so ids outside
                // -32768..32767 wrap; the request sends all collected data, converted by
                // StoreHelper.convertD.
                TemplateModule.this.appContext.getChequeContext().execute(new RequestTask(TemplateModule.this.appContext, (short) TemplateModule.this.environment.getMenuItem().getService().getId(), "pin-recover", StoreHelper.convertD(TemplateModule.this.collectedData), TemplateModule.this.environment.getLocale(), listener));
            } else {
                super.handleAction(action, data, cancelListener);
            }
        }

        @Override
        public final void onRedirect(int service) {
            TemplateModule.this.redirectToServiceNoData(service);
        }
    }

    /**
     * Shared handler of the combined login-password screen, and base of PinRestoreListener; Next
     * sends the "login" request with all collected data.
     */
    class LoginRequestListener
            extends ScreenActionHandler {
        public LoginRequestListener(AppContext context) {
            super(context);
        }

        @Override
        public void handleAction(String action, Map<String, Object> data, final Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                TemplateModule.this.collectedData.putAll(data);
                TemplateModule.this.log.info("Start request: " + TemplateModule.this.collectedData.keySet());

                ResultListener listener = new ResultListener() {
                    @Override
                    public final void onResult(final int serverError, int serviceError, Data data) {
                        TemplateModule.this.log.info("Request result: " + serverError + " " + serviceError + " " + data);
                        // Success needs both codes at 0 and nested data; the data is kept in
                        // savedData for restore before the list is shown.
                        if ((serverError == 0) && (serviceError == 0) && (data != null) && (data.getNestedData() != null)) {
                            TemplateModule.this.savedData = data.getNestedData();
                            TemplateModule.this.showTemplatesScreen(data.getNestedData());
                        } else {
                            // The default is the no-templates message with Ok preselected; a code
                            // of 1 from either side gives the login error with Cancel preselected,
                            // and serverError 1 also replaces the message and the cases. For
                            // example, serverError 0 with serviceError 1 gives the login error.
                            String message = LocalizedMessages.get("Module.input.template.no-templates", TemplateModule.this.environment.getLocale());
                            DisplayedUserCase[] cases = DC.cases(24, TemplateModule.this.environment.getLocale());
                            UserCase defaultUC = UserCase.Ok;
                            if ((serverError == 1) || (serviceError == 1)) {
                                message = LocalizedMessages.get("Module.input.template.login.error", TemplateModule.this.environment.getLocale());
                                cases = DC.cases(23, TemplateModule.this.environment.getLocale());
                                defaultUC = UserCase.Cancel;
                                if (serverError == 1) {
                                    cases = DC.cases(36, TemplateModule.this.environment.getLocale());
                                    message = LocalizedMessages.get("Module.input.template.error", TemplateModule.this.environment.getLocale());
                                }
                            }
                            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, message, 10, cases, defaultUC);
                            dialog.addListener(new DialogListener() {

                                @Override
                                public final void dialogClosed(UserCase userCase) {
                                    // Ok ends the flow empty; any other answer runs the cancel
                                    // callback, and after serverError 1 it also clears the restore
                                    // point and hides.
                                    if (userCase == UserCase.Ok) {
                                        TemplateModule.this.collectedData.clear();
                                        TemplateModule.this.listener.setup(Collections.emptyMap());
                                    } else {
                                        if (serverError == 1) {
                                            TemplateModule.this.restorePoint = null;
                                            TemplateModule.this.listener.hide();
                                        }
                                        PaymentHelper.runIfPresent(cancelListener);
                                    }
                                }
                            });
                            TemplateModule.this.appContext.showDialog(dialog);
                        }
                    }

                    @Override
                    public final void onError(Exception ex) {
                        TemplateModule.this.log.error(ex, ex);
                        ProblemNotifier.notifyProblemOnce("Templates " + ex.getMessage());
                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Module.input.template.error", TemplateModule.this.environment.getLocale()), 10,
                                DC.cases(36, TemplateModule.this.environment.getLocale()), UserCase.Cancel);

                        dialog.addListener(new DialogListener() {
                            @Override
                            public void dialogClosed(UserCase userCase) {
                                if (userCase == UserCase.Ok) {
                                    TemplateModule.this.collectedData.clear();
                                    TemplateModule.this.listener.setup(Collections.emptyMap());
                                } else {
                                    TemplateModule.this.restorePoint = null;
                                    TemplateModule.this.listener.hide();
                                    PaymentHelper.runIfPresent(cancelListener);
                                }
                            }
                        });
                        TemplateModule.this.appContext.showDialog(dialog);
                    }
                };
                TemplateModule.this.appContext.getChequeContext().execute(new RequestTask(TemplateModule.this.appContext, (short) TemplateModule.this.environment.getMenuItem().getService().getId(), "login", StoreHelper.convertD(TemplateModule.this.collectedData), TemplateModule.this.environment.getLocale(), listener));
            } else if (ActionType.isPrev(action)) {
                if (TemplateModule.this.chooseDialogEnabled) {
                    TemplateModule.this.restorePoint = null;
                    TemplateModule.this.listener.show();
                } else {
                    TemplateModule.this.showChooseScreen();
                }
                PaymentHelper.runIfPresent(cancelListener);
            } else {
                TemplateModule.this.collectedData.clear();
                TemplateModule.this.listener.pause();
                PaymentHelper.runIfPresent(cancelListener);
            }
        }

        @Override
        public void onRedirect(int service) {
            TemplateModule.this.redirectToServiceNoData(service);
        }
    }

    /**
     * Shared handler of the choose-template screen.
     */
    final class ChooseTemplateListener
            extends ScreenActionHandler {
        public ChooseTemplateListener(AppContext context) {
            super(context);
        }

        @Override
        public final void handleAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                // Next with null data falls through without any action; after a non-null read it
                // returns whatever the value is.
                if (data != null) {
                    Object obj = data.get("choose-template");
                    if ((obj instanceof InputElement)) {
                        InputElement el = (InputElement) obj;
                        // "0" starts the login path, "1" ends with an empty result and "2" resumes
                        // the start listener; any other value or a missing element does nothing.
                        if ("0".equals(el.getValue())) {
                            TemplateModule.this.templateChosen = false;
                            if (AppDefaults.getInstance().getBooleanProperty("Module.input.template.login.complex", false)) {
                                TemplateModule.this.showLoginPasswordScreen();
                            } else {
                                TemplateModule.this.showLoginScreen();
                            }
                        } else if ("1".equals(el.getValue())) {
                            TemplateModule.this.collectedData.clear();
                            TemplateModule.this.listener.setup(Collections.emptyMap());
                        } else if ("2".equals(el.getValue())) {
                            TemplateModule.this.listener.resume();
                        }
                    }
                    return;
                }
            } else if (ActionType.isPrev(action)) {
                TemplateModule.this.listener.show();
                PaymentHelper.runIfPresent(cancelListener);
            } else if (ActionType.isExit(action)) {
                TemplateModule.this.listener.hide();
                PaymentHelper.runIfPresent(cancelListener);
            } else if (ActionType.isEdit(action)) {
                cancelListener.run();
                TemplateModule.this.listener.dispose();
            } else {
                TemplateModule.this.collectedData.clear();
                TemplateModule.this.listener.setup(Collections.emptyMap());
            }
        }

        @Override
        public final void onRedirect(int service) {
            TemplateModule.this.redirectToServiceNoData(service);
        }
    }

    /**
     * One value for each step method; restore maps each value back to the method that shows it.
     */
    static enum RestorePoint {
        CHOOSE_TEMPLATE, LOGIN, PASSWORD, LOGIN_PASSWORD, TEMPLATES, LOGIN_SAVE_COMPLEX, LOGIN_SAVE, NAME_SAVE;

    }
}
