/*
 * Declares what an admin screen offers beyond a content screen: setting the locale, registering
 * action listeners and supplying money collections for display.
 */
package ru.torteza.module.input.admin;

import java.util.Locale;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.hardware.device.cashin.MoneyCollection;

public interface AdminScreenContract extends ContentScreen{
	
	public void setLocale(Locale locale);
	public void addListener(AdminActions listener);
	public void setCollections(MoneyCollection[] moneyCollections);
}
