/*
 * Supplies the terminal's TerminalAddressInfo to callers through one getter.
 */
package ru.torteza.cards.v2.connector;

import ru.torteza.cards.v2.connector.model.TerminalAddressInfo;

public interface TerminalAddressInfoProvider {

    public TerminalAddressInfo getTerminalAddressInfo();

}
