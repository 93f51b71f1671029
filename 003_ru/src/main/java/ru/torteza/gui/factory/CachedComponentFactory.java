/*
 * Wraps another component factory and reuses its heavyweight screens. Custom panels are kept by
 * id, and the lock screen is kept once. Three families of dialog screens are kept by dialog type,
 * and advanced dialogs by action. Each is built by the parent on first request and then
 * reinitialised on every later request. Everything else passes straight through to the parent. No
 * cache entry is ever removed, so callers asking for the same key share one instance.
 */
package ru.torteza.gui.factory;

import java.awt.Color;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.content.menu.MenuScreen;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.advanced.AdvancedBaseDialog;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.gui.utils.ImageStore;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.custom.ComplexLockScreen;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.reference.service.Service;

/**
 * Есть компоненты, создание которых тяжеловесно, мы их будем создавать всего один раз.
 *
 */
class CachedComponentFactory implements AbstractComponentFactory {

    /**
     * Factory that actually builds components. The constructor requires it to be non-null, so no
     * delegating method checks it again.
     */
    private final AbstractComponentFactory parent;
    /**
     * Panels keyed by panel id. Only non-null parent results are stored here.
     */
    private final Map<String, CustomPanel> customPanelMap;
    /**
     * Plain, complete and payout dialogs have separate maps. The same DialogType can therefore
     * yield three distinct cached screens.
     */
    private final EnumMap<DialogType, DialogScreen> dialogScreenMap;
    private final EnumMap<DialogType, DialogScreen> completeDialogScreenMap;
    private final EnumMap<DialogType, DialogScreen> payoutDialogScreenMap;
    /**
     * A HashMap keyed by the action object, so reuse depends on DialogAction's equals and
     * hashCode.
     */
    private final Map<DialogAction, AdvancedBaseDialog> advDialogScreenMap;
    /**
     * Built lazily on the first createLockScreen call, then returned unchanged.
     */
    private ComplexLockScreen complexLockScreen;

    public CachedComponentFactory(AbstractComponentFactory parent) {
        customPanelMap = new HashMap<String, CustomPanel>();
        dialogScreenMap = new EnumMap<>(DialogType.class);
        completeDialogScreenMap = new EnumMap<>(DialogType.class);
        payoutDialogScreenMap = new EnumMap<>(DialogType.class);
        advDialogScreenMap = new HashMap<>();
        if (parent == null) {
            throw new IllegalArgumentException("AbstractComponentFactory is null");
        }
        this.parent = parent;
    }

    @Override
    public CommonScreen create(String screenCode, String controllerImplClass) {
        return parent.create(screenCode, controllerImplClass);
    }

    @Override
    public synchronized CustomPanel createDialogPanel(String idOfPanel) {
        CustomPanel result;
        // Null or empty ids return null without touching the cache or the parent.
        if (idOfPanel == null || idOfPanel.isEmpty()) {
            return null;
        }
        if ((result = customPanelMap.get(idOfPanel)) == null) {
            // A null from the parent is returned but not stored, so the next request for that id
            // asks the parent again.
            if ((result = parent.createDialogPanel(idOfPanel)) == null) {
                return result;
            }
            customPanelMap.put(idOfPanel, result);
        }
        return result;
    }

    @Override
    public synchronized ComplexLockScreen createLockScreen() {
        // If the parent returns null, the field stays null and the next call asks the parent
        // again.
        if (complexLockScreen == null) {
            complexLockScreen = parent.createLockScreen();
        }
        return complexLockScreen;
    }

    @Override
    public void loadPreferences() {
        parent.loadPreferences();
    }

    @Override
    public String getSkinCode() {
        return parent.getSkinCode();
    }

    @Override
    public ImageStore getImageStore() {
        return parent.getImageStore();
    }

    @Override
    public DialogScreen createDialog(DialogType type, String messageText, int timeSec, DisplayedUserCase[] cases, UserCase defaultAnswer) {
        if (type == null) {
            throw new IllegalArgumentException("Type is null");
        }
        DialogScreen screen;
        if ((screen = dialogScreenMap.get(type)) == null) {
            // The message, timeout and answers given here matter only for the first build. The
            // init call below runs even on a freshly built screen.
            screen = parent.createDialog(type, messageText, timeSec, cases, defaultAnswer);
            dialogScreenMap.put(type, screen);
        }
        // Every request rewrites the shared screen's text, timeout, cases and default answer. An
        // earlier holder of the same screen sees these changes.
        screen.init(messageText, timeSec, cases, defaultAnswer);
        return screen;
    }

    @Override
    public DialogScreen createCompleteDialog(DialogType type, String messageText, int timeSec, DisplayedUserCase[] cases, UserCase defaultAnswer) {
        if (type == null) {
            throw new IllegalArgumentException("Type is null");
        }
        DialogScreen screen;
        if ((screen = completeDialogScreenMap.get(type)) == null) {
            screen = parent.createCompleteDialog(type, messageText, timeSec, cases, defaultAnswer);
            completeDialogScreenMap.put(type, screen);
        }
        screen.init(messageText, timeSec, cases, defaultAnswer);
        return screen;
    }

    @Override
    public DialogScreen createPayoutDialog(DialogType type, String messageText, int timeSec, DisplayedUserCase[] cases, UserCase defaultAnswer, Service service) {
        if (type == null) {
            throw new IllegalArgumentException("Type is null");
        }
        DialogScreen screen;
        if ((screen = payoutDialogScreenMap.get(type)) == null) {
            // The service reaches only the first build, because init does not receive it. Later
            // payout requests of the same type reuse the screen made with the first service.
            screen = parent.createPayoutDialog(type, messageText, timeSec, cases, defaultAnswer, service);
            payoutDialogScreenMap.put(type, screen);
        }
        screen.init(messageText, timeSec, cases, defaultAnswer);
        return screen;
    }

    @Override
    public AdvancedBaseDialog createDialog(DialogAction action) {
        if (action == null) {
            throw new IllegalArgumentException("DialogAction is null");
        }
        AdvancedBaseDialog dialog;
        if ((dialog = advDialogScreenMap.get(action)) == null) {
            dialog = parent.createDialog(action);
            advDialogScreenMap.put(action, dialog);
        }
        // The action is applied on every request, including the one that just built the dialog.
        dialog.init(action);
        return dialog;
    }

    @Override
    public WaitScreen createWaitScreen(String defaultMessage) {
        // Wait screens, menus, shells and content screens are not cached. Each call returns
        // whatever the parent builds.
        return parent.createWaitScreen(defaultMessage);
    }

    @Override
    public WaitScreen createWaitScreen(String activeRequestMessage, String message) {
        return parent.createWaitScreen(activeRequestMessage, message);
    }

    @Override
    public MenuScreen createMenu() {
        return parent.createMenu();
    }

    @Override
    public Shell createShell() {
        return parent.createShell();
    }

    @Override
    public Color getBackGroundColor() {
        return parent.getBackGroundColor();
    }

    @Override
    public ContentScreen createScreen(ContentScreenType screenType, String title) {
        return parent.createScreen(screenType, title);
    }

}
