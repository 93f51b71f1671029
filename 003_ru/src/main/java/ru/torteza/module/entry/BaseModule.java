/*
 * Fixes the module type at 1, looks the timeout up by that type, and closes an intent by just
 * running it.
 */
package ru.torteza.module.entry;

import ru.torteza.action.Action2;
import ru.torteza.module.ModuleTimeouts;

public abstract class BaseModule extends ServiceModule {

	public int getTimeout() {
		return ModuleTimeouts.getInstance().getTimeout(getModuleType());
	}
	
	public int getModuleType() {
		return 1;
	}
	
	public void closeIntent(Action2 intent) {
		intent.execute();
	}

}
