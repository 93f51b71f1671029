package ru.torteza.module;

/**
 * Получает тип модуля (Module.TYPE_*) при каждом открытии модуля в ModuleStore.
 */
public interface ModuleTypeListener {

	void onChange(int moduleType);
}
