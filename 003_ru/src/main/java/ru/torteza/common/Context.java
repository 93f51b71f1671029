/*
 * init loads two lookup classes by name, which also runs their static initialisers; a missing
 * class is rethrown as an unchecked RuntimeException.
 */
package ru.torteza.common;

/**
 * Контекст работы
 *
 */
public final class Context {

    private Context() {
    }

    /**
     * Выполнение инициализации.
     *
     * Принудительная загрузка классов справочников.
     */
    public synchronized static void init() {
        try {
            Class.forName("ru.torteza.lookup.ISO3166_1");
            Class.forName("ru.torteza.lookup.ISO4217_Numeric");
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }
}
