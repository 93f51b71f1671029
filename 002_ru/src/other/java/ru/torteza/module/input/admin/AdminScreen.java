/*
 * Declares the manager content screen, which is set up with a locale, sends user commands to
 * AdminListener and shows money collections and recent rents.
 */
package ru.torteza.module.input.admin;

import java.util.Locale;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.module.input.depot.Rent;

/**
 * Интерфейс окна менеджера
 */
public interface AdminScreen extends ContentScreen{
    void init(Locale locale);
    void addListener(final AdminListener listener);
    void setMoneyCollections(MoneyCollection[] collections);
    void setLatestRentsTable(Rent[] rents);
}
