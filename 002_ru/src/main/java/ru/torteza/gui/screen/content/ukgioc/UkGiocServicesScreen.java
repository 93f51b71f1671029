/*
 * Service list screen set up with string-keyed service values and provider parameters; edit and
 * navigation presses go to its listener.
 */
package ru.torteza.gui.screen.content.ukgioc;

import java.util.Map;

import ru.torteza.gui.screen.content.ContentScreen;

public interface UkGiocServicesScreen extends ContentScreen {

    void addListener(UkGiocServicesScreenListener l);

    void init(final Map<String, ServiceValue> values, final String[] providerParams);
}
