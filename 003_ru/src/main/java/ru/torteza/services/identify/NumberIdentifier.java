/*
 * Lookup contract: load reads the data, then identify returns a provider code or NOT_FOUND.
 */
package ru.torteza.services.identify;

import java.io.IOException;

public interface NumberIdentifier {

    short NOT_FOUND = -1;

    void load() throws IOException;

    short identify(String number);
}
