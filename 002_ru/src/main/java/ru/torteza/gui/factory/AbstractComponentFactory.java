/*
 * Declares what a skin supplies to build its GUI: dialog and wait popups, the menu, the shell,
 * content screens chosen by ContentScreenType, a program-wide lock screen and named dialog panels,
 * plus the skin's preferences, code, images and background colour. The caching implementation
 * keeps one dialog per type and re-initialises it on each call, so callers should not expect a new
 * object for every request.
 */
package ru.torteza.gui.factory;

import java.awt.Color;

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

public interface AbstractComponentFactory {

	public CommonScreen create(String iclass, String services);

	/**
	 * Создает панель диалога
	 * 
	 * @param namePanel
	 * (String) тип панели
	 */
	public CustomPanel createDialogPanel(String namePanel);


	/**
	 * создает экран блокировки всей программы
	 * 
	 */
	public ComplexLockScreen createLockScreen();

	/*
	 * Загрузка общих настроек интерфейса
	 */
	public void loadPreferences();

	/*
	 * Получить используемый скин
	 */
	public String getSkinCode();

	/**
	 * Возвращает ImageStore для получения изображений для скина
	 */
	public ImageStore getImageStore();

	/**
	 * The caching implementation passes the int to init as the timeout. It reuses one dialog per
	 * DialogType, so the message and cases given here are applied again on every call.
	 */
	public DialogScreen createDialog(DialogType type, String message, int i, DisplayedUserCase[] tc,
			UserCase defaultUserCase);

	public DialogScreen createCompleteDialog(DialogType type, String message, int i, DisplayedUserCase[] tc,
			UserCase defaultUserCase);

	/**
	 * In the caching implementation, service reaches the creator only when a dialog is first built
	 * for this type. A reused dialog is re-initialised without it.
	 */
	public DialogScreen createPayoutDialog(DialogType type, String cashbox, int timeout, DisplayedUserCase[] tc, UserCase defaultUserCase, Service service);

	public AdvancedBaseDialog createDialog(DialogAction action);

	public WaitScreen createWaitScreen(String string);

	public WaitScreen createWaitScreen(String cancelMessage, String message);

	public MenuScreen createMenu();

	public Shell createShell();

	public Color getBackGroundColor();

	public ContentScreen createScreen(ContentScreenType type, String viewClass);

}
