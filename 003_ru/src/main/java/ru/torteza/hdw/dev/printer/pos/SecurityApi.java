package ru.torteza.hdw.dev.printer.pos;

/**
 * Handshake that a printer requires before printing; {@link #execute()} runs it.
 */
public interface SecurityApi extends Task2 {
}
