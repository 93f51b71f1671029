/*
 * One-method callback whose onUpdate takes no arguments and returns nothing.
 */
package ru.torteza.hdw.dev.cpd;

public interface Notifier
{
    void onUpdate();
}
