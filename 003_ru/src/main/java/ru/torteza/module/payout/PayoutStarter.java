/*
 * Module contract that adds a start entry receiving the payment environment.
 */
package ru.torteza.module.payout;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

public interface PayoutStarter extends Module {
    void start(Environment environment);
}
