package ru.torteza.gui.screen.shell;

import ru.torteza.gui.GuiContext;
import ru.torteza.gui.screen.Screen;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.PopupScreen;

/**
 * Шелл
 */
public interface Shell extends Screen {

    /** Контекст создания экрана */
    void setGuiContext(GuiContext guiContext);

    /**
     * Отобразить клиентский экран
     * 
     * @param content экран
     */
    void showContent(ContentScreen content);

    /**
     * Отобразить всплывающий экран
     * @param popup  всплывающий экран
     */
    void showPopup(PopupScreen popup);

    /**
     * Уведомить об открытии услуги
     * 
     * @param serviceId услуга
     */
    void notifyServiceOpen(Integer serviceId);
}
