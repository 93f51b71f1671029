/*
 * A Module that is started with the Environment it should act on.
 */
package ru.torteza.module.completion;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

public interface EnvironmentModule extends Module {

    void start(Environment environment);
}
