/*
 * Registers the smoke component factory class names with GuiOptions once, when this class is
 * initialized.
 */
package ru.torteza.skin;

import ru.torteza.gui.GuiOptions;

public class SkinInitializer {

    static {
        /*Установка фабрики GUI компонентов*/
        GuiOptions.setSkinFactory("ru.torteza.skin.smoke.factory.SmokeComponentFactory");
        GuiOptions.setSkinFactory2("ru.torteza.skin.smoke.factory.SmokeComponentFactory2");
    }


}
