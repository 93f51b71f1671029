package ru.torteza.gui2.keyboard;

/**
 * Надпись клавиши клавиатуры и имя её значка (может отсутствовать), из файла раскладки.
 */
public class KeySettings {

    private final String title;
    private final String icon;

    public KeySettings(String title, String icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }
}
