/*
 * Callback interface whose single method, onFinish, takes no arguments and returns nothing.
 */
package ru.torteza.hdw.dev.cpd;

public interface ClearListener
{
    public void onFinish();
}
