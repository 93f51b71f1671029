package ru.torteza.hdw;

/**
 * Base of the registries that find their device factories through ServiceLoader.
 */
public abstract class FactoryRegistry {
}
