/*
 * Contract for the step that runs after a payment finishes.
 */
package ru.torteza.module.ending;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

public interface EndingModule extends Module {

    void end(Environment env);
}
