/*
 * Confirmation screen built from string-keyed service and counter values plus a names array;
 * navigation goes to UkGiocNavigateListener.
 */
package ru.torteza.gui.screen.content.ukgioc;

import java.util.Map;

import ru.torteza.gui.screen.content.ContentScreen;

public interface UkGiocConfirmScreen extends ContentScreen {

    void addListener(UkGiocNavigateListener l);

    void init(Map<String,ServiceValue> values,Map<String,CounterValue> counters, String[] names);
}
