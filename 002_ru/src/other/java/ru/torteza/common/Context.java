/*
 * Loads and initializes the two lookup classes by name, so their static initializers run. A
 * missing class is rethrown unchecked; being synchronized, concurrent calls run one at a time.
 */
package ru.torteza.common;

public final class Context {
    public static synchronized void init (){
        try {
            Class.forName("ru.torteza.lookup.ISO3166_1");
            Class.forName("ru.torteza.lookup.ISO4217_Numeric");
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }
}
