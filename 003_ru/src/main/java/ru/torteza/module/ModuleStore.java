/*
 * Holds the module that is currently open and notifies two listener sets when a module is opened.
 * openModule stores the module first. It then passes the module's type to each module listener and
 * its inactivity timeout to each timeout listener. Hash sets drop duplicate listeners and give no
 * fixed notification order, and a listener added later hears only of the next open.
 */
package ru.torteza.module;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.gui.timeout.InactivityTimeoutListener;

/**
 * Хранение ссылки на текущий режим.
 */
public final class ModuleStore {

	private Module module;

	private final Set<ModuleTypeListener> moduleListeners = new HashSet<>();

	private final Set<InactivityTimeoutListener> timeoutListeners = new HashSet<>();

	private final Logger log = Logger.getLogger("gui");

	public final Module getModule() {
		return module;
	}

	public final void openModule(Module module) {
		// A null module throws here, before anything is stored or any listener is notified.
		log.info("Open module: " + ModuleMessages.getTypeName(module.getType()));
		this.module = module;

		for (ModuleTypeListener l : moduleListeners) {
			log.info("Notify: " + l.getClass().getSimpleName());
			l.onChange(module.getType());
		}

		for (InactivityTimeoutListener tl : timeoutListeners) {
			tl.onChange(module.getInactivityTimeout());
		}
	}

	public final void addModuleListener(ModuleTypeListener l) {
		if (l != null) {
			log.info("ModuleStor@addListener: " + l.getClass().getSimpleName());
			moduleListeners.add(l);
		}
	}

	public final void addTimeoutListener(InactivityTimeoutListener l) {
		if (l != null) {
			timeoutListeners.add(l);
		}
	}

}
