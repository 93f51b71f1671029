package ru.torteza.module.search;

import ru.torteza.module.input.Environment;

/**
 * Search modules start from an Environment passed in by the caller.
 */
public interface Module extends ru.torteza.module.Module {

    /**
     * Запускает модуль
     *
     * @param environment окружение
     */
    void start(Environment environment);
}
