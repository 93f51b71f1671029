/*
 * Edit screen for one ServiceValue with a names array, using UkGiocNavigateListener for next,
 * previous and input errors.
 */
package ru.torteza.gui.screen.content.ukgioc;

import ru.torteza.gui.screen.content.ContentScreen;

public interface UkGiocServicesEditScreen extends ContentScreen {

    void addListener(UkGiocNavigateListener l);

    void init(ServiceValue service, String[] names);
}
