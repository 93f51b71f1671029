/*
 * Edit screen for one CounterValue with a names array; it reports next, previous and input errors
 * to UkGiocNavigateListener.
 */
package ru.torteza.gui.screen.content.ukgioc;

import ru.torteza.gui.screen.content.ContentScreen;

public interface UkGiocCountersEditScreen extends ContentScreen {

    void addListener(UkGiocNavigateListener l);

    public void init(CounterValue counter, String[] names);
}
