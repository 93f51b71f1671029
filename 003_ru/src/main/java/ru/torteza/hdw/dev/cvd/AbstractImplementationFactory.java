package ru.torteza.hdw.dev.cvd;

/**
 * Base of the card dispenser factories that CardDispenserRegistry finds through ServiceLoader.
 */
public abstract class AbstractImplementationFactory implements ImplementationFactory {
}
