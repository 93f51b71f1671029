/*
 * Base for modules opened with a service type, menu item and intent; the type defaults to 1, the
 * inactivity timeout is looked up by type, and cancel simply runs the intent.
 */
package ru.torteza.module.entry;

import ru.torteza.action.Action2;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleTimeouts;
import ru.torteza.module.Restorable;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

public abstract class ServiceModule implements Module, Restorable {

	public abstract void openService(ServiceType serviceType, MenuItem menuItem, Action2 intent);
	
	@Override
	public int getInactivityTimeout() {
		return ModuleTimeouts.getInstance().getTimeout(getType());
	}
	
	@Override
	public int getType() {
		return 1;
	}
	
	@Override
	public void cancel(Action2 intent) {
		intent.execute();
	}

}
