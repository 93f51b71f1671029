package ru.torteza.hdw.dev.idr;

/**
 * Receives the identifiers that the readers (and their emulators) report.
 */
public interface IdentifierListener {

    void notifyIdentifier(Identifier identifier);

    void notifyError();
}
