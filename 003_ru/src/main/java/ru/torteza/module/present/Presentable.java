/*
 * Module whose result display is started by calling present with an environment.
 */
package ru.torteza.module.present;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

public interface Presentable extends Module {

    void present(Environment environment);
}
