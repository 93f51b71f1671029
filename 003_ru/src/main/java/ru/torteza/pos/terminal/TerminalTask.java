/*
 * Unit of work run on the driver thread; a thrown TerminalApiException makes the driver loop
 * initialize the terminal again.
 */
package ru.torteza.pos.terminal;

interface TerminalTask {

    void execute() throws TerminalApiException;
}
