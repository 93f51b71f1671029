package ru.torteza.module.receipt;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

/**
 * Module that accepts an input environment.
 */
public interface ModuleEnvironmentHandler extends Module {

    /**
     * Binds the environment to use.
     * @param environment environment to use
     */
    public void bindEnvironment(Environment environment);

}
