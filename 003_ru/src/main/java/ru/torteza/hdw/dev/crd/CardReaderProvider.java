/*
 * Returned by the CardReaders factories; it exposes the reader and a list of threads.
 */
package ru.torteza.hdw.dev.crd;

import java.util.List;

public interface CardReaderProvider {

    public CardReader getCardReader();

    public List<Thread> getThreads();

}
