/*
 * Wraps another AbstractComponentFactory and keeps the dialogs, dialog panels and lock screen it
 * creates, so each is built once and then reused; every other call goes straight to the wrapped
 * factory. Plain, complete and payout dialogs are cached per DialogType in three separate maps,
 * and advanced dialogs are cached per DialogAction. On each request the cached dialog is
 * re-initialised with the new message, timeout and cases before it is returned. Only
 * createDialogPanel and createLockScreen synchronize on the instance.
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

class CachedComponentFactory implements AbstractComponentFactory {

	/**
	 * The factory that actually builds objects; set once in the constructor and never null.
	 */
	private final AbstractComponentFactory parent;

	/**
	 * Кэш созданных панелей диалогов
	 */
	private final Map<String, CustomPanel> customPanelMap = new HashMap<String, CustomPanel>();

	// рабочие кэши
	private final EnumMap<DialogType, DialogScreen> dialogScreenMap = new EnumMap<DialogType, DialogScreen>(
			DialogType.class);
	/**
	 * Complete and payout dialogs have their own maps, so the same DialogType gives a different
	 * object from each create method.
	 */
	private final EnumMap<DialogType, DialogScreen> completeDialogScreenMap = new EnumMap<DialogType, DialogScreen>(
			DialogType.class);
	private final EnumMap<DialogType, DialogScreen> payoutDialogScreenMap = new EnumMap<DialogType, DialogScreen>(
			DialogType.class);
	/**
	 * Keyed by the DialogAction itself, so reuse depends on its equals and hashCode: any equal
	 * action gets the same dialog.
	 */
	private final Map<DialogAction, AdvancedBaseDialog> advDialogScreenMap = new HashMap<DialogAction, AdvancedBaseDialog>();
	/**
	 * Built lazily on the first createLockScreen call and returned for every later call.
	 */
	private ComplexLockScreen complexLockScreen;
	
	public CachedComponentFactory(AbstractComponentFactory parent) {
		if (parent == null) {
			throw new IllegalArgumentException("AbstractComponentFactory is null");
		}
		this.parent = parent;
	}

	@Override
	public CommonScreen create(String iclass, String services) {
		return parent.create(iclass, services);
	}


	@Override
	public synchronized CustomPanel createDialogPanel(String namePanel) {
		// базовая проверка на валидность
		if (namePanel == null || namePanel.isEmpty())
			return null;

		CustomPanel cp = customPanelMap.get(namePanel);

		// если он еще не использовался, то создаем
		if (cp == null) {
			// A null result from the parent is returned without being cached, so an unknown name
			// is tried against the parent again on each call. Once a name is cached, the parent is
			// never asked for it again.
			cp = parent.createDialogPanel(namePanel);
			// если пришел нулл, то по всей видимости, неверные входные данные
			if (cp == null)
				return cp;
			customPanelMap.put(namePanel, cp);
		}
		return cp;
	}

	@Override
	public synchronized ComplexLockScreen createLockScreen() {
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

	/*
	 * Генерация диалогов
	 */

	@Override
	public DialogScreen createDialog(DialogType type, String message, int timeout, DisplayedUserCase[] cases, UserCase defaultCase) {
		if (type == null) {
			throw new IllegalArgumentException("Type is null");
		}

		DialogScreen ds = dialogScreenMap.get(type);
		if (ds == null) {
			ds = parent.createDialog(type, message, timeout, cases, defaultCase);
			dialogScreenMap.put(type, ds);
		}
		// The re-init is needed because a cached dialog still holds the previous caller's message,
		// timeout and cases. Without it the old content would reappear.
		ds.init(message, timeout, cases, defaultCase);
		return ds;
	}

	@Override
	public DialogScreen createCompleteDialog(DialogType type, String message, int timeout, DisplayedUserCase[] cases, UserCase defaultCase) {
		if (type == null) {
			throw new IllegalArgumentException("Type is null");
		}

		DialogScreen ds = completeDialogScreenMap.get(type);
		if (ds == null) {
			ds = parent.createCompleteDialog(type, message, timeout, cases, defaultCase);
			completeDialogScreenMap.put(type, ds);
		}
		ds.init(message, timeout, cases, defaultCase);
		return ds;
	}

	@Override
	public DialogScreen createPayoutDialog(DialogType type, String message, int timeout, DisplayedUserCase[] cases, UserCase defaultCase, Service service) {
		if (type == null) {
			throw new IllegalArgumentException("Type is null");
		}

		DialogScreen ds = payoutDialogScreenMap.get(type);
		if (ds == null) {
			ds = parent.createPayoutDialog(type, message, timeout, cases, defaultCase, service);
			payoutDialogScreenMap.put(type, ds);
		}
		// The service reaches the parent only when the dialog for this type is first built. Later
		// calls reuse that dialog, and init does not receive the new service.
		ds.init(message, timeout, cases, defaultCase);
		return ds;
	}

	@Override
	public AdvancedBaseDialog createDialog(DialogAction action) {
		if (action == null) {
			throw new IllegalArgumentException("DialogAction is null");
		}
		AdvancedBaseDialog ds = advDialogScreenMap.get(action);
		if (ds == null) {
			ds = parent.createDialog(action);
			advDialogScreenMap.put(action, ds);
		}
		// Re-initialises the cached dialog with the current action, in the same way as the other
		// dialog kinds.
		ds.init(action);
		return ds;
	}

	@Override
	public WaitScreen createWaitScreen(String string) {
		// Wait screens, menus, shells and content screens are not cached; each call returns
		// whatever the parent produces.
		return parent.createWaitScreen(string);
	}

	@Override
	public WaitScreen createWaitScreen(String type, String message) {
		return parent.createWaitScreen(type, message);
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
	public ContentScreen createScreen(ContentScreenType type, String viewClass) {
		return parent.createScreen(type, viewClass);
	}

}
