/*
 * Extends ServiceContext with the module store and with navigation to a menu service, a menu
 * group, the main menu or an action.
 */
package ru.torteza.app.context;

import ru.torteza.action.Action2;
import ru.torteza.module.ModuleStore;

public interface AppContext extends ServiceContext {


	ModuleStore getModuleStore();


	void openMenuService(int serviceId);

	void openMenuGroup(int menuId);


	void returnToMainMenu();

	void openIntent(Action2 action);

}
