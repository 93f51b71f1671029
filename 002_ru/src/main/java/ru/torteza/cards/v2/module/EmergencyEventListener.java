/*
 * Receives an emergency event type with a message, which callers may pass as null.
 */
package ru.torteza.cards.v2.module;

public interface EmergencyEventListener
{
    public void onProblem(EmergencyEvent type, String message);
}
