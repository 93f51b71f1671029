package ru.torteza.application;

import ru.torteza.module.ModuleTypeListener;

/**
 * Remembers the type of the module the kiosk shows now, as the module store reports it, for
 * background tasks that must wait until no customer session is open.
 */
public final class CurrentModuleTypeStore implements ModuleTypeListener {
    private static final CurrentModuleTypeStore instance = new CurrentModuleTypeStore();

    private static volatile int currentModuleType;

    private CurrentModuleTypeStore() {
    }

    public static CurrentModuleTypeStore getInstance() {
        return instance;
    }

    public static int getCurrentModuleType() {
        return currentModuleType;
    }

    @Override
    public void onChange(int moduleType) {
        currentModuleType = moduleType;
    }
}
