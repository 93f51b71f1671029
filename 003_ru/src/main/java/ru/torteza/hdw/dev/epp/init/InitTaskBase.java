/*
 * Abstract base for InitTask that adds no members; subclasses implement run and execute.
 */
package ru.torteza.hdw.dev.epp.init;

public abstract class InitTaskBase implements InitTask {
}
