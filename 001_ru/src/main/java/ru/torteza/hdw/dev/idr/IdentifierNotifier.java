/*
 * Keeps one static set of identifier listeners for the whole JVM and broadcasts identifiers or
 * errors to them. Card readers call notifyIdentifier or notifyError, and every registered listener
 * is called on the caller's thread.
 */
package ru.torteza.hdw.dev.idr;

import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IdentifierNotifier {

    private static final Logger log = LoggerFactory.getLogger(IdentifierNotifier.class);

    /**
     * LinkedHashSet ignores a listener that is added twice and keeps the call order equal to the
     * order of registration; the set has no synchronization.
     */
    private static final Set<IdentifierListener> listeners = new LinkedHashSet<>();

    private IdentifierNotifier() {
    }

    public static void addListener(IdentifierListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("IdentifierListener is null");
        }
        listeners.add(listener);
    }

    public static void notifyIdentifier(Identifier identifier) {
        if (identifier == null) {
            throw new IllegalArgumentException("Identifier is null");
        }
        log.info("Notify: {}", identifier);
        // A listener that throws stops the loop, so the listeners after it are not called and the
        // exception reaches the caller.
        for (IdentifierListener listener : listeners) {
            listener.notifyIdentifier(identifier);
        }
    }

    /**
     * Unlike notifyIdentifier, this carries no payload and is only logged at info level.
     */
    public static void notifyError() {
        log.info("Notify error");
        for (IdentifierListener listener : listeners) {
            listener.notifyError();
        }
    }

}
