package ru.torteza.cards.v2.version;

/**
 * Класс хранит информацию о версии текущего модуля
 */
public class CardModuleVersion {
    /**
     * Not final, so any code can reassign the version reported at runtime.
     */
    public static String version = "2.1.1";
}
