/*
 * Counter list screen set up with string-keyed counters and provider parameters; edit and
 * navigation presses go to its listener.
 */
package ru.torteza.gui.screen.content.ukgioc;

import java.util.Map;

import ru.torteza.gui.screen.content.ContentScreen;

public interface UkGiocCountersScreen extends ContentScreen {

  void addListener(UkGiocCountersScreenListener l);

  public void init(final Map<String, CounterValue> values, final String[] providerParams);
}
