package ru.torteza.hdw.dev.modem;

import java.io.IOException;

/**
 * Single operation to synchronise SMS; failures are reported as IOException.
 */
public interface SmsService {

    /**
     * Синхронизировать СМС
     *
     * @throws IOException
     */
    void sync() throws IOException;

}
