/*
 * Callbacks returning filled form fields as a map, or cancel or back.
 */
package ru.torteza.cards.v2.module;

import java.util.Map;

public interface InputFormListener
{
    public void onData(Map<String, String> data);

    public void onCancel();

    public void onBack();
}
