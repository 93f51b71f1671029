/*
 * Carries no settings; CardReaderConfigurator puts a new instance into each CrdConfiguration.
 */
package ru.torteza.hdw.dev.crd;

public class CardReaderOptions2 {

    @Override
    public String toString() {
        return "CardReaderOptions{"
                + '}';
    }
    
}
